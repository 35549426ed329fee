/*
 * Holds one MediaPlayer at a time and drives it through a small state machine. prepare() releases
 * the old player, loads the item from assets or by uri, and calls prepareAsync; onPrepared seeks
 * and starts; onCompletion asks the playlist for the next item or stops; onError stops and
 * reports. Every change passes through setState, which broadcasts the state and, on Playing,
 * restarts the position broadcasts. Commands do nothing until a bound client hands over a playlist
 * with setPlaylist.
 */
package mana.telugu.best.item.songs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**Service that plays the current item of its playlist.<br />
 * Commands arrive as started intents (see the get...Action methods); bound clients get a
 * ServiceBinder and read the state directly. Changes are broadcast to the app's receivers.
 * @see Playlist
 * @see ServiceBinder
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**State of the player; the names are persisted and broadcast.*/
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "mana.telugu.best.item.songs.audio.action.";
    private static final String BROADCAST = "mana.telugu.best.item.songs.broadcast.";
    private static final String EXTRA = "mana.telugu.best.item.songs.extra.";

    /**ms offset at which the next play starts*/
    public int startPosition;

    private Playlist playlist;
    private MediaPlayer player;
    /**The item loaded in the player, or last loaded*/
    private AudioItem currentItem;
    /**
     * Between calls, player is non-null only while the state is Preparing, Playing or Paused,
     * which is why the methods that use player check the state first.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoResume;

    private final Handler handler = new Handler();

    /**Broadcasts the position every second while playing*/
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
                intent.putExtra(EXTRA + "SEEK_POSITION", player.getCurrentPosition());
                send(intent);
                // Reposts itself only while playing, so pausing or stopping ends the loop after at
                // most one more run.
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without TRACK_INDEX the index is -1, which play() reads as the current item.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            if (isPlaying()) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // The playlist moves first, and the returned item is then loaded into a new player
                // from the start.
                prepare(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                prepare(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        release();
        super.onDestroy();
    }

    /**Plays the item at index; -1 means the current item, else the first. The loaded item is
     * resumed rather than restarted.*/
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // Example: a valid current index of 3 replays track 3, while an invalid one such as -1
            // falls back to track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Resumes only when a player exists in Paused or Playing and the requested item has the
        // loaded uri; every other case, including Preparing, builds a new player.
        if ((isPaused() || isPlaying()) && item.matches(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            prepare(item);
        }
    }

    /**Loads item into a new player and prepares it; playback starts once prepared. A null item
     * (the playlist did not move) changes nothing.*/
    private void prepare(AudioItem item) {
        if (item == null) {
            return;
        }
        // Releasing first keeps at most one player alive, and currentItem is set before the
        // broadcasts so getNowPlayingText already returns the new title.
        release();
        currentItem = item;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        send(intent);
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // With folder "songs" and uri "a.mp3" the asset path is "songs/a.mp3"; an empty
                // folder uses the uri as it is.
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened takes the same path as a player error: stop, then
            // broadcast ERROR with the track title.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        send(intent);
        if (newState == PlaybackState.Playing) {
            // Removing before posting keeps a single position loop even when Playing is set again
            // while already playing.
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        // startPosition is used once; after it is reset, later tracks start from 0 unless seekTo
        // is called again while no player can seek.
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**Moves on by the playlist's repeat and shuffle modes, or stops at the end.*/
    @Override
    public void onCompletion(MediaPlayer mp) {
        AudioItem next = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : null;
        if (next != null) {
            prepare(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_cannot_play_track, getNowPlayingText()));
        send(intent);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        // Resumes only when autoResume is set and a paused player exists; a stopped or playing
        // service is left as it is.
        if (autoResume && isPaused()) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**Resume a paused track when the next playlist is handed over.*/
    public void setAutoResume(boolean b) {
        autoResume = b;
    }

    /**ms; -1 = unknown*/
    public int getCurrentPosition() {
        // The player is asked only in Playing or Paused; during Preparing the player exists but -1
        // is returned.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**ms; -1 = unknown*/
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**Playing from the network*/
    public boolean isStreaming() {
        return currentItem != null && currentItem.hasWebUri();
    }

    /**Prepared, with a known duration*/
    public boolean isTrackLoaded() {
        // Example: while Preparing or Stopped, getDuration is -1, so this is false; a duration the
        // player reports as 0 or below also counts as not loaded.
        return getDuration() > 0;
    }

    /**The current item's title; empty without one*/
    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int ms) {
        if (isPlaying() || isPaused()) {
            player.seekTo(ms);
        } else {
            // With no player able to seek, the offset is stored and applied in onPrepared of the
            // next prepared track.
            startPosition = ms;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = m;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
