package mana.telugu.best.item.songs;

import android.os.Environment;

/**Whether the audio cache on external storage can be used.*/
public final class CacheSettings {

    private CacheSettings() {
    }

    /**@return True if external storage is mounted read-write.*/
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**@return True if external storage can at least be read.*/
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**@return True if queued items may be downloaded automatically: the cache can be written.*/
    public static boolean isAutoDownloadEnabled() {
        return isStorageWritable();
    }
}
