package mana.telugu.best.item.songs;

/**Kind of a track entry, parsed from a screen's track types array ("asset", "remote", "stream", "m3u").*/
public enum TrackType {
    ASSET, REMOTE, STREAM, M3U;

    public boolean isLiveStream() {
        return this == STREAM;
    }
}
