package mana.telugu.best.item.songs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**Service that plays the current item of its playlist.*/
public class AudioService extends Service {

    /**State of the player; the names are persisted and broadcast.*/
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
