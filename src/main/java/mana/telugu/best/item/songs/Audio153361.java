/*
 * Runs a screen that lists one fixed set of audio tracks in a RecyclerView and drives playback
 * through a bound AudioService, with play, pause, previous, next, seek, shuffle and repeat
 * controls. The playlist is built straight from resource arrays, or, when those arrays describe
 * expandable entries, obtained from the Audio153361_PlaylistManager service, whose load, expand
 * and save results come back as broadcasts to PlaylistManagerReceiver. onStart binds the audio
 * service and registers the receivers, and onStop reverses both, so playback broadcasts reach the
 * screen only while it is started. Shuffle and repeat modes live in shared preferences and are
 * pushed into both the local playlist and the service's playlist. A per-track context menu sets a
 * track as ringtone, notification or alarm sound after a write-settings and storage permission
 * flow, shares it, or fetches its metadata through async tasks into a track info dialog.
 */
package mana.telugu.best.item.songs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's selection and
 * context-menu listener, so taps on rows and on controls all end in this class. The local playlist
 * field is the list shown on screen; the service may hold the same playlist, a matching copy, or a
 * different one, and most playback actions first check which of these applies.
 */
public class Audio153361 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener,
        PlaylistAdapter.TrackContextMenuListener {

    private static boolean sDefaultEnabled = true;

    // Strings
    private String statusText;

    /// Audio service ///
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * a second start from registering a duplicate receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /// Cache service ///
    private AudioCacheService audioCacheService;
    /**
     * Set true when cacheConnection connects and false when it disconnects.
     */
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * If set, onStop cancels this task and clears the field, so no cache pass outlives the started
     * state.
     */
    private CacheRefreshTask cacheCheckTask;

    // Pause state
    private boolean refreshOnResume;
    /**
     * Set true when the activity hands over a retained instance across a configuration change and
     * reset to false on every pause.
     */
    private boolean retainingInstance;

    // Static stuff
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    // Views
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaylistState can read the first fully visible row and refreshList can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Options Menu items
    private MenuItem refreshMenuItem;

    // Progress status
    private boolean progressStarted;
    /**
     * progressStarted records a request to show the refresh spinner made before the options menu
     * existed; onCreateOptionsMenu honours it once the refresh item is found. needRefreshAction
     * decides whether the refresh item stays in the menu and is true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * -1 means no channel chosen yet; onCreate replaces it with the default id. The id is only
     * used to name the channel in share text when no track text is available.
     */
    int streamId = -1;

    // Playlist
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceTask activeTask;

    // Pending ringtone request
    private int pendingRequestCode = -1;
    /**
     * Together these carry the chosen action (REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND or
     * REQUEST_ALARM_SOUND) and the track index across the write-settings screen and the runtime
     * permission dialog. -1 in either means nothing is pending; they are reset to -1 after a
     * permission result, on a denial, and on any dialog cancel.
     */
    private int pendingTrackIndex = -1;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Toast message
    private Toast toast = null;

    // Toolbar colors
    private int toolbarColor;
    /**
     * Starting tint values used until applyToolbarColors computes them from the theme or the
     * toolbar swatch.
     */
    private int iconColor = -536870913;
    private int accentIconColor = -536870913;

    /// Service connection ///
    private boolean serviceBound = false;
    /**
     * serviceBinding is set whenever bindService is called and is cleared only in onStop, so
     * onStart binds at most once per start/stop cycle even while the connection callback has not
     * yet arrived.
     */
    private boolean serviceBinding = false;

    /// Fields for alarm, ringtone and playlist settings ///
    private boolean ringtoneEnabled = false;
    /**
     * These flags decide which context menu items onCreateTrackContextMenu adds and are rechecked
     * in onContextItemSelected before acting; the ringtone item additionally requires a phone
     * radio.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /// Blinker ///
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that constructed it; the
     * track info callbacks post through it to show and remove dialogs.
     */
    private final Handler handler = new Handler();

    /// Playlist ///
    private boolean playlistExpandable;

    /**
     * The display rotation at creation time.
     */
    private int lastRotation = -1;

    /**
     * Called when bindService from onStart or playTrackAt completes; it wires the service into the
     * screen and reconciles the two playlists.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is expected to be a ServiceBinder whose reference points at an
            // AudioService; any other binder would throw a ClassCastException here.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Make sure the current track and position are correct
            updateSeekBar();

            // The receiver starts blinking only on a Paused broadcast. Reconnecting to a service
            // already paused on this screen's list has to start it here.
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Synchronize local playlist and audio service's playlist
            if (playlist != null && audioService != null) {
                // Three cases: the service holds a non-empty playlist that matches ours, so we
                // adopt the service's instance and both sides share one object with its current
                // index and state; the service holds nothing or an empty list, so ours is handed
                // over; or it holds a different non-empty playlist, which is left playing
                // untouched.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // startPosition 0 and auto-resume off make the next play request begin
                        // from the start of the track rather than a remembered position.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter playlistAdapter
                            = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter may not exist yet if the playlist has not been shown;
                        // refreshList creates it later.
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // One-shot request: starts the first track once the service is available, then
                // clears the flag so a reconnect does not restart playback.
                if (refreshOnResume) {
                    playTrackAt(0);
                    refreshOnResume = false;
                }
            }

            // Refresh button state
            refreshModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the old service object.
            serviceBound = false;
        }
    };

    /**
     * When connected, points the cache service at this screen's own cache file so entries from
     * other screens are not mixed in.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio153361_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Any task started against the lost cache service is forgotten.
            activeTask = null;
        }
    };

    /// Current time and total time views ///
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /// Blinker Timer ///
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /// Audio service receiver class ///
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String state;
            String extra;
            int seekPos;

            // Ignore everything except for statuses sent by the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("mana.telugu.best.item.songs.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("mana.telugu.best.item.songs.extra.STATE");
                // The extra must name a PlaybackState constant exactly; Enum.valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing :
                        // A new track is loading: show its title, show the pause button, stop any
                        // pause blink and reset the position to zero.
                        if (audioService != null) {
                            extra = audioService.getNowPlayingText();
                            setStatusText(extra);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped :
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The status is cleared on stop, except when it already shows the no-track
                        // message, which stays visible.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                        }
                        break;
                    case Playing :
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused :
                        updatePlayPauseButtons(false);
                        // The time label blinks while paused to show that playback is held.
                        startBlinking();
                        break;
                    default :
                        break;
                }
                // Every row rebinds so each one can show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("mana.telugu.best.item.songs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing position extras count as 0.
                    seekPos = intent.getIntExtra("mana.telugu.best.item.songs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            } else if ("mana.telugu.best.item.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                extra = intent.getStringExtra("mana.telugu.best.item.songs.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no-track message. Otherwise, while the service
                // is stopped, the text is blanked unless the label currently shows the no-track
                // message, which matches what the Stopped case does.
                if (extra == null || extra.length() == 0) {
                    extra = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            String noTrackString = getString(R.string.no_track);
                            if (!statusText.equals(noTrackString)) {
                                extra = "";
                            }
                        }
                    }
                }
                setStatusText(extra);
            } else if (!"mana.telugu.best.item.songs.broadcast.TRACK_CHANGED".equals(action)
                && "mana.telugu.best.item.songs.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch; TRACK_CHANGED is registered but passes
                // through every branch without effect. A missing message leaves the status
                // unchanged.
                extra = intent.getStringExtra("mana.telugu.best.item.songs.extra.ERROR_MESSAGE");
                if (extra != null) {
                    setStatusText(extra);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts;
     * receiving one has no effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives results from the playlist manager service started by loadPlaylist, expandPlaylist
     * and savePlaylistToFile, installs the resulting playlist, and turns the refresh spinner off
     * when an expansion ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;
            boolean updateService = true;

            if ("mana.telugu.best.item.songs.Audio153361.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the
                // previous local playlist: the service is updated only if it holds nothing or a
                // playlist matching ours, and a different playlist it is playing is left alone.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // Modes stored in preferences override whatever the loaded file held, so the
                // user's last choice wins.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio153361_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the playlist to the service and copy
                    // the service's current track into it; the explicit setPlaylist below repeats
                    // the handover when updateService allows it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    refreshModeIndicators();
                    // Writes the loaded playlist back through the manager so the saved file
                    // reflects the modes just applied.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    // A Paused broadcast may have arrived before this list was installed, so the
                    // blink is started here when the service is already paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("mana.telugu.best.item.songs.Audio153361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is built again from its sources.
                expandPlaylist();
            } else if ("mana.telugu.best.item.songs.Audio153361.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio153361_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    refreshModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist is hidden even if no playlist came back.
                hideProgressIndicator();
            } else if (!"mana.telugu.best.item.songs.Audio153361.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "mana.telugu.best.item.songs.Audio153361.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("mana.telugu.best.item.songs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(GroupId.TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Setting a ringtone is offered only when the device reports a phone radio or the
                // telephony service is unavailable.
                if (ringtoneEnabled && isCellularAvailable()) {
                    menu.add(GroupId.SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(GroupId.SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(GroupId.SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(GroupId.SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = false;

        int index = item.getItemId();
        if (index != -1) {
            retVal = true; // Tentatively true
            switch (item.getGroupId()) {
                case GroupId.SET_RINGTONE :
                    if (ringtoneEnabled) {
                        // From Android 6.0 on, changing system sounds needs write-settings access
                        // first; requestWriteSettingsAndSet stores the pending action and
                        // onActivityResult continues with requestStorageAndSet once access is
                        // granted.
                        if (canWriteSettings()) {
                            requestStorageAndSet(REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                case GroupId.SET_NOTIFICATION_SOUND :
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(REQUEST_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case GroupId.SET_ALARM_SOUND :
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(REQUEST_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_ALARM_SOUND, index);
                        }
                    }
                    break;
                case GroupId.SHARE :
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String trackText = getShareText(selectedItem);
                                // If the share text comes back empty, the channel name is shared
                                // instead.
                                if (trackText.length() == 0) {
                                    String channelStr
                                        = ChannelIdProvider.getName(this, streamId);
                                    trackText = getString(R.string.listening_to, channelStr);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case GroupId.TRACK_INFO :
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // The progress dialog's onPrepareDialog starts the lookup for
                            // pendingTrackItem, so it must be set before showDialog.
                            pendingTrackItem = trackItem;
                            showDialog(DialogId.GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case GroupId.DOWNLOAD_AND_PLAY :
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Only downloadable, non-live tracks are fetched. With the cache service
                        // bound the call is direct; otherwise an intent starts the cache service
                        // with the track URI and AUTOPLAY true.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent downloadIntent
                                    = new Intent("mana.telugu.best.item.songs.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("mana.telugu.best.item.songs.extra.FROM_URI",
                                    trackItem.uri);
                                downloadIntent.putExtra("mana.telugu.best.item.songs.extra.AUTOPLAY",
                                    true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case GroupId.DOWNLOAD :
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Same as DOWNLOAD_AND_PLAY except that false is passed where that case
                        // passes true, and the intent fallback sends AUTOPLAY false.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent cacheIntent
                                    = new Intent("mana.telugu.best.item.songs.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("mana.telugu.best.item.songs.extra.FROM_URI",
                                    trackItem.uri);
                                cacheIntent.putExtra("mana.telugu.best.item.songs.extra.AUTOPLAY",
                                    false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case GroupId.CANCEL_DOWNLOAD :
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; there is no intent fallback
                        // here.
                        if (audioCacheService != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                audioCacheService.cancelDownload(trackItem.uri);
                            }
                        }
                    }
                    break;
                case GroupId.PLAY_TRACK :
                    // Both play and resume go through playTrackAt, which sets startPosition to 0
                    // before starting.
                    playTrackAt(index);
                    break;
                case GroupId.RESUME_TRACK :
                    playTrackAt(index);
                    break;
                case GroupId.PAUSE_TRACK :
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; for any other row nothing happens.
                    if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case GroupId.STOP_TRACK :
                    if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent =
                            new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case GroupId.RESET_POSITION :
                    if (audioService != null && playlist != null) {
                        boolean trackItemPositionUpdated;
                        // For the track the service is on now, playback seeks back to zero and the
                        // stored progress is cleared too; for other tracks only the cache
                        // service's stored progress is reset, and without the cache service
                        // nothing changes and the list is not redrawn.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            trackItemPositionUpdated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            trackItemPositionUpdated = true;
                        } else {
                            trackItemPositionUpdated = false;
                        }

                        // Refresh the list
                        if (trackItemPositionUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GroupId.DELETE_CACHED_TRACK :
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound the file is deleted directly;
                                // otherwise a DELETE intent carries the track URI to it.
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent deleteIntent
                                    = new Intent("mana.telugu.best.item.songs.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("mana.telugu.best.item.songs.extra.FROM_URI",
                                    trackItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default :
                    return super.onContextItemSelected(item);
            }
        } else {
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case DialogId.TRACK_INFO :
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Clearing showingTrackInfo on OK or cancel keeps onSaveInstanceState
                            // from reopening the dialog after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DialogId.GETTING_TRACK_INFO :
                String message = getString(R.string.getting_track_info);
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling aborts the lookup task and forgets the item; removeDialog
                        // makes the next showDialog build a fresh progress dialog. If no task is
                        // running, the dialog is only dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DialogId.GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default :
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    // Text used when sharing a track
    private String getShareText(AudioItem currentItem) {
        String trackText;
        if (currentItem != null) {
            trackText = currentItem.title;
            if (trackText != null && trackText.length() > 0) {
                String album = currentItem.album;
                String year = currentItem.year;
                String artist = currentItem.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;

                if (hasAlbum || hasYear || hasArtist) {
                    String text = trackText + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                    } else if (hasYear) {
                        text += year;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                    } else if (hasArtist) {
                        text += artist;
                    }
                    trackText = text + ")";
                }
                if (currentItem.hasWebUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += currentItem.uri;
                }
            } else {
                if (currentItem.uri != null && currentItem.uri.length() > 0) {
                    trackText = currentItem.uri;
                } else {
                    trackText = "";
                }
            }
        } else {
            trackText = "";
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * True when url is non-null and differs from lastFailedUrl.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        MenuItem item;

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up refresh action
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that the refresh item can
            // carry it.
            if (this.progressStarted) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /// Containing Activity methods ///

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Handle return from setWriteSettings.
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        boolean settingsGranted;
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            settingsGranted = canWriteSettings();
            if (settingsGranted) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id;
        if (v != null) {
            id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent =
                        new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("mana.telugu.best.item.songs.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("mana.telugu.best.item.songs.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent =
                        new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter
                            = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent =
                        new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter
                            = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // loadShuffleMode gets the playlist mode stored in
                // SharedPreferences
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
                // a toast for the new mode.
                Playlist.RepeatMode storedRepeatMode = loadRepeatMode();
                switch (storedRepeatMode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default :
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio153361_activity_title);

        // Inflate view
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set up onClick listeners
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up recyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's own size does not change with its contents, which lets RecyclerView skip
        // relayout of the parent on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get playlist
        if (streamId == -1) {
            streamId = ChannelIdProvider.getDefaultId(this);
        }
        boolean trackInfoLookupPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfo);
            lastFailedUrl = savedInstanceState.getString(LastFailedUrl);

            pendingTrackItem =
                savedInstanceState.getParcelable(GettingTrackInfo);
            // A saved pending item means a track-info lookup was under way when the activity was
            // recreated.
            trackInfoLookupPending = (pendingTrackItem != null);

            trackInfoTitle =
                savedInstanceState.getString(TrackInfoTitle);
            trackInfoAlbum =
                savedInstanceState.getString(TrackInfoAlbum);
            trackInfoArtist =
                savedInstanceState.getString(TrackInfoArtist);
            trackInfoYear =
                savedInstanceState.getString(TrackInfoYear);
            trackInfoShoutcast =
                savedInstanceState.getString(TrackInfoShoutcast);
            trackInfoDescription =
                savedInstanceState.getString(TrackInfoDescription);
            trackInfoScrollY =
                savedInstanceState.getInt(TrackInfoScrollY, 0);

            // Status label
            statusText =
                savedInstanceState.getString(StatusText);
            if (statusText != null) {
                setStatusText(statusText);
            }

            // Handle progress
            progressStarted =
                savedInstanceState.getBoolean(StartProgressWhenActionReady);
            needRefreshAction =
                savedInstanceState.getBoolean(NeedRefreshAction);
            playlistExpandable =
                savedInstanceState.getBoolean(PlaylistIsExpandable);
        }
        refreshOnResume = false;

        // Set up urls only if we are not expanding or loading
        if (!Audio153361_PlaylistManager.isLoadingOrExpanding(this)) {
            // First check if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio153361_track_types,
                R.array.Audio153361_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms = 24 × 60 × 60 × 1000, one day. While a track-info dialog is open
                // or a lookup is pending, 0 is passed instead.
                long playlistMaxAge = 86400000L; // 1 day
                if (showingTrackInfo
                    || trackInfoLookupPending) {
                    playlistMaxAge = 0;
                }
                loadPlaylist(playlistMaxAge);
            } else {
                // Playlist can't be expanded so we just use the static urls
                Playlist.PlaylistBuilder builder
                    = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;

                builder = builder.fromResources(this,
                    R.array.Audio153361_track_files,
                    R.array.Audio153361_track_titles,
                    R.array.Audio153361_track_descriptions,
                    R.array.Audio153361_track_types);
                builder.kind = Playlist.PlaylistKind.AUTOMATIC;

                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is worked out again; a
            // recreated activity keeps the values it restored.
            if (savedInstanceState == null) {
                playlistExpandable
                    = Playlist.isExpandable(this,
                        R.array.Audio153361_track_types,
                        R.array.Audio153361_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio153361_PlaylistManager.isExpanding(this)) {
                // The spinner is hidden again by the PLAYLIST_EXPANDED or ERROR_EXPANDING
                // broadcast.
                showProgressIndicator();
            }
        }

        // Set up volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout
            = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, layout);

        // Get initial rotation
        Display display
            = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to derive the icon color from the toolbar theme until
        // onToolbarSwatchReady supplies an accent color.
        applyToolbarColors(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The running lookup is cancelled so its result is not applied to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // null out fields for garbage collection
        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        Intent intent;
        Intent stopIntent;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share :
                retVal = true;
                String shareString = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareString = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareString = getShareText(currentItem);
                }
                if (shareString.length() == 0) {
                    String channelStr = ChannelIdProvider.getName(this, streamId);
                    shareString = getString(R.string.listening_to, channelStr);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
                break;
            case R.id.stop :
                retVal = true;
                if (audioService != null) {
                    stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.refresh :
                retVal = true;
                // The scroll position and current track are saved before the list is replaced by
                // the expansion result.
                savePlaylistState();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    retVal = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    retVal = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    retVal = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;
            default:
                break;
        }

        // super sees the item only when this method did not handle it.
        return retVal || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position, player state and current track each time the screen leaves
        // the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DialogId.TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView
                        = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                // Posted so the restored scroll position is applied after the
                                // dialog has laid out the new description.
                                scrollView.post(runnable);
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DialogId.GETTING_TRACK_INFO) {
            // Live streams go to TrackInfoTask, tracks packaged as assets to AssetInfoTask on an
            // asset file descriptor, and all other tracks to RemoteInfoTask on their URI; each
            // path stores the task in trackInfoTask so a cancel can stop it.
            final AudioItem currentItem = pendingTrackItem;
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    // A live stream is queried only when its uri differs from lastFailedUrl. A null
                    // lastFailedUrl counts as different. Otherwise the info dialog opens at once
                    // with empty metadata.
                    if (isNewUrl(currentItem.uri)) {
                        pendingTrackItem = currentItem; // Keep track of current item for cancelation
                        TrackInfoTask task = new TrackInfoTask(new TrackInfoCallback(this, currentItem));
                        trackInfoTask = task;
                        task.execute(new String[]{ currentItem.uri });
                    } else {
                        showTrackInfo(currentItem, TrackInfo.empty());
                    }
                } else {
                    pendingTrackItem = currentItem;
                    InfoListener infoListener = new InfoReadyListener(this, currentItem);
                    if (currentItem.isAsset()) {
                        AssetInfoTask task
                            = new AssetInfoTask(infoListener);
                        trackInfoTask = task;
                        try {
                            String asset = currentItem.uri;
                            String modifiedAsset;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path: folder "audio"
                            // and asset "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)){
                                modifiedAsset = folder + "/" + asset;
                            } else {
                                modifiedAsset = asset;
                            }
                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(modifiedAsset) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears, filled only
                            // with the item's title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, currentItem));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(infoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{ currentItem.uri });
                    }
                }
            } else if (handler != null) {
                // With no item to look up, the posted runnable closes the progress dialog and
                // shows an error toast.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        int option;
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                option = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    option = R.id.shuffle_mode_off;
                }
                item = submenu.findItem(option);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF :
                        option = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK :
                        option = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        option = R.id.repeat_mode_all;
                        break;
                    default :
                        option = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(option);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status;
        if (playlistExpandable) {
            AdManager.refresh();
            status = Audio153361_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long lifespan = 24L * 60 * 60; // 1 day
                lifespan *= 1000;
                loadPlaylist(lifespan);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GettingTrackInfo,
                pendingTrackItem);
        }
        savedInstanceState.putString(LastFailedUrl, lastFailedUrl);

        savedInstanceState.putBoolean(ShowingTrackInfo, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {

                // Save the scroll position
                View scrollView
                    = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    int scrollY = scrollView.getScrollY();
                    trackInfoScrollY = scrollY;
                    savedInstanceState.putInt(TrackInfoScrollY, scrollY);
                }
            }
        }
        savedInstanceState.putString(TrackInfoTitle, trackInfoTitle);
        savedInstanceState.putString(TrackInfoAlbum, trackInfoAlbum);
        savedInstanceState.putString(TrackInfoArtist, trackInfoArtist);
        savedInstanceState.putString(TrackInfoYear, trackInfoYear);
        savedInstanceState.putString(TrackInfoShoutcast, trackInfoShoutcast);
        savedInstanceState.putString(TrackInfoDescription, trackInfoDescription);

        savedInstanceState.putBoolean(StartProgressWhenActionReady, progressStarted);
        savedInstanceState.putBoolean(NeedRefreshAction, needRefreshAction);
        savedInstanceState.putBoolean(PlaylistIsExpandable, playlistExpandable);

        savedInstanceState.putString(StatusText, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter;

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("mana.telugu.best.item.songs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("mana.telugu.best.item.songs.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; audioConnection receives
            // it asynchronously.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Create the audioServiceReceiver
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("mana.telugu.best.item.songs.broadcast.STATE_CHANGED");
            intentFilter.addAction("mana.telugu.best.item.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("mana.telugu.best.item.songs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("mana.telugu.best.item.songs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("mana.telugu.best.item.songs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Create the setRingtoneReceiver
        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("mana.telugu.best.item.songs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("mana.telugu.best.item.songs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Create the playlistManagerReceiver
        if (this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("mana.telugu.best.item.songs.Audio153361.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("mana.telugu.best.item.songs.Audio153361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("mana.telugu.best.item.songs.Audio153361.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("mana.telugu.best.item.songs.Audio153361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("mana.telugu.best.item.songs.Audio153361.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Set up progress updater
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable
            && !Audio153361_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // No more cache check task
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbind from Service
        if (serviceBound || serviceBinding) {
            // A bind still pending is undone too, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receivers
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Release view references
        this.trackTitleView = null;
        // With seekBar null, a scheduled seekBarUpdater tick does nothing and does not reschedule
        // itself.
        this.seekBar = null;

        // Make sure to hide any progress indicator
        hideProgressIndicator();
    }

    /**
     * Writes to the activity's own preferences, separate from the shared mode preferences. When no
     * row is completely visible, NO_POSITION is stored as 0; commit writes synchronously before
     * returning.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstIndex
                = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREFKEY, firstIndex);
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playerState;
                        editor.putString(PLAYER_STATE_PREFKEY, state.name());
                        editor.putInt(CURRENT_TRACK_PREFKEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor,
                                        int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Show details of a track
    private boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, or null when no lookup is running.
     */
    AudioItem pendingTrackItem;
    TrackAsyncTask trackInfoTask;

    // The last stream URL that answered badly
    volatile String lastFailedUrl;

    // Fill the track info fields from the item and its stream metadata
    private void populateTrackInfo(AudioItem item, TrackInfo trackInfo) {
        // Only the exact object returned by TrackInfo.empty() counts as no data, since it is
        // compared by identity. With metadata, a stream title is appended after a blank line, e.g.
        // "Morning" and "Live Set" give "Morning", an empty line, then "Live Set". The server
        // block lists online or offline (online when serverStatus is non-zero), current and unique
        // listeners, peak, maximum and bitrate, one per line.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (trackInfo.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                .append(trackInfo.serverStatus != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream metadata carries no artist, album or year here, so these are blanked to clear
        // values from an earlier track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item,
                               final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogId.GETTING_TRACK_INFO);
                    populateTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId.TRACK_INFO);
                }
            });
        }
    }

    // Get, save and set modes
    private Playlist.RepeatMode loadRepeatMode() {
        // The stored name must match a RepeatMode constant or valueOf throws; mode stays null only
        // when no preferences object is returned, and then the playlist, the service and finally
        // OFF are tried in that order.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // Same fallback order as loadRepeatMode, with SEQUENTIAL as the default mode.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String action) {
        // Applies the mode to the service, the local playlist, the icon and the stored preference;
        // a null or empty action string skips the toast, which is how the menu path stays silent.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (action != null && action.length() > 0) {
            showToast(action);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF draws the plain repeat icon in the dimmer accent tint; ONE_TRACK draws the
        // repeat-one icon and ALL_TRACKS the plain icon, both in the full icon tint.
        ImageView imageView
            = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeAttrs.getColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(primaryColor);
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only changes the tint and keeps whatever drawable the button already shows;
        // every other mode sets the shuffle drawable with the dimmer tint.
        ImageButton imageView
            = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String action) {
        // Choosing SHUFFLE reshuffles the local playlist. The service's playlist is reshuffled too
        // unless hasSameShuffle reports that it is already shuffled the same way as the local one,
        // for example when both fields refer to one shared object after onServiceConnected.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null && currentPlaylist.hasSameShuffle(playlist)) {
                    // Already shuffled alike
                } else {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (action != null && action.length() > 0) {
            showToast(action);
        }
    }

    /**
     * Redraws both mode icons from the stored preferences.
     */
    private void refreshModeIndicators() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    // Toolbar/status bar color
    private void applyToolbarColors(int accentColor) {
        // With -1, iconColor becomes the foreground color of the toolbar theme, and stays
        // unchanged if no theme is set; any other value is used as the icon color directly.
        // accentIconColor is the theme's inactive variant of that color, or equal to iconColor
        // without a theme.
        if (accentColor == -1) {
            int toolbarThemeId
                = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                iconColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemeColor(this, toolbarThemeId));
            }
        } else {
            iconColor = accentColor;
        }

        // Applied to icons and item text
        accentIconColor = iconColor;

        int toolbarThemeId
            = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentIconColor
                = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemeColor(this, toolbarThemeId), iconColor);
        }

        // Play/pause, track and time text
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        // Prev and next icons
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat indicators
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time text
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    // Brings the cache states of the playlist's items up to date
    final class CacheRefreshTask
        extends AsyncTask {

        Audio153361 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            String trackUri;
            AudioItem currentItem;
            boolean matchesCurrent;
            boolean isCurrentPlaylist;
            boolean storageAvailable;
            boolean autoQueue;
            AudioItem item;
            boolean contentUpdated;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                storageAvailable = CacheSettings.isStorageAvailable();
                autoQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    isCurrentPlaylist
                        = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentItem
                            = activity.audioService.getCurrentItem();
                    } else {
                        // When the service is on another playlist, AudioItem.empty() is used as
                        // the current item for the matches checks.
                        currentItem
                            = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    contentUpdated = false;
                    // The loop checks isCancelled on every step so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            trackUri = item.uri;
                            matchesCurrent
                                = item.matches(currentItem);
                            if (activity.audioCacheService.contains(trackUri)) {
                                CacheItem cacheItem
                                    = activity.audioCacheService.getItem(trackUri);
                                // An entry marked downloaded is reset when storage is unavailable
                                // or its file is gone; with storage unavailable every downloaded
                                // entry is reset.
                                if (cacheItem.downloaded
                                    && !(storageAvailable && activity.isCachedFile(trackUri))) {
                                    activity.audioCacheService.setDownloaded(trackUri, false);
                                    contentUpdated = true;
                                }
                                CacheItem.Status status = cacheItem.state;
                                // With automatic download on, queued downloadable non-live tracks
                                // are started; otherwise entries still marked playing or streaming
                                // that are not the service's current track are set to STOPPED.
                                if (autoQueue && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!isCurrentPlaylist || !matchesCurrent)) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.Status.STOPPED);
                                    contentUpdated = true;
                                }
                            }

                            // Now we worry about the current item
                            if (isCurrentPlaylist && matchesCurrent) {
                                // The current track gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; a stopped service leaves its status as it
                                // was. contentUpdated is set even when the status was already the
                                // same.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.Status.STREAMING);
                                        contentUpdated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.Status.PLAYING);
                                        contentUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.Status.PAUSED);
                                    contentUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    contentUpdated = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            trackUri = item.uri;
                            if (activity.audioCacheService.contains(trackUri)
                                && activity.audioCacheService.getItem(trackUri).downloaded
                                && !(storageAvailable && activity.isCachedFile(trackUri))) {
                                activity.audioCacheService.setDownloaded(trackUri, false);
                                contentUpdated = true;
                            }
                        }
                    }
                }
            } else {
                contentUpdated = false;
            }

            return new Boolean(contentUpdated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean contentUpdated = (Boolean) result;
            // Skips the redraw if the task was cancelled after its background pass finished.
            if (!isCancelled() && contentUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter
                    = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing and the service holds
     * this playlist, play in every other case, such as the service playing another playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses one Toast so quick repeated taps replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when the cache service is bound and a file exists at the path it gives for the
     * URI.
     */
    private boolean isCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Adopts the given playlist in the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.isSameAs(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem servicePlaylistTrack = audioService.getCurrentItem();
                        if (servicePlaylistTrack != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(servicePlaylistTrack);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(servicePlaylistTrack.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The player state is copied so the rows can show play or pause for the current
                // track.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Callback for live stream metadata
    final class CacheCallback
        implements DownloadInfoCallback {
        private Audio153361 activity;
        private AudioItem item;

        CacheCallback(Audio153361 activity,
                      AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void execute(String url, TrackInfo trackInfo) {
            // Forwards the lookup result to showTrackInfo, which posts the dialog swap through the
            // handler.
            activity.showTrackInfo(item, trackInfo);
        }
    }

    // Callback for asset and remote track info
    final class RemoteCallback
        implements DownloadInfoCallback {
        private Audio153361 activity;
        private AudioItem item;

        RemoteCallback(Audio153361 activity,
                       AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void execute(String url, TrackInfo trackInfo) {
            activity.showTrackInfo(item, trackInfo);
        }
    }

    final class AssetErrorCallback implements Runnable {
        private Audio153361 activity;
        private AudioItem item;

        AssetErrorCallback(Audio153361 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Shows the dialog with no metadata, only what the item itself carries.
            activity.showTrackInfo(item, TrackInfo.empty());
        }
    }

    final class EmptyCallback implements Runnable {
        private Audio153361 activity;

        EmptyCallback(Audio153361 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Only closes the progress dialog, without showing any info.
            activity.removeDialog(DialogId.GETTING_TRACK_INFO);
        }
    }

    interface DownloadInfoCallback {
        void execute(String url, TrackInfo trackInfo);
    }

    /**
     * Listener for TrackInfoTask that keeps the activity and the item being queried. Recording a
     * URL in onError makes isNewUrl false for it, so the next info request for that stream skips
     * the lookup and shows empty metadata.
     */
    static final class TrackInfoCallback implements TrackInfoTask.Listener {
        final Audio153361 owner;
        final AudioItem item;
        TrackInfoCallback(Audio153361 activity, AudioItem audio) {

            owner = activity;
            item = audio;

        }
        @Override
        public final void onError(String url, int errorCode) {
            // Only ERROR_PARSE and ERROR_BAD_RESPONSE keep the URL in lastFailedUrl; others are
            // ignored.
            switch(errorCode) {
                case TrackInfoTask.ERROR_PARSE:
                case TrackInfoTask.ERROR_BAD_RESPONSE:
                    owner.lastFailedUrl = url;
                    break;
            }
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The result goes through showTrackInfo, which clears the pending item and posts the
            // dialog swap.
            owner.showTrackInfo(item, trackInfo);
        }
    }

    /**
     * Receives results from AssetInfoTask and RemoteInfoTask for non-live tracks and switches the
     * progress dialog for the filled info dialog.
     */
    static final class InfoReadyListener implements InfoListener {
        final Audio153361 owner;
        final AudioItem item;
        InfoReadyListener(Audio153361 activity, AudioItem audio) {

            owner = activity;
            item = audio;

        }

        /**
         * Closes GETTING_TRACK_INFO and shows TRACK_INFO. A null track blanks artist, album and
         * year so nothing carries over from an earlier item; all fields are set before the list
         * refresh.
         */
        @Override
        public final void onInfo(TrackDetails track) {
            owner.trackInfoTask = null;
            owner.pendingTrackItem = null;
            owner.trackInfoScrollY = 0;
            owner.removeDialog(DialogId.GETTING_TRACK_INFO);
            owner.hideProgressIndicator();
            owner.trackInfoTitle = item.title;
            if(track != null) {
                owner.trackInfoArtist = track.artist;
                owner.trackInfoAlbum = track.album;
                owner.trackInfoYear = track.year;
            }
            else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshList();
            owner.showingTrackInfo = true;
            owner.updateSeekBar();
            owner.showDialog(DialogId.TRACK_INFO);
        }
    }

    /**
     * Posted when an asset cannot be opened; it shows the info dialog without running a lookup.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Audio153361 owner;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio153361 activity, AudioItem audio) {
            owner = activity;
            item = audio;
        }

        @Override
        public final void run() {
            owner.trackInfoScrollY = 0;
            owner.removeDialog(DialogId.GETTING_TRACK_INFO);
            owner.hideProgressIndicator();
            owner.updateSeekBar();
            owner.trackInfoTitle = item.title;       //Fall back to whatever information we already have for this item.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshList();
            owner.showingTrackInfo = true;
            owner.showDialog(DialogId.TRACK_INFO);
        }
    }

    /**
     * Posted when the progress dialog is prepared without an item to look up.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio153361 owner;
        TrackInfoErrorRunnable(Audio153361 activity) {
            owner = activity;
        }

        @Override
        public final void run() {
            owner.removeDialog(DialogId.GETTING_TRACK_INFO);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    // Set title and current time views
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the current-time label on first use and caches it; the blinker toggles this same
     * cached view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the total-time label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Needs the current-time view to be known; when it is, the label is forced visible so it
        // does not stay hidden mid-blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar and the current time back to zero after a stop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Finds the seek bar again on every call because onStop drops it. The bar is enabled only
     * while the service holds this playlist; the title is written only when no title view is
     * cached, which playTrackAt arranges by clearing it. A position or duration of -1 shows 0:00,
     * and the one-second updater starts only while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call; user drags seek the service only when
                // it holds this playlist, while the time label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the local cursor first, then starts the service on that index. Needs an item from the
     * adapter and a service reference; otherwise only the cursor moves. The play intent is reused
     * for bindService when not yet bound, so the connection callback refreshes the seek bar later;
     * when bound it is refreshed at once.
     */
    private void playTrackAt(int index) {
        PlaylistAdapter adapter;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("mana.telugu.best.item.songs.extra.TRACK_INDEX", index);
            startService(playIntent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the maximum age in
     * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        // Call the service to load the playlist
        Intent intent = new Intent("mana.telugu.best.item.songs.Audio153361.PlaylistManager.action.LOAD", null,
            this, Audio153361_PlaylistManager.class);
        intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistToFile() {
        Intent saveIntent =
            new Intent("mana.telugu.best.item.songs.Audio153361.PlaylistManager.action.SAVE", null, this,
                Audio153361_PlaylistManager.class);
        saveIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        // The playlist is placed in the manager before the SAVE intent is sent, so the manager has
        // it when the request is handled.
        Audio153361_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The first call creates the adapter with this activity as its three listeners; later calls
     * only swap the playlist. The list then scrolls to the row saved by savePlaylistState, 0 when
     * nothing was saved.
     */
    private void refreshList() {
        SharedPreferences prefs;

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio153361));
            } else {
                PlaylistAdapter adapter
                    = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the saved list position
            prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX_PREFKEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshOnResume && playlist != null && audioService != null) {
                boolean isCurrentPlaylist
                    = playlist.matches(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !isCurrentPlaylist): a stopped service
                // always gets the first track started, a paused one only when it is paused on
                // another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(0);
                }
                refreshOnResume = false;
            }
        }
    }

    /**
     * With the refresh item present, its action view becomes an indeterminate spinner; without it
     * the request is remembered in progressStarted for onCreateOptionsMenu.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any remembered request.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressStarted = false;
    }

    /**
     * Treats a missing telephony service as available; otherwise true for any phone type other
     * than PHONE_TYPE_NONE.
     */
    private boolean isCellularAvailable() {
        TelephonyManager telMgr
            = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null
            || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Seeds the manager with an empty playlist carrying the id, kind, modes and owner class, then
     * asks it to fill it from the resource arrays and save the result to PLAYLIST_FILENAME. The
     * spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent
            = new Intent("mana.telugu.best.item.songs.Audio153361.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio153361_PlaylistManager.class);

        Playlist.PlaylistBuilder builder
            = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio153361_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio153361_track_files);
        intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio153361_track_titles);
        intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio153361_track_descriptions);
        intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio153361_track_types);
        intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    /**
     * True whenever the service holds a playlist matching the local one, whether it is playing,
     * paused or stopped; false when either side is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean retVal = false;
        Playlist servicePlaylist;
        if (audioService != null && playlist != null) {
            servicePlaylist = audioService.getPlaylist();
            retVal = playlist.matches(servicePlaylist);
        }
        return retVal;
    }

    /**
     * Before Android 6.0 the access is granted at install, so the check always passes there.
     */
    private boolean canWriteSettings() {
        boolean retVal = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        } else {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Stores the pending action, then explains why access is needed. OK opens the write-settings
     * screen for this package and the answer comes back through onActivityResult with
     * REQUEST_WRITE_SETTINGS; Cancel or dismissing the dialog drops the pending action.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE :
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:mana.telugu.best.item.songs"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE :
                    default :
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener
            = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message =
            getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, clickListener, cancelListener);
    }

    private void requestStorageAndSet(final int requestCode, final int trackIndex) {
        // Without storage access, a previous denial shows an explanation dialog first, otherwise
        // the system request is made at once; either way the request code brings the answer back
        // to onRequestPermissionsResult. With access already granted, the sound is set right away
        // and the pending values are cleared.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // Permission lacking and first request was previously denied
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE :
                                    // pendingRequestCode was set to requestCode on entry, so the
                                    // answer maps back to the same action unless the pending
                                    // values were reset meanwhile.
                                    ActivityCompat.requestPermissions(Audio153361.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE :
                                default :
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                    message =
                        getString(R.string.file_save_permission_request);
                    showPermissionDialog(message, clickListener, cancelListener);
                } else {

                    // Permission lacking and first request is proceeding
                    ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
                }
            } else {

                // Permission already granted
                switch (requestCode) {
                    case REQUEST_RINGTONE:
                        setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case REQUEST_NOTIFICATION_SOUND:
                        setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case REQUEST_ALARM_SOUND:
                        setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                        break;
                    default:
                        break;
                }
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
    }

    private void setRingtone(int index, int ringtoneType) {
        // Requires mounted external storage, a playlist, and a valid index. Live streams are
        // rejected, and so is a ringtone when the device has no phone radio; otherwise the item,
        // its folder and the sound type go to SetRingtoneService, whose broadcasts reach
        // SetRingtoneReceiver.
        AudioItem selectedItem;
        String message;
        String ringtoneTypeName;
        Intent setRingtoneIntent;
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        ringtoneTypeName
                            = getRingtoneTypeName(ringtoneType);
                        message
                            = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(Audio153361.this,
                            message,
                            Toast.LENGTH_LONG).show();
                    } else if (!isCellularAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        setRingtoneIntent
                            = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("mana.telugu.best.item.songs.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setRingtoneIntent.putExtra("mana.telugu.best.item.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("mana.telugu.best.item.songs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String retVal = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                retVal = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                retVal = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                retVal = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return retVal;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // Dialog ids
    private static final class DialogId {
        static final int TRACK_INFO = 2;
        static final int GETTING_TRACK_INFO = 3;

        private DialogId() {
            // Prevent instantiation
        }
    }

    // Context menu group ids
    private static final class GroupId {
        static final int SET_RINGTONE = 1;
        static final int SET_NOTIFICATION_SOUND = 2;
        static final int SET_ALARM_SOUND = 3;
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;
        static final int DOWNLOAD_AND_PLAY = 11;
        static final int DOWNLOAD = 12;
        static final int CANCEL_DOWNLOAD = 13;
        static final int PLAY_TRACK = 14;
        static final int RESUME_TRACK = 15;
        static final int PAUSE_TRACK = 16;
        static final int STOP_TRACK = 17;
        static final int RESET_POSITION = 18;
        static final int DELETE_CACHED_TRACK = 19;

        private GroupId() {
            // Prevent instantiation
        }
    }

    /**
     * The first three values serve both as runtime permission request codes and as
     * pendingRequestCode values; 50 identifies the write-settings screen in onActivityResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /// Status keys ///
    private static final String ShowingTrackInfo
        = "ShowingTrackInfo";
    /**
     * Bundle key under which lastFailedUrl is saved.
     */
    private static final String LastFailedUrl
        = "LastBad7Html";
    private static final String TrackInfoTitle
        = "TrackInfoTitle";
    private static final String TrackInfoAlbum
        = "TrackInfoAlbum";
    private static final String TrackInfoArtist
        = "TrackInfoArtist";
    private static final String TrackInfoYear
        = "TrackInfoYear";
    private static final String TrackInfoShoutcast
        = "TrackInfoShoutcast";
    private static final String TrackInfoDescription
        = "TrackInfoDescription";
    private static final String TrackInfoScrollY
        = "TrackInfoScrollY";
    private static final String GettingTrackInfo
        = "GettingTrackInfo";
    private static final String StartProgressWhenActionReady
        = "StartProgressWhenActionReady";
    private static final String NeedRefreshAction
        = "NeedRefreshAction";
    private static final String PlaylistIsExpandable
        = "PlaylistIsExpandable";

    /// Status text saved on rotate ///
    private static final String StatusText
        = "StatusText";

    /// Shared prefs for remembering the list scroll position
    private static final String LIST_INDEX_PREFKEY = "listIndex";
    private static final String PLAYER_STATE_PREFKEY = "playerState";
    private static final String CURRENT_TRACK_PREFKEY = "currentTrack";

    /// Shared prefs for remembering the shuffle and repeat state ///
    private static final String SHARED_PREFS_NAME
        = "mana.telugu.best.item.songs.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /// Playlist files ///
    private static final String PLAYLIST_ID
        = "Audio153361/playlist_620618_601399_153361";
    /**
     * File the manager service loads from and saves to for this screen's playlist.
     */
    private static final String PLAYLIST_FILENAME
        = "Audio153361_playlist.json";

    private static final String ANALYTICS_TYPE = "Audio";
}
