/*
 * Holds one track's text, uri and TrackType, and can travel in intents as a Parcelable. Identity
 * rests on the uri alone: matches and areSame ignore title and metadata, and an item with a null
 * uri matches nothing through matches.
 */
package mana.telugu.best.item.songs;

import android.os.Parcel;
import android.os.Parcelable;

/**One track of a playlist.*/
public class AudioItem implements Parcelable {

    public String title;
    public String description;
    /**Asset path (relative to the playlist folder) or http(s) url.*/
    public String uri;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // The type travels as its enum name; a null is written as a null string and read back as
        // null instead of being passed to valueOf.
        type = typeName == null ? null : TrackType.valueOf(typeName);
    }

    /**@return An item with no uri, which matches no real item.*/
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // True for the same reference, including both null; otherwise it defers to matches, so two
        // separate empty() items are not the same.
        return a == b || (a != null && a.matches(b));
    }

    /**@return True if other has the same uri.*/
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**@return True for a remote file that may be cached.*/
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    public boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This field order must match the read order of the Parcel constructor exactly.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
