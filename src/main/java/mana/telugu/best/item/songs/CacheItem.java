package mana.telugu.best.item.songs;

import android.os.Parcel;
import android.os.Parcelable;

/**One entry of the audio cache, keyed by its remote uri.
 * @see AudioCacheMap*/
public class CacheItem implements Parcelable {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    public String uri = "";
    /**Local path of the cached file, "" when none.*/
    public String path = "";
    public boolean downloaded;
    public CacheItem.Status state = Status.NONE;
    /**Bytes while DOWNLOADING; the ms resume position for playable items.*/
    public int progress;

    public CacheItem() {
    }

    public CacheItem(String uri) {
        this.uri = uri;
    }

    /**@return A new item that stands for no item.*/
    public static CacheItem empty() {
        return new CacheItem();
    }

    protected CacheItem(Parcel in) {
        uri = in.readString();
        path = in.readString();
        downloaded = in.readInt() != 0;
        state = Status.valueOf(in.readString());
        progress = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(path);
        dest.writeInt(downloaded ? 1 : 0);
        dest.writeString(state.name());
        dest.writeInt(progress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            return new CacheItem(in);
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
