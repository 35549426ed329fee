/*
 * Runs queued download requests on a background worker, fetching one URL per intent into a file or
 * directory and reporting each stage as a broadcast: starting, progress, finished, error or
 * cancelled. onHandleIntent reads the extras, downloadFile holds a Wi-Fi lock while HttpDownloader
 * streams the data, and the nested listener turns byte counts into progress broadcasts.
 * Cancellation arrives on the main thread in onStartCommand or onDestroy and reaches the worker
 * only through the volatile cancelled flags on the service and on the current listener.
 */
package mana.telugu.best.item.songs;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Written on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * URL of the download in progress; onStartCommand matches cancel requests against it.
	 */
	private volatile String fromUri;
	/**
	 * Listener of the latest download, kept so a cancel can flag it while the worker is still
	 * inside HttpDownloader.
	 */
	DownloadProgressListener progressListener;
	
	public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was handled in onStartCommand; the queue still hands it on, with no target.
        if ("mana.telugu.best.item.songs.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        this.fromUri = intent.getStringExtra("mana.telugu.best.item.songs.extra.FROM_URI");
        final String toPath = intent.getStringExtra("mana.telugu.best.item.songs.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("mana.telugu.best.item.songs.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("mana.telugu.best.item.songs.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so a missing extra replaces an existing file.
        final boolean overwrite = intent.getBooleanExtra("mana.telugu.best.item.songs.extra.OVERWRITE", true);
        // Without a URL or a target only an error broadcast is sent, and nothing is downloaded.
        if (this.fromUri == null || toPath == null) {
        	broadcastError(this.fromUri, getString(R.string.error_invalid_parameters));
        	return;
        }
        final File downloadedFile = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // Cancellation wins over success: a cancelled download still returns its file, so this
        // must be checked before downloadedFile.
        if (cancelled) {
        	broadcastCancelled(this.fromUri);
        } else if (downloadedFile != null) {
            // fire download successful broadcast
            final boolean autoplay = intent.getBooleanExtra("mana.telugu.best.item.songs.extra.AUTOPLAY", false);
            broadcastDownloadFinished(this.fromUri, downloadedFile.getAbsolutePath(), autoplay);
        }
    }

    /**
     * Stopping the service, including through stopSelf after a cancel, flags both the service and
     * the running listener.
     */
    @Override
    public void onDestroy() {
    	cancelled = true;
    	if (progressListener != null) progressListener.cancelled = true;
    	super.onDestroy();
    }
    
    /**
     * Sums the sizes reported through addBytes into a total and sends it with each progress
     * report, but sends nothing once cancelled.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {
    	
    	private String fromUri;
    	volatile boolean cancelled;
    	private long totalBytes;
    	
    	DownloadProgressListener(String fromUri) {
    		this.fromUri = fromUri;
    	}

    	@Override
		public final boolean onProgress(long progressBytes) {
			if (! cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes);
			}
			// Hands the cancel state back to HttpDownloader on every progress call.
			return cancelled;
		}

		@Override
		public final void addBytes(long moreBytes) {
			totalBytes += moreBytes;
		}    	
    }
    
    /**
     * Returns the target file on success, on cancellation, or when an existing file is kept, and
     * null after an I/O failure that has already been broadcast as an error.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri == null || toPath == null) return null;

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
        	final String fileName = URLUtil.guessFileName(fromUri, null, null);
        	if (fileName == null) {
        		throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        	}
        	toFile = new File(toFile, fileName);
        }

        // With overwrite off, an existing file is returned with no network access, and the caller
        // then reports it as downloaded.
        if (! overwrite && toFile.exists()) return toFile;

        final WifiManager.WifiLock lock = ((WifiManager) getSystemService(WIFI_SERVICE)).createWifiLock(
                            WifiManager.WIFI_MODE_FULL,
                            "Andromo-FileDownloader");
        try {
        	if (lock != null) {
        		// Not reference-counted, so the single release in finally frees the lock.
        		lock.setReferenceCounted(false);
        		try {
        			lock.acquire();
        		} catch (UnsupportedOperationException e) {
        			// ignore
        			e.printStackTrace();
        		}
        	}
        	broadcastStartingDownload(fromUri, toFile.getAbsolutePath());
        	// Stored in the field before the connection opens so a mid-download cancel can flag
        	// it; the local copy ties this download to its own listener.
        	progressListener = new DownloadProgressListener(fromUri);
        	final DownloadProgressListener listener = progressListener;
        	if (fromUri == null) {
        		throw new IllegalArgumentException("spec cannot be null");
        	}
        	final HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30 * 1000, 60 * 1000);
        	if (connection != null) {
        		// A rejected content type becomes a FileNotFoundException, which is an
        		// IOException, so it takes the error-broadcast path with that message.
        		if (unacceptableMimeTypes != null && HttpDownloader.hasContentType(connection, unacceptableMimeTypes)) {
        			throw new FileNotFoundException("Unacceptable content-type.");
        		}
        		HttpDownloader.downloadToFile(connection, toFile, listener);
        	}
        } catch (IOException e) {
            // download failed
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
            return null;
        } finally {
        	if (lock != null && lock.isHeld()) {
        		lock.release();
        	}
        }
        return toFile;
    }

    private void broadcastStartingDownload(String fromUri, String downloadPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction("mana.telugu.best.item.songs.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("mana.telugu.best.item.songs.extra.FROM_URI", fromUri);
        broadcast.putExtra("mana.telugu.best.item.songs.extra.TO_PATH", downloadPath);
        sendBroadcast(broadcast);
    }

    private void broadcastDownloadFinished(String fromUri, String toPath, boolean autoplay) {
        final Intent broadcast = new Intent();
        broadcast.setAction("mana.telugu.best.item.songs.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("mana.telugu.best.item.songs.extra.FROM_URI", fromUri);
        broadcast.putExtra("mana.telugu.best.item.songs.extra.TO_PATH", toPath);
        broadcast.putExtra("mana.telugu.best.item.songs.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String msg) {
        final Intent broadcast = new Intent();
        broadcast.setAction("mana.telugu.best.item.songs.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("mana.telugu.best.item.songs.extra.FROM_URI", fromUri);
        broadcast.putExtra("mana.telugu.best.item.songs.extra.ERROR_MESSAGE", msg);
        sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri) {
        final Intent broadcast = new Intent();
        broadcast.setAction("mana.telugu.best.item.songs.FileDownloader.broadcast.CANCELLED");
        broadcast.putExtra("mana.telugu.best.item.songs.extra.FROM_URI", fromUri);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
    
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
    	final Intent broadcast = new Intent();
    	broadcast.setAction("mana.telugu.best.item.songs.FileDownloader.broadcast.PROGRESS");
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("mana.telugu.best.item.songs.extra.FROM_URI", fromUri);
        broadcast.putExtra("mana.telugu.best.item.songs.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra("mana.telugu.best.item.songs.extra.TOTAL_BYTES", totalBytes);
    	sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (action != null && action.equals("mana.telugu.best.item.songs.FileDownloader.action.CANCEL")) {
    			// do cancel
    			String url = intent.getStringExtra("mana.telugu.best.item.songs.extra.FROM_URI");
    			// A cancel without a URL stops whatever is running, a cancel with a URL stops only
    			// a matching current download, and an empty URL matches nothing.
    			if (url == null || (url.length() > 0 && url.equals(fromUri))) {
    				cancelled = true;
    				if (progressListener != null) {
    					progressListener.cancelled = true;
    				}
    				broadcastCancelled(fromUri);
    				stopSelf();
    			}
    		}
    	}
        // The cancel intent is still passed on and queued, which is why onHandleIntent skips
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
