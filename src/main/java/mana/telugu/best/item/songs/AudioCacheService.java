package mana.telugu.best.item.songs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**Service that handles the audio cache.<br />
 * Saving, loading and downloading are handed to background services whose results
 * come back to this service through BroadcastReceivers.
 * @see AudioCacheSaver
 * @see AudioCacheMap
 * @see CacheItem
 * @see FileDownloader
 */
public class AudioCacheService extends Service implements ServiceTask {

    /**The AudioCachemap this service encompasses
     * @see AudioCacheMap
     */
    private ServiceTask cache;

    /**The cache file currently loaded in memory*/
    private String loadedFile = "";
    /**The cache file to load once the cache file currently being saved has been saved*/
    private String pendingFile = "";

    /**If true a cache file is currently being saved in background thread, otherwise false*/
    private boolean saving;
    /**Path to the cache file that is currently being saved in a background thread*/
    private String savingFile;

    /**If true a cache file is currently being loaded in background thread, otherwise false*/
    private boolean loading;
    /**Path to the cache file that is currently being loaded in a background thread*/
    private String loadingFile;

    private final Handler handler = new Handler();

    /**Reference to the broadcast receiver that listens for broadcasts from a background thread
     * cache saver that this service launches.*/
	private AudioCacheSaverReceiver saverReceiver;

    /**Reference to the broadcast receiver that listens for broadcasts from a background thread
     * cache loader that this service launches.*/
	private AudioCacheLoaderReceiver loaderReceiver;

    /**Reference to the broadcast receiver that listens for broadcasts from a FileDownloader
     * that this service launches.*/
	private FileDownloaderReceiver downloaderReceiver;

    /**Listener object for changes in the cache's state that gets notified when the cache map notifies
     * about state changes for its child CacheItems, such as DOWNLOADING, DOWNLOADED, etc...*/
    private ServiceTask.CacheListener listener;

    {
        // The map exists from construction on, before onCreate() runs.
        cache = new AudioCacheMap();
    }

