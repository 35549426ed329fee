package mana.telugu.best.item.songs;

/**Operations on the audio cache: the items cached by uri, their local paths and statuses.
 * @see AudioCacheMap
 * @see AudioCacheService*/
public interface ServiceTask {

    /**@return Local target path for the uri fileName, under getCacheDirPath().*/
    String resolvePath(String fileName);

    /**@return The file name part of path.*/
    String getFileName(String path);

    /**@return True if the item exists, is downloaded and has a path.*/
    boolean isCached(String path);

    /**@return The item's status, NONE when absent.*/
    CacheItem.Status getStatus(String fileName);

    /**@return The item's local path, "" when absent.*/
    String getFilePath(String fileName);

    void setListener(ServiceTask.CacheListener listener);

    void setPath(String fileName, String path);

    /**Creates the item if absent and notifies the listener.*/
    void setStatus(String fileName, CacheItem.Status status);

    boolean contains(String fileName);

    void setDownloaded(String fileName, boolean downloaded);

    /**@return Path of the directory the cached files are stored in.*/
    String getCacheDirPath();

    /**@return The item, never null (CacheItem.empty() when absent).*/
    CacheItem getItem(String fileName);

    void updateItem(String fileName, int progress, CacheItem.Status status);

    void setProgress(String fileName, int progress);

    /**Notified when the status of a cache item changes.*/
    interface CacheListener {
        void onStatusChanged(String fileName, CacheItem.Status newStatus);
    }
}
