/*
 * Keeps cache entries in an insertion-ordered map keyed by the string given to each method.
 * Setters create an entry on demand through obtain(), while getters return defaults without adding
 * anything. The same entries travel in two forms: a Parcel, for the intents of AudioCacheLoader
 * and AudioCacheSaver, and a stream format whose field order write() and read() must keep
 * identical. Only setStatus and updateItem notify the listener.
 */
package mana.telugu.best.item.songs;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**The audio cache: CacheItems keyed by their remote uri. The listener is not parcelled.
 * @see AudioCacheService*/
public class AudioCacheMap implements ServiceTask, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so write() and writeToParcel emit entries in the order they were
     * first added, and read() rebuilds that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Neither parcelled nor written, so a map that comes back from a broadcast or a file has no
     * listener until setListener is called again.
     */
    private ServiceTask.CacheListener listener;

    public AudioCacheMap() {
    }

    /**@return The item for fileName, created when absent.*/
    private CacheItem obtain(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem(fileName);
            items.put(fileName, item);
        }
        return item;
    }

    @Override public String resolvePath(String fileName) { return new File(getCacheDirPath(), getFileName(fileName)).getPath(); }

    @Override public String getFileName(String path) {
        String name = Uri.parse(path).getLastPathSegment();
        return (name != null && name.length() > 0) ? name : Integer.toHexString(path.hashCode());
    }

    @Override public boolean isCached(String path) {
        CacheItem item = items.get(path);
        // An entry counts as cached only when it exists, is flagged downloaded and has a non-empty
        // local path; setDownloaded alone is not enough.
        return item != null && item.downloaded && item.path != null && item.path.length() > 0;
    }

    @Override public CacheItem.Status getStatus(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null ? item.state : CacheItem.Status.NONE;
    }

    @Override public String getFilePath(String fileName) {
        CacheItem item = items.get(fileName);
        return (item != null && item.path != null) ? item.path : "";
    }

    @Override public void setListener(ServiceTask.CacheListener listener) { this.listener = listener; }

    @Override public void setPath(String fileName, String path) { obtain(fileName).path = path; }

    @Override public void setStatus(String fileName, CacheItem.Status status) {
        obtain(fileName).state = status;
        if (listener != null) listener.onStatusChanged(fileName, status);
    }

    @Override public boolean contains(String fileName) { return items.containsKey(fileName); }

    @Override public void setDownloaded(String fileName, boolean downloaded) { obtain(fileName).downloaded = downloaded; }

    /**@return The app's cache folder on external storage; needs no Context.*/
    @Override public String getCacheDirPath() {
        // Resolves under the external storage root, so resolvePath(uri) gives this folder plus "/"
        // plus getFileName(uri).
        return new File(Environment.getExternalStorageDirectory(), "Android/data/mana.telugu.best.item.songs/cache/audio").getPath();
    }

    @Override public CacheItem getItem(String fileName) {
        CacheItem item = items.get(fileName);
        // Unknown keys get a fresh item that is not added to the map, so changing it has no effect
        // on the cache.
        return item != null ? item : CacheItem.empty();
    }

    @Override public void updateItem(String fileName, int progress, CacheItem.Status status) {
        obtain(fileName).progress = progress;
        // Progress is stored before setStatus, so the listener, which is called inside setStatus,
        // can already read the new progress through getItem.
        setStatus(fileName, status);
    }

    @Override public void setProgress(String fileName, int progress) { obtain(fileName).progress = progress; }

    /**Writes the items to out (AudioCacheSaver).*/
    void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.uri);
            // writeUTF rejects null, so a null path is stored as "" and read() gives back "",
            // which getFilePath treats the same way.
            out.writeUTF(item.path != null ? item.path : "");
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /**@return A map with the items written by write() (AudioCacheLoader).*/
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // Reads exactly as many five-field records as write() counted; a zero or negative count
        // gives an empty map. An unknown state name makes valueOf throw IllegalArgumentException,
        // which AudioCacheLoader catches.
        for (int i = in.readInt(); i > 0; --i) {
            CacheItem item = new CacheItem(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.items.put(item.uri, item);
        }
        return map;
    }

    protected AudioCacheMap(Parcel in) {
        for (CacheItem item : in.createTypedArrayList(CacheItem.CREATOR)) {
            items.put(item.uri, item);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(new ArrayList<CacheItem>(items.values()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
