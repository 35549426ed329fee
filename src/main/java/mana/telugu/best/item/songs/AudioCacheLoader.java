package mana.telugu.best.item.songs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**Reads an AudioCacheMap from a file in app-private storage and broadcasts LOADED with the map
 * (an empty map when the file does not exist yet), or ERROR, with the file name.
 * @see AudioCacheSaver*/
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("mana.telugu.best.item.songs.extra.FILENAME");
        AudioCacheMap cache = null;
        if (filename != null) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                cache = AudioCacheMap.read(in);
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try { in.close(); } catch (IOException e) { /* read already done */ }
                }
            }
        }
        Intent broadcast = new Intent("mana.telugu.best.item.songs.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("mana.telugu.best.item.songs.extra.FILENAME", filename);
        if (cache != null) broadcast.putExtra("mana.telugu.best.item.songs.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcast);
    }
}