    /**When this service is destroyed, cache is saved to a file and broadcast receivers for
     * background cache loader, background cache saver and external file downloader are unregistered.*/
    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the SAVED broadcast for that save
        // is never handled here. Clearing savingFile first keeps the equals() guard in saveCache()
        // from skipping a file whose earlier save is still running.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // With no file loaded, loadedFile is empty and saveCache() returns without saving
        // anything.
        saveCache(loadedFile);
        if (cache != null) {
            cache.setListener(null);
        }
        // Once cache is null, the forwarding methods return their defaults ("", false, NONE or an
        // empty item), and download() and deleteCachedFile() return false.
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind() when clients bind again after all have
        // unbound.
        return true;
    }

    /**Sets up the listener on the cache map and registers the broadcast receivers
     * for the file downloader, the cache saver and the cache loader.*/
    @Override
    public void onCreate() {

        // A field holding AudioCacheMap.EMPTY is swapped for a new map, so the listener below is
        // not set on that constant.
        if (cache == null ||
        		cache == AudioCacheMap.EMPTY)
        	cache = new AudioCacheMap();

        // Every status change is broadcast first and then passed to the bound client's listener,
        // if one is set.
        cache.setListener(new ServiceTask.CacheListener() {
        	@Override
            public final void onStatusChanged(String fileName, CacheItem.Status newStatus) {
        		sendStatusChange(fileName, newStatus);
        		if (listener != null) {
        			listener.onStatusChanged(fileName, newStatus);
        		}
            }
        });

        if (downloaderReceiver == null) {
		    IntentFilter filter = new IntentFilter("mana.telugu.best.item.songs.FileDownloader.broadcast.DOWNLOADED");
		    filter.addAction("mana.telugu.best.item.songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("mana.telugu.best.item.songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("mana.telugu.best.item.songs.FileDownloader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    downloaderReceiver = new FileDownloaderReceiver();
		    if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
	    }

	    if (saverReceiver == null) {
		    IntentFilter filter = new IntentFilter("mana.telugu.best.item.songs.AudioCacheSaver.broadcast.SAVED");
		    filter.addAction("mana.telugu.best.item.songs.AudioCacheSaver.broadcast.CANCELLED");
		    filter.addAction("mana.telugu.best.item.songs.AudioCacheSaver.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    saverReceiver = new AudioCacheSaverReceiver();
		    if (saverReceiver != null) {
			    registerAppReceiver(saverReceiver, filter);
			    // The saving state starts cleared whenever the receiver is registered. The
			    // loader's state is reset the same way below.
			    saving = false;
			    savingFile = "";
	    	}
        }

	    if (loaderReceiver == null) {
		    IntentFilter filter = new IntentFilter("mana.telugu.best.item.songs.AudioCacheLoader.broadcast.LOADED");
		    filter.addAction("mana.telugu.best.item.songs.AudioCacheLoader.broadcast.CANCELLED");
		    filter.addAction("mana.telugu.best.item.songs.AudioCacheLoader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    loaderReceiver = new AudioCacheLoaderReceiver();
		    if (loaderReceiver != null) {
			    registerAppReceiver(loaderReceiver, filter);
			    loading = false;
			    loadingFile = "";
	    	}
	    }
    }

    /**Registers a receiver for broadcasts sent from within this application only.*/
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from API 33. Older versions only have the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**We handle commands and extras coming through intents here.
     * @param intent Command sent via intent.
     * @param flags Flags for this command provided from the calling context.
     * @param startId Unique id to identify this command request so that it can be stopped.*/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("mana.telugu.best.item.songs.AudioCache.action.START")) {
            // starting the service is all this command does
        } else if (action.equals("mana.telugu.best.item.songs.AudioCache.action.SAVE_CACHE")) {
	        String fileName = intent.getStringExtra("mana.telugu.best.item.songs.extra.FILENAME");
		    if (fileName == null || fileName.length() == 0) {
			    // A missing or empty FILENAME extra falls back to the default cache file. The same
			    // fallback applies to LOAD_CACHE.
			    fileName = "mana.telugu.best.item.songs_cache.dat";
		    }
		    saveCache(fileName);
        } else if (action.equals("mana.telugu.best.item.songs.AudioCache.action.LOAD_CACHE")) {
	        String fileName = intent.getStringExtra("mana.telugu.best.item.songs.extra.FILENAME");
		    if (fileName == null || fileName.length() == 0) {
			    fileName = "mana.telugu.best.item.songs_cache.dat";
		    }
		    loadCache(fileName);
        } else if (action.equals("mana.telugu.best.item.songs.AudioCache.action.SET_ITEM")) {
		    // no handling for this command
        } else if (action.equals("mana.telugu.best.item.songs.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("mana.telugu.best.item.songs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("mana.telugu.best.item.songs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("mana.telugu.best.item.songs.extra.AUTOPLAY", false);
            download(fromURI, overwrite, autoplay);
        } else if (action.equals("mana.telugu.best.item.songs.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("mana.telugu.best.item.songs.extra.FROM_URI");
            deleteCachedFile(fromURI);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated unless new
        // start commands are pending.
        return START_NOT_STICKY;
    }

    /**We launch a background thread to save the cache into a cache file on storage.*/
    private void saveCache(String filename) {
        // Skips a request for the file already being saved. A different file may still start a
        // second save while one is running, and that replaces savingFile.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this,AudioCacheSaver.class);
        // The whole map travels as a parcelable extra, so the saver writes the state as of this
        // call. The cast requires cache to hold an AudioCacheMap.
        intent.putExtra("mana.telugu.best.item.songs.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("mana.telugu.best.item.songs.extra.FILENAME", filename);
        // savingFile is set before the saver starts, so the saver's broadcasts can be matched
        // against it.
        saving = true;
        savingFile = filename;
        startService(intent);
    }

    /**We launch a background thread to load cache from a cache file from storage.
     * @param filename The file path of the file to load the cache from.*/
    final void loadCache(String filename) {
        // A second request for the file already being loaded is dropped.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFile)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("mana.telugu.best.item.songs.extra.FILENAME", filename);
        loading = true;
        loadingFile = filename;
        startService(i);
        // The pending request is cleared once its load has started, so a later save result does
        // not load it again.
        if (filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**We check if current cache file and the one that needs to be loaded are different.<br />
     * If so, we invoke saveCache() to save cache to a file and the saver's receiver
     * loads the new cache file once saving is completed.
     * @param file The file path of the cache file that is requested to be loaded from storage.*/
    public final void switchCache(String file){
        // file must not be null. With nothing loaded yet, the file is loaded at once. Otherwise
        // the current file is saved first, and the saver's receiver loads the pending one. Asking
        // for the file already loaded cancels any pending switch.
        if(file.length()>0) {
	        if (loadedFile == null || loadedFile.length() == 0) {
		        loadCache(file);
	        } else {
		        if (!file.equals(loadedFile)) {
			        pendingFile = file;
			        saveCache(loadedFile);
		        } else {
			        pendingFile = "";
		        }
	        }
        }
    }

    /**Forwards the calls for resolving file names to file paths to AudioCacheMap.
     * @param fileName Filename whose path to resolve.
     * @return Resolved path to the file specified by <code>fileName</code>.*/
    @Override public String resolvePath(String fileName) { return (cache != null) ? cache.resolvePath(fileName) : ""; }

    /**Forwards the calls for resolving file names from paths to AudioCacheMap.
     * @param path Path whose file name to resolve.
     * @return Resolved file name from the path specified by <code>path</code>.*/
    @Override public String getFileName(String path) { return (cache != null) ? cache.getFileName(path) : ""; }

    /**Forwards the calls for checking if caching process for local path has completed
     * to AudioCacheMap.
     * @param path Path for which caching state needs to be checked.
     * @return True if caching process for local path <code>path</code> has completed, false otherwise.*/
    @Override public boolean isCached(String path) { return (cache != null) && cache.isCached(path); }

    /**Forwards the calls for getting status to AudioCacheMap.
     * @param fileName File for which status needs to be checked.
     * @return Current status of caching process for file <code>fileName</code>.*/
    @Override public CacheItem.Status getStatus(String fileName) { return (cache != null) ? cache.getStatus(fileName) : CacheItem.Status.NONE; }

    /**Forwards the calls for getting local path for a file name to AudioCacheMap.
     * @param fileName File for which local path needs to be returned.
     * @return Local path for file <code>fileName</code>.*/
    @Override public String getFilePath(String fileName) { return (cache != null) ? cache.getFilePath(fileName) : ""; }

    /**Registers the listener that is notified when the status of a cache item changes.
     * @param listener Listener for status changes of the cache items.*/
    @Override public final void setListener(ServiceTask.CacheListener listener) { this.listener = listener; }

    /**Forwards the calls for setting a local path for a file name to AudioCacheMap.
     * @param fileName File for which local path is specified.
     * @param path Local path for file <code>fileName</code>.*/
    @Override public void setPath(String fileName, String path) { if (cache != null) cache.setPath(fileName, path); }

    /**Forwards the calls for setting the caching status for a file name to AudioCacheMap.
     * @param fileName File for which caching status is specified.
     * @param status Caching status for file <code>fileName</code>.*/
    @Override public void setStatus(String fileName, CacheItem.Status status) { if (cache != null) cache.setStatus(fileName, status); }

    /**Checks if cache contains an item for file with file name fileName.
     * @param fileName Filename to check for if an item for it exists or not.
     * @return True if contains item for filename, otherwise false.*/
	@Override public boolean contains(String fileName) { return cache != null && cache.contains(fileName); }

    /**Sets flag declaring if a local file described by fileName has been downloaded or not.
     * @param fileName Filename of the flag to set the downloaded flag for.
     * @param downloaded True if file has been downloaded, otherwise false.*/
	@Override public void setDownloaded(String fileName, boolean downloaded) { if (cache != null) { cache.setDownloaded(fileName, downloaded); } }

    /**Returns the path to a directory where the cached files will be stored.
     * @return String containing path to the directory where files will be stored when they're cached.*/
	@Override public String getCacheDirPath() {
		// Returns an empty string when no map is held.
		return (cache != null) ? cache.getCacheDirPath() : "";
	}

    /**Returns the CacheItem from the cache denoted by the fileName parameter.
     * @param fileName Filename of the item to return.
     * @return CacheItem from cache containing cache data related to a matching filename (remote or local).*/
    @Override public CacheItem getItem(String fileName) {
    	// Returns CacheItem.empty() rather than null when no map is held.
    	return (cache != null) ? cache.getItem(fileName) : CacheItem.empty();
    }

    /**Updates cache item state for link identified by fileName.
     * @param fileName Filename of the link for which the data is being updated.
     * @param status Caching status of the item denoted by fileName.
     * @param progress Current in some instances depending on status of the item denoted by fileName.*/
    @Override public void updateItem(String fileName, int progress, CacheItem.Status status) {
    	if (cache != null) cache.updateItem(fileName, progress, status);
    }

    /**Sets caching progress for file to supplied progress.<br />
     * <code>progress</code> is only relevant for some values of caching <code>status</code>
     * @param fileName Filename the progress will be updated for.
     * @param progress Current in some instances depending on caching status of the item denoted by fileName.*/
    @Override public void setProgress(String fileName, int progress) {
        if (cache != null) cache.setProgress(fileName, progress);
    }

    /**Broadcast receiver which receives broadcast messages sent by the background cache saver
     * that this service launches to save the cache into a file in local storage.<br />
     * Once saving has finished, a pending cache file is loaded if there is one.
     * @see AudioCacheService
     * @see AudioCacheSaver*/
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("mana.telugu.best.item.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("mana.telugu.best.item.songs.extra.FILENAME");
				// Only the broadcast for the file this service is saving counts. A stale broadcast
				// for any other file is ignored and leaves the saving state alone.
				if (filename != null && filename.equals(savingFile)) {
					sendSaved(filename);
					saving = false;
					savingFile = "";
					// A file queued by switchCache() is loaded only here, after the current map
					// has been written. Loading it earlier would overwrite the map before it
					// reached storage. The same step follows a cancelled or failed save, so a
					// switch is never stuck waiting.
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("mana.telugu.best.item.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("mana.telugu.best.item.songs.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					sendCancelled(filename);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("mana.telugu.best.item.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("mana.telugu.best.item.songs.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					sendError();
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

    /**Broadcast receiver which receives broadcast messages sent by the background cache loader
     * that this service launches, and takes over the loaded cache map.
     * @see AudioCacheLoader*/
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("mana.telugu.best.item.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("mana.telugu.best.item.songs.extra.FILENAME");
				// loadedFile changes only for the load this service started. A later save via
				// switchCache() or onDestroy() writes back to this file.
				if (filename != null && filename.equals(loadingFile)) {
					loadedFile = filename;
					// The loaded map replaces the current one outright, so any items added since
					// the save are lost unless that save has finished first. The map arrives
					// without the service's listener, which is why it is attached again below.
					cache = (AudioCacheMap) intent.getParcelableExtra("mana.telugu.best.item.songs.extra.AUDIO_CACHE");
					if (filename.equals(pendingFile)) {
						pendingFile = "";
					}
					cache.setListener(new ServiceTask.CacheListener() {
						@Override
						public final void onStatusChanged(String fileName, CacheItem.Status newStatus) {
							sendStatusChange(fileName, newStatus);
							if (listener != null) {
								listener.onStatusChanged(fileName, newStatus);
							}
						}
					});
					// LOADED is broadcast after the new map and its listener are in place, so
					// clients reacting to it query the new map.
					sendLoaded(filename);
					loading = false;
					loadingFile = "";
				}
			} else if ("mana.telugu.best.item.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("mana.telugu.best.item.songs.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					sendCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			} else if ("mana.telugu.best.item.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("mana.telugu.best.item.songs.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					sendError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}

    /**Broadcast receiver which receives broadcast messages sent by the FileDownloader
     * that has been used to start an external file download on a background thread.<br />
     * @see AudioCacheService
     * @see FileDownloader*/
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("mana.telugu.best.item.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("mana.telugu.best.item.songs.extra.FROM_URI");
				// Broadcasts for URIs missing from the current map are dropped. That covers
				// downloads started before a cache switch.
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					String path = intent.getStringExtra("mana.telugu.best.item.songs.extra.TO_PATH");
					cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
					sendDownloading(uri, path);
				}
			}
			// The actions are distinct strings, so starting a new if chain here still runs only
			// one branch per broadcast.
			if ("mana.telugu.best.item.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("mana.telugu.best.item.songs.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                    String path = intent.getStringExtra("mana.telugu.best.item.songs.extra.TO_PATH");
                    cache.setDownloaded(uri, true);
                    cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("mana.telugu.best.item.songs.extra.AUTOPLAY", false);
                    sendDownloaded(uri, path, autoplay);
				}
			} else if ("mana.telugu.best.item.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("mana.telugu.best.item.songs.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                	cache.setStatus(uri, CacheItem.Status.CANCELLED);
                }
            } else if ("mana.telugu.best.item.songs.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("mana.telugu.best.item.songs.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                	cache.setStatus(uri, CacheItem.Status.ERROR);
                	String message = intent.getStringExtra("mana.telugu.best.item.songs.extra.ERROR_MESSAGE");
                	if (message != null && message.length() > 0) {
		                sendError(uri, message);
	                } else {
		                sendError();
	                }
            	}
            }
		}
	}

    /**Cancels the download process for item uri.
     * @param uri Item remote link whose download process will be tried to be cancelled.*/
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
        	CacheItem.Status status = cache.getStatus(uri);
            // Only a running download is cancelled. A QUEUED item has no CANCEL sent, and any
            // other status is ignored.
            if (status == CacheItem.Status.QUEUED) {
                // only a running download is cancelled
            } else if (status == CacheItem.Status.DOWNLOADING) {
                // The CANCEL action is addressed to FileDownloader and identifies the download by
                // its FROM_URI.
                Intent intent = new Intent("mana.telugu.best.item.songs.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("mana.telugu.best.item.songs.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    /**Starts downloading a cacheable item. A cacheable item can be linked to by an external URI or
     * local file path. Local file name or file path is a unique identifier which differentiates
     * Items within the cache map.<br />
     * @param path External URI to a resource to be cached or local file path to a cacheable item resource.
     * @param overwrite If false and the item is already cached in an existing file, that file is reported
     *                  instead of downloading the item again.
     * @param autoplay Passed on with the download and its broadcasts to tell if the file should be played once available.
     * @return True if processing ended normally (errors may still occur), otherwise false.
     * @see CacheItem
     * @see FileDownloader
     * @see AudioCacheMap*/
    public final boolean download(String path, boolean overwrite, boolean autoplay) {
        if (cache != null && path != null) {
            if (path.length() > 0) {
                // An item marked as cached is reused only if its file still exists on disk.
                // Otherwise it is downloaded again.
                if (!overwrite && cache.isCached(path)) {
                    String toPath = cache.getFilePath(path);
                    File cachedFile = new File(toPath);
                    if (cachedFile.exists()) {
                    	// The item is set to READY and the existing path is reported, with
                    	// autoplay passed through so the receiver can play it at once.
                    	cache.setStatus(path, CacheItem.Status.READY);
                        sendAlreadyInCache(path, toPath, autoplay);
                        return true;
                    }
                }

                // If storage is not writable, false is returned and the item's status is not
                // changed.
                if (CacheSettings.isStorageWritable()) {
                    // QUEUED is set before the downloader starts. It becomes DOWNLOADING only when
                    // the downloader's DOWNLOADING broadcast arrives.
                    cache.setStatus(path, CacheItem.Status.QUEUED);
                    File cacheDir = new File(cache.getCacheDirPath());
                    // The result of mkdirs() is ignored; it is also false when the directory
                    // already exists.
                    cacheDir.mkdirs();
                    // The target path is stored in the map first, and TO_PATH is read back from
                    // the map below, so both always name the same file.
                    String toPath = cache.resolvePath(path);
                    cache.setPath(path, toPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("mana.telugu.best.item.songs.extra.FROM_URI", path);
                    intent.putExtra("mana.telugu.best.item.songs.extra.TO_PATH", cache.getFilePath(path));
	                intent.putExtra("mana.telugu.best.item.songs.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("mana.telugu.best.item.songs.extra.AUTOPLAY", autoplay);
                    // The downloader always receives OVERWRITE false. The overwrite argument only
                    // decides whether the existing-file check above is skipped.
                    intent.putExtra("mana.telugu.best.item.songs.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("mana.telugu.best.item.songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(intent);
                    return true;
                }
            }
        }
        return false;
    }

    /**Deletes the cached local file of the item deleteRequestedFile.
     * @param deleteRequestedFile Item whose cached file is to be deleted.
     * @return True if deletion has started, otherwise false.*/
    public final boolean deleteCachedFile(final String deleteRequestedFile) {
        // Returns false when there is no map, the name is empty, storage is not writable, or the
        // item is not marked as cached.
        if (cache != null && deleteRequestedFile != null && deleteRequestedFile.length() > 0 && CacheSettings.isStorageWritable() && cache.isCached(deleteRequestedFile)) {
            final String filePath = cache.getFilePath(deleteRequestedFile);
            if (filePath != null && filePath.length() > 0) {
                File fileToDelete = new File(filePath);
                if (fileToDelete.exists()) {
	                // Deletion runs in FileDeleteTask, and the map is updated only in its
	                // callback. Success resets the item to READY and not downloaded, then
	                // broadcasts DELETED. Failure broadcasts an error carrying the item and the
	                // path.
	                new FileDeleteTask(new FileDeleteTask.DeleteListener() {
		                @Override
		                public final void onFinished(boolean result) {
			                if (result) {
				                cache.setDownloaded(deleteRequestedFile, false);
				                cache.setStatus(deleteRequestedFile, CacheItem.Status.READY);
				                sendDeleted(deleteRequestedFile, filePath);
			                } else {
				                String message = getString(R.string.unable_to_delete_file, filePath);
				                sendError(deleteRequestedFile, message);
			                }
		                }
	                }).execute(filePath);
                } else {
                	// The file is already gone, so the item is reset at once and no broadcast is
                	// sent.
                	cache.setDownloaded(deleteRequestedFile, false);
                    cache.setStatus(deleteRequestedFile, CacheItem.Status.READY);
                }
            }
        } else return false;
        // True means the checks above passed. That includes an empty stored path, where nothing is
        // done.
        return true;
    }

    /**@return Returns a new binder through which bound clients call the service's methods directly.*/
    @Override
    public IBinder onBind(Intent intent) {
    	// Each bind returns a new binder wrapping this service.
    	return new ServiceBinder<AudioCacheService>(this);
    }

	final void sendStatusChange(String fileName, CacheItem.Status currentStatus) {
		Intent intent = new Intent();
		intent.setAction("mana.telugu.best.item.songs.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum name string.
		intent.putExtra("mana.telugu.best.item.songs.extra.STATUS", currentStatus.name());
		intent.putExtra("mana.telugu.best.item.songs.extra.FILE", fileName);
		sendBroadcast(intent);
	}

	private void sendLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("mana.telugu.best.item.songs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("mana.telugu.best.item.songs.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	private void sendSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("mana.telugu.best.item.songs.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("mana.telugu.best.item.songs.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	final void sendError() {
		Intent intent = new Intent();
		intent.setAction("mana.telugu.best.item.songs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE extra marks an error that is not tied to a file.
		intent.putExtra("mana.telugu.best.item.songs.extra.FILE", "");
		sendBroadcast(intent);
	}

	private void sendError(String file) {
		Intent intent = new Intent();
		intent.setAction("mana.telugu.best.item.songs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("mana.telugu.best.item.songs.extra.FILE", file);
		sendBroadcast(intent);
	}

	private void sendError(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("mana.telugu.best.item.songs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("mana.telugu.best.item.songs.extra.ERROR_MESSAGE", message);
		intent.putExtra("mana.telugu.best.item.songs.extra.FILE", file);
		sendBroadcast(intent);
	}

	private void sendDownloading(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("mana.telugu.best.item.songs.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("mana.telugu.best.item.songs.extra.FROM_URI", uri);
		intent.putExtra("mana.telugu.best.item.songs.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	private void sendDownloaded(String uri, String path, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("mana.telugu.best.item.songs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("mana.telugu.best.item.songs.extra.FROM_URI", uri);
		intent.putExtra("mana.telugu.best.item.songs.extra.TO_PATH", path);
		intent.putExtra("mana.telugu.best.item.songs.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	private void sendAlreadyInCache(String uri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("mana.telugu.best.item.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("mana.telugu.best.item.songs.extra.FROM_URI", uri);
		intent.putExtra("mana.telugu.best.item.songs.extra.TO_PATH", toPath);
		intent.putExtra("mana.telugu.best.item.songs.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	void sendDeleted(String uri, String path) {
        Intent intent = new Intent();
		intent.setAction("mana.telugu.best.item.songs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("mana.telugu.best.item.songs.extra.FROM_URI", uri);
		intent.putExtra("mana.telugu.best.item.songs.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	final void sendCancelled(String file) {
        Intent intent = new Intent();
		intent.setAction("mana.telugu.best.item.songs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("mana.telugu.best.item.songs.extra.FILENAME", file);
		sendBroadcast(intent);
	}
}
