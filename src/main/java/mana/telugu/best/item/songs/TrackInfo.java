package mana.telugu.best.item.songs;

/**
 * SHOUTcast statistics of a live stream, as read from its server's 7.html page.
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo();

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    public String getStreamTitle() {
        return streamTitle;
    }

    /** The one "no info" instance; compared by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }
}
