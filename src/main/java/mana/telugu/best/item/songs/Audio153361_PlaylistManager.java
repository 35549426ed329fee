/*
 * IntentService that loads a playlist file, expands the current playlist with tracks from
 * string-array resources, and saves it, reporting each outcome by broadcast. LOAD, EXPAND and SAVE
 * intents are handled one at a time on the worker thread. CANCEL is caught in onStartCommand on
 * the main thread, so it can flag a job that is already running. The loaded or expanded playlist
 * sits in a static field read through the package-private accessors, so EXPAND and SAVE act on
 * whatever the last LOAD or EXPAND stored. Each status change is also written to shared
 * preferences, where the static helpers read it without a service instance.
 */
package mana.telugu.best.item.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio153361_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * read or change them while onHandleIntent works on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Created anew by each load or save and kept here so a cancel can mark its state CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Created by each expand so that cancel and onDestroy can stop it.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;



	public Audio153361_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio153361_PlaylistManager");
    }



	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}



	/**
	 * Returns a playlist only when the file loads and is fresh. A stale, missing or unreadable
	 * file gives null with the reason in status. A cancelled or failed loader also gives null but
	 * leaves status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore == null) {
			return playlist;
		}
		try {
			// The time is taken before loading, so the age is measured from when the load began.
			final long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
			if(playlistStore.isCancelled()) {
				return playlist;
			}
			if(playlistStore.isFailed()) {
				return playlist;
			}
			// A stored timestamp later than now gives a negative age, which counts as stale.
			// Example: with the 86400000 ms default, a playlist stored 25 hours earlier has an age
			// of 90000000 ms, so status becomes STALE and null is returned.
			long playlistAge = now - playlistStore.timestamp;
			//If a max age is specified, check the age of the playlist to make sure it isn't stale
			if(maxAgeMillis > 0L && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
				//Stale
				setStatus(PlaylistStatus.STALE);
			}
			else {
				playlist = playlistStore.read(this);
				setStatus(PlaylistStatus.FRESH);
			}
		}
		catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Saves only with a non-null playlist and a non-empty filename. Both rejected arguments and
	 * write failures end as ERROR_SAVING with an error broadcast naming the file.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if(playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlistToSave);
			if(playlistStore == null) {
				return;
			}
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction("mana.telugu.best.item.songs.Audio153361.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				// Returning here skips the shared error path below.
				return;
			}
			catch(IOException e) {
				e.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Error broadcasts carry the current status name so receivers can tell which stage failed;
	 * filename and playlist id extras are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("mana.telugu.best.item.songs.Audio153361.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
	        	broadcastIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
	        	broadcastIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
		sendBroadcast(broadcastIntent);
	}



	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
            if("mana.telugu.best.item.songs.Audio153361.PlaylistManager.action.CANCEL".equals(action)) {
            		cancelled = true;
            		if(playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
            		}
            		if(playlistExpander != null) {
                    playlistExpander.cancel();
            		}
            		// stopSelf asks the service to stop, which leads to onDestroy cancelling any
            		// work still running.
            		stopSelf();
            }
		}
        // The intent is still passed to IntentService and queued; onHandleIntent does nothing for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a loader that is pending or reading is marked
		// cancelled.
		if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isStarted())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}



	/**
	 * Handles loading, expanding and saving of playlists on the service's worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			// LOAD reads the file and then reports an error if it was cancelled, NOT_LOADED with
			// the status as reason, or LOADED after storing the playlist.
			if("mana.telugu.best.item.songs.Audio153361.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlistToLoad = null;
				final String filename = intent.getStringExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME");
				final long playlistMaxAge = intent.getLongExtra("mana.telugu.best.item.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);	//Defaults to 24 hours
				if(filename != null && !"".equals(filename)) {
					playlistToLoad = loadPlaylist(filename, playlistMaxAge);
				}
				else {
					//No file specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked first because a cancelled load also returns null and
				// would otherwise be reported as not loaded.
				if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(playlistToLoad == null) {
					Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction("mana.telugu.best.item.songs.Audio153361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.STATUS", status.name());
		            broadcastIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
				else if(playlistToLoad != null) {
					Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction("mana.telugu.best.item.songs.Audio153361.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // Only a successful load replaces the shared current playlist.
	                setCurrentPlaylist(playlistToLoad);
	                broadcastIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			}
			else if("mana.telugu.best.item.songs.Audio153361.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist stored by an earlier LOAD or EXPAND.
				Playlist playlistToExpand = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if(playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					// Each id names a string-array resource; the four arrays are handed to the
					// builder together.
					int filesResId = intent.getIntExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("mana.telugu.best.item.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("mana.telugu.best.item.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("mana.telugu.best.item.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename that
					// isn't empty. A null filename passes this test, but savePlaylist then rejects
					// it with ERROR_SAVING.
					if(!"".equals(filename) && intent.getBooleanExtra("mana.telugu.best.item.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}
					// A CANCEL that arrived before expansion began stops here, before any
					// resources are read.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if(playlistToExpand != null) {
						Resources resources = getResources();
						if(resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if(playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the source playlist; only the tracks
								// come from the resource arrays.
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.category = playlistToExpand.category;
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.language = playlistToExpand.language;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder's cancel flag is checked before the null result, so a cancelled
					// expansion reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction("mana.telugu.best.item.songs.Audio153361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // The current playlist is replaced before the broadcast is sent, so
			            // receivers that read it get the expanded version.
			            setCurrentPlaylist(expandedPlaylist);
			            broadcastIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcastIntent);

						// The save runs on the same worker thread right after the EXPANDED
						// broadcast and sends its own SAVED or error broadcast.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
				else {
					//No playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("mana.telugu.best.item.songs.Audio153361.PlaylistManager.action.SAVE".equals(action)) {
				// Status is set here and again inside savePlaylist. A null current playlist or a
				// missing filename ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if("mana.telugu.best.item.songs.Audio153361.PlaylistManager.action.CANCEL".equals(action)) {
				//This action is handled by onStartCommand().
			}
		}
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("mana.telugu.best.item.songs.Audio153361.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * The field and the preference are kept in step. commit writes synchronously, so the static
	 * helpers see the change as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		//Persist the status so the static helpers can read it from shared preferences
		SharedPreferences prefs = getSharedPreferences("mana.telugu.best.item.songs.Audio153361.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * These helpers read only the persisted status, so they work from any context and reflect the
	 * last status written, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status);
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status);
	}
}
