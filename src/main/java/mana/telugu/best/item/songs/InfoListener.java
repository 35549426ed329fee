package mana.telugu.best.item.songs;

public interface InfoListener {
    /** details is null when the file has no readable tags. */
    void onInfo(TrackDetails details);
}
