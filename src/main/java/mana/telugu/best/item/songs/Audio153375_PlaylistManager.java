/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * reports each outcome as a broadcast, and persists the latest PlaylistStatus in private shared
 * preferences so other components can poll it through the static query methods. LOAD reads a file
 * through a PlaylistLoader and, if it is recent enough, makes it the static current playlist.
 * EXPAND builds a new playlist from the current one's metadata plus string-array resources named
 * in the intent, replaces the current playlist, and can chain into a save. SAVE writes the current
 * playlist to a file. CANCEL is acted on in onStartCommand on the main thread, through a flag and
 * the volatile loader and builder fields that the worker thread checks.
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

public class Audio153375_PlaylistManager extends IntentService {
	
	// Most current playlist, which is either the last playlist loaded from a playlist file
	// or the last playlist produced by an expansion.
	// It is static so that it stays available to the rest of the app between requests.
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last value passed to setStatus. It is volatile because onDestroy reads
	 * it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true by a CANCEL intent and never set back to false here, so every later LOAD or
	 * EXPAND handled by this instance reports a cancelled outcome.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Builder of the most recent EXPAND, kept in a field so that onStartCommand or onDestroy can
	 * cancel it while the worker thread is still expanding.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Loader created by the latest load or save; each call replaces it, so the cancel paths reach
	 * only the newest one.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	
	
	public Audio153375_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio153375_PlaylistManager");
	}
	
	
	/**
	 * Written only by the worker thread after a successful load or expand, and read by EXPAND and
	 * SAVE as their input.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist currentPlaylist) { Audio153375_PlaylistManager.currentPlaylist = currentPlaylist; }
	
	
	/**
	 * Reads the persisted status rather than the instance field, so callers without a service
	 * instance see the last value any run committed. Returns UNKNOWN when the key has never been
	 * written.
	 */
	static PlaylistStatus getStatus(ContextWrapper activity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = activity.getSharedPreferences("mana.telugu.best.item.songs.Audio153375.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	
	/**
	 * Receivers tell failure kinds apart, such as NOT_FOUND and CANCELLED_LOADING, by the STATUS
	 * extra. That is why callers set the status before calling this. Filename and playlist id are
	 * attached only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("mana.telugu.best.item.songs.Audio153375.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	
	/**
	 * The field is updated first, then persisted with commit. commit writes synchronously on the
	 * calling thread, so the static query methods see the new value before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("mana.telugu.best.item.songs.Audio153375.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Returns a playlist only if the loader finished without being cancelled or failing and the
	 * file is recent enough. Otherwise it returns null, with status NOT_FOUND, STALE or
	 * ERROR_LOADING, or still LOADING when the loader stopped without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the time spent reading does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long age = now - playlistStore.timestamp;
					// A maxAge of zero or less disables the check. With maxAge 86400000 and a
					// timestamp 90000000 ms before now, age is 90000000, which exceeds the limit,
					// so the result is STALE. A timestamp in the future gives a negative age and
					// is also STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * A null playlist, or a null or empty filename, skips the write. That case, like a write that
	 * throws IOException, leaves ok false, so the branch at the end reports ERROR_SAVING. Only a
	 * completed write sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					ok = true;
					
					Intent intent = new Intent();
					intent.setAction("mana.telugu.best.item.songs.Audio153375.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
	/**
	 * These checks read the persisted status, so an activity can poll progress without holding a
	 * reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy() {
		// On teardown, a store that is pending or still reading is marked CANCELLED, except while
		// status is SAVING, so a save in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isPending()))
			playlistStore.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		
		// Stops an expansion that has started or is running when the service is torn down.
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("mana.telugu.best.item.songs.Audio153375.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag is set before the loader and builder are cancelled, so the worker's
				// later checks see a cancel even if no loader or builder exists yet.
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf asks the system to stop the service, which ends in onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ("mana.telugu.best.item.songs.Audio153375.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding returns true for the whole
				// read.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME");
				// The default age limit is 24*60*60*1000 = 86,400,000 ms, which is one day.
				long maxAge = intent.getLongExtra("mana.telugu.best.item.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation outranks a loaded playlist. The builder check also matches a
					// builder left in the field by an earlier EXPAND that was cancelled.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("mana.telugu.best.item.songs.Audio153375.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// can read it through getCurrentPlaylist. The status stays FRESH, as
							// set by loadPlaylist.
							setCurrentPlaylist(playlist);
							i.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					}
					else {
						// Reached for STALE, NOT_FOUND and ERROR_LOADING, and for a loader that
						// stopped without throwing. The STATUS extra tells these apart.
						Intent i = new Intent();
						i.setAction("mana.telugu.best.item.songs.Audio153375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				}
			}
			
			else if ("mana.telugu.best.item.songs.Audio153375.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				Playlist currPlaylist = getCurrentPlaylist();
				// EXPAND needs a current playlist from an earlier LOAD or EXPAND. A fresh process
				// starts with none.
				if (currPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String currPlaylistId = currPlaylist.id;
					// The resource ids default to 0. Resources.getStringArray throws
					// Resources.NotFoundException for an id it cannot resolve, and nothing here
					// catches it.
					int filesResId = intent.getIntExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("mana.telugu.best.item.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("mana.telugu.best.item.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("mana.telugu.best.item.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME");
					// An empty filename turns the save off. A null filename leaves the flag true,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("mana.telugu.best.item.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
					// The flag is checked only once, before building. A CANCEL that arrives during
					// the expansion is detected through the builder's own cancelled state further
					// down.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
						return;
					}
					else {
						if (currPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The new builder replaces any earlier one in the field, so a
								// CANCEL from the main thread reaches this expansion.
								playlistExpander = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.name);
								if (playlistExpander != null) {
									// Get the resources for the expanding of the playlist:
									String[] currSourceFiles = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									// Copy over the current playlist's metadata:
									playlistExpander.author = currPlaylist.author;
									playlistExpander.category = currPlaylist.category;
									playlistExpander.description = currPlaylist.description;
									playlistExpander.language = currPlaylist.language;
									
									// Expand the playlist:
									playlist = playlistExpander.expand(currSourceFiles, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
						
					// The builder's cancelled state is checked before the result, so a playlist
					// finished after a cancel is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylistId);
					}
					else if (playlist != null) {
						// EXPANDED is set and broadcast before the optional save, which then moves
						// the status to SAVING and on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("mana.telugu.best.item.songs.Audio153375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							i.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(i);
						}
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else {
						// Reached when getResources returned null or build produced no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currPlaylistId);
					}
				}
			}
			
			else if ("mana.telugu.best.item.songs.Audio153375.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself. With no current playlist, or a missing
				// filename, the status goes straight on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
			}
			
			else if ("mana.telugu.best.item.songs.Audio153375.PlaylistManager.action.CANCEL".equals(action)) {
			
			}
		}
	}
	
	
}
