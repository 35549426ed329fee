/*
 * Loads a playlist file, expands the current playlist from string-array resources, and saves it,
 * each started by an Intent action and run one at a time on the IntentService worker thread. Each
 * stage writes a status both to a field and to a private shared-preferences file, and reports
 * results as broadcasts carrying filename, status or playlist-id extras. The static
 * currentPlaylist links the actions: LOAD and EXPAND replace it, while EXPAND and SAVE read it. So
 * they need an earlier LOAD or setCurrentPlaylist call. CANCEL is caught in onStartCommand so it
 * can flag work already running.
 */
package mana.telugu.best.item.songs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, expanding, and saving playlists on the IntentService
 * worker thread.
 * <p>Status for the most recent operation is persisted in shared preferences --
 * UI clients should call the static readStatus() method to determine the state
 * of the playlist manager.
 */

public class Audio153365_PlaylistManager extends IntentService {
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory mirror of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read its name, so it must be set before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the loader of the latest load or save, and the builder of the latest expand, so
	 * onStartCommand and onDestroy can cancel them from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Static, so it is shared across service instances and with package code through the accessors
	 * below.
	 */
	private static Playlist currentPlaylist;
	
	public Audio153365_PlaylistManager() {
		super("Audio153365_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) { 
		currentPlaylist = playlist; 
	}
	
	/**
	 * Returns null for a stale, missing or unreadable file, and sets the matching status. If the
	 * loader is cancelled or has failed after start, it also returns null but leaves the
	 * status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxCacheMillis) {
		Playlist loadedPlaylist = null;
		loader =  new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the age is measured against when the request started.
				// Example: maxCacheMillis is one day, or 86,400,000 ms, and the file timestamp is
				// 90,000,000 ms before now; the age exceeds the limit, so the status is STALE and
				// null is returned.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long lastModified = loader.timestamp;
					// A zero or negative limit turns off the age check, so any readable file
					// counts as FRESH.
					if (maxCacheMillis > 0) {
						long ageInMillis = now - lastModified;
						// A negative age, meaning a timestamp later than now, is also treated as
						// stale.
						if (ageInMillis < 0L || ageInMillis > maxCacheMillis) {
							this.setStatus(PlaylistStatus.STALE);
						}
						else {
							loadedPlaylist = loader.read(this);
							this.setStatus(PlaylistStatus.FRESH);
						}
					}
					else {
						loadedPlaylist = loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		return loadedPlaylist;
	}

	/**
	 * Ends in exactly one of two outcomes: SAVED plus a PLAYLIST_SAVED broadcast, or ERROR_SAVING
	 * plus an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String outputFilename) {
		boolean saved = false;
		// A null playlist (for example SAVE before any load) or a null or empty filename skips the
		// write and falls through to the error path.
		if (playlistToSave != null && outputFilename != null && !"".equals(outputFilename)) {
			this.setStatus(PlaylistStatus.SAVING);
			loader =  new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.write(this, outputFilename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent saveSuccessIntent = new Intent();
					saveSuccessIntent.setAction("mana.telugu.best.item.songs.Audio153365.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveSuccessIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", outputFilename);
					sendBroadcast(saveSuccessIntent);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
		}		
	}

	/**
	 * Sends the current status field, so each caller first calls setStatus with the error or
	 * cancel status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("mana.telugu.best.item.songs.Audio153365.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * commit() writes synchronously, so the worker thread blocks on disk here and readStatus sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		SharedPreferences prefs = getSharedPreferences("mana.telugu.best.item.songs.Audio153365.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. Within this class the key is only written by
	 * setStatus with an enum name(), which keeps valueOf from receiving an unknown name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		
        SharedPreferences prefs = context.getSharedPreferences("mana.telugu.best.item.songs.Audio153365.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            value = PlaylistStatus.valueOf(statusString);
        }
        
        return value;
	}
	
	/**
	 * True only while an expand is in progress by the persisted status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean value = false;
		
        PlaylistStatus savedStatus = readStatus(context);
        if (savedStatus == PlaylistStatus.EXPANDING) {
        	value = true;
        }
		
		return value;
	}
	
	/**
	 * True while a load or an expand is in progress by the persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean value = false;
		
        PlaylistStatus savedStatus = readStatus(context);
        if (savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING) {
        	value = true;
        }
		
		return value;
	}
	
	/**
	 * True while a save or an expand is in progress by the persisted status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean value = false;
		
        PlaylistStatus savedStatus = readStatus(context);
        if (savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING) {
        	value = true;
        }
		
		return value;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "mana.telugu.best.item.songs.Audio153365.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("mana.telugu.best.item.songs.Audio153365.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				String inputFilename = intent.getStringExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME");
				// Without the extra, a cached file may be up to one day old.
				long maxCacheMillis =  intent.getLongExtra("mana.telugu.best.item.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (inputFilename != null && !"".equals(inputFilename)) {
					Playlist loadedPlaylist = this.loadPlaylist(inputFilename, maxCacheMillis);
					// Checked after load returns because CANCEL can arrive mid-load; the builder
					// check also sees a builder left cancelled by an earlier EXPAND in this
					// instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(inputFilename, null);
					}
					else {
						// A null result carries the status loadPlaylist set (STALE, NOT_FOUND or
						// ERROR_LOADING), or LOADING if the loader stopped without an exception.
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent loadSuccessIntent = new Intent();
								loadSuccessIntent.setAction("mana.telugu.best.item.songs.Audio153365.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = loadedPlaylist;
								loadSuccessIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", inputFilename);
								sendBroadcast(loadSuccessIntent);
							}
						}
						else {
							Intent loadErrorIntent = new Intent();
							loadErrorIntent.setAction("mana.telugu.best.item.songs.Audio153365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadErrorIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.STATUS", status.name());
							loadErrorIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", inputFilename);
							sendBroadcast(loadErrorIntent);
						}
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(inputFilename, null);
				}
			}
			else if ("mana.telugu.best.item.songs.Audio153365.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandablePlaylist = currentPlaylist;
				String expandablePlaylistId = null;
				if (expandablePlaylist != null) {
					expandablePlaylistId = expandablePlaylist.id;
					// Each ID must name a string-array resource; the four arrays feed
					// builder.expand as files, titles, descriptions and track types.
					int filesRes = intent.getIntExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesRes = intent.getIntExtra("mana.telugu.best.item.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsRes = intent.getIntExtra("mana.telugu.best.item.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesRes = intent.getIntExtra("mana.telugu.best.item.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String outputFilename = intent.getStringExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test when the flag is set, and savePlaylist then
					// reports ERROR_SAVING.
					if (!"".equals(outputFilename) && intent.getBooleanExtra("mana.telugu.best.item.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}

					Playlist expandedPlaylist = null;
					
					
					// Checked before reading resources so an early cancel skips the expand work.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandablePlaylistId);
						return;
					}
					else if (expandablePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							builder = new Playlist.PlaylistBuilder(expandablePlaylist.id, expandablePlaylist.name);
							if (builder != null) {
								String [] files = resources.getStringArray(filesRes);
								String [] titles = resources.getStringArray(titlesRes);
								String [] descriptions = resources.getStringArray(descriptionsRes);
								String [] trackTypes = resources.getStringArray(trackTypesRes);

								// Copies the metadata that the builder constructor does not take
								// from the source playlist.
								builder.author = expandablePlaylist.author;
								builder.category = expandablePlaylist.category;
								builder.description = expandablePlaylist.description;
								builder.language = expandablePlaylist.language;
								expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled builder wins even if build() returned a playlist, so
					// currentPlaylist is left unchanged.
					if (builder != null && builder.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandablePlaylistId);
					}
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent expandSuccessIntent = new Intent();
							expandSuccessIntent.setAction("mana.telugu.best.item.songs.Audio153365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							expandSuccessIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(expandSuccessIntent);
						}
						// Saving follows EXPANDED, so the stored status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, outputFilename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandablePlaylistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandablePlaylistId);
				}
			}
			else if ("mana.telugu.best.item.songs.Audio153365.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				// Saves whatever the static playlist holds when the intent runs, so a queued
				// EXPAND before it changes what is written.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);				
			}
			else if ("mana.telugu.best.item.songs.Audio153365.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
				;
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// When the status is not SAVING, a loader still pending or reading is marked cancelled. A
		// running or started builder is cancelled in every case, since the worker thread may still
		// be using them when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isStarted())) {
			builder.cancel();
		}
		super.onDestroy();
	}
}
