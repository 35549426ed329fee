/*
 * Runs on the IntentService worker thread. It takes the file name and the parcelled map from the
 * intent, writes the map with AudioCacheMap.write into private storage, replacing any earlier
 * file, and then always broadcasts a result to this package only.
 */
package mana.telugu.best.item.songs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**Writes the AudioCacheMap it is given to a file in app-private storage and broadcasts
 * SAVED, or ERROR, with the file name.
 * @see AudioCacheService*/
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("mana.telugu.best.item.songs.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("mana.telugu.best.item.songs.extra.AUDIO_CACHE");
        // Stays ERROR unless every step succeeds, including when the name or the map is missing
        // from the intent.
        String result = "ERROR";
        if (filename != null && cache != null) {
            DataOutputStream out = null;
            try {
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                cache.write(out);
                // Closed inside the try, so a failure while flushing the buffer still reports
                // ERROR; setting out to null stops the finally block from closing it a second
                // time.
                out.close();
                out = null;
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try { out.close(); } catch (IOException e) { /* already failed */ }
                }
            }
        }
        Intent broadcast = new Intent("mana.telugu.best.item.songs.AudioCacheSaver.broadcast." + result);
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("mana.telugu.best.item.songs.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
