package mana.telugu.best.item.songs;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file.
 */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;

    /** Reads the tags of the retriever's data source. */
    static TrackDetails read(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return details;
    }
}
