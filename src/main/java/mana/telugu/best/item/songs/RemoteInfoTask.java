package mana.telugu.best.item.songs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year of a remote file. Ends with one onInfo, null when the file cannot
 * be read.
 */
public class RemoteInfoTask extends TrackAsyncTask<String, TrackDetails> {

    private final InfoListener listener;

    public RemoteInfoTask(InfoListener l) {
        listener = l;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onInfo(details);
    }
}
