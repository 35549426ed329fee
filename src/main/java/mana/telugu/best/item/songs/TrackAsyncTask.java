package mana.telugu.best.item.songs;

import android.os.AsyncTask;

/**
 * Common type of the track-info tasks; callers only cancel them.
 */
public abstract class TrackAsyncTask<P, R> extends AsyncTask<P, Void, R> {
}
