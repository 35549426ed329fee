package mana.telugu.best.item.songs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of an asset file; closes the descriptor. Ends with one onInfo,
 * null when the file cannot be read.
 */
public class AssetInfoTask extends TrackAsyncTask<AssetFileDescriptor, TrackDetails> {

    private final InfoListener listener;

    public AssetInfoTask(InfoListener l) {
        listener = l;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                afd.close();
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
