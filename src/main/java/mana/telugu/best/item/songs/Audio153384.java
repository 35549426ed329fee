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
 * The activity passes itself to PlaylistAdapter as the context, the selection listener and the
 * context-menu listener, so row taps arrive in onTrackSelected and long-press menus are built in
 * onCreateTrackContextMenu. Shuffle and repeat choices live in a shared preferences file rather
 * than in the activity, so they outlive this screen and are read back each time a playlist is
 * built or a menu is shown.
 */
public class Audio153384 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean firstRun = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The trackInfo fields hold the text that onPrepareDialog writes into the track-info dialog
     * (id 2). They are written by showTrackInfo, InfoReadyListener and ShowTrackInfoRunnable,
     * saved in onSaveInstanceState and read back in onCreate, so an open dialog keeps its content
     * when the activity is recreated. An empty or null value makes onPrepareDialog hide that whole
     * section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from the moment a fetch result is ready until the dialog's OK button or cancel clears
     * it. onPrepareDialog only fills dialog 2 while it is true, and onCreate uses it to shorten
     * the playlist age limit to zero.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored. The receivers compare it with the no_track string to decide whether a
     * stopped player should blank the title.
     */
    private String statusText;

    /**
     * Written from TrackInfoCallback.onError, whose calling thread is not fixed here, and read by
     * isNewUrl on the UI thread, hence volatile. It is also saved and restored with the instance
     * state, so a stream that failed to parse is not queried again after rotation.
     */
    volatile String lastFailedUrl;
    /**
     * -1 means not looked up yet; onCreate fills it from ChannelIdProvider, and the share actions
     * use its name when there is no track text to send.
     */
    int defaultSourceId = -1;
    /**
     * Set when a refresh spinner is asked for before the options menu exists; onCreateOptionsMenu
     * sees it and starts the spinner once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh action; it follows
     * playlistExpandable when the activity is first created.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist resources describe a list that the manager service must expand;
     * onRestart and onStop only talk to the manager when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and then clears
     * it. onCreate resets it to false on every creation.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * pendingRequestCode and pendingItemIndex together remember which sound type (1, 2 or 3) and
     * which track a ringtone request is for while a dialog, the system settings screen or the
     * permission prompt is in front. -1 in either means no request is under way.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy. It stays set after
     * onServiceDisconnected, so code that needs a live connection checks serviceBound as well.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService cacheService;
    /**
     * A single Toast is reused so quick repeated taps on shuffle or repeat replace the message
     * instead of queueing several.
     */
    private Toast toast = null;
    /**
     * accentColor tints active controls and inactiveColor tints shuffle and repeat when they are
     * off. applyThemeColors overwrites both when an accent or a toolbar theme is available;
     * otherwise these initial values stay.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarSwatchColor;
    /**
     * Feature switches for the per-track context menu: ringtone, notification and alarm start off
     * and sharing starts on. onCreateTrackContextMenu only adds an entry when its switch is on,
     * and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionVisible = true;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop,
     * while bindRequested is true from the bindService call until onStop. onStart checks both so a
     * bind that has not yet connected is not requested a second time.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its looper is the UI thread. Track-info results and error
     * runnables are posted through it so dialog and view work happens on that thread.
     */
    private final Handler handler = new Handler();
    private CacheUpdateTask cacheTask;
    /**
     * Rotation recorded in onCreate from the default display; -1 until then.
     */
    private int lastRotation = -1;
    private View trackInfoView;
    private ServiceTask pendingLoader;
    /**
     * Bound in onStart and in playTrack. On connection it stores the service, refreshes the seek
     * bar, and reconciles playlists: if the service already holds a matching non-empty list, the
     * activity adopts the service's instance; if the service has none, it receives the activity's
     * list. A non-matching list in the service is left alone, since it belongs to playback started
     * elsewhere.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio153384.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio153384.this.serviceBound = true;

            // Runs before the playlist reconciliation below, so the seek bar reflects whatever the
            // service held at connection time.
            Audio153384.this.updateSeekBarState();

            // A paused track from this list starts the blinking time display at once, rather than
            // waiting for the next state broadcast.
            if (Audio153384.this.isPlayingCurrentPlaylist() && Audio153384.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio153384.this.blinker != null) {
                Audio153384.this.blinker.start();
            }

            if (Audio153384.this.playlist != null && Audio153384.this.audioService != null) {
                Playlist servicePlaylist = Audio153384.this.audioService.getPlaylist();

                // Example: the service is already playing this list after the screen was closed
                // and reopened; adopting its instance keeps the current index and shuffle order
                // that playback is actually using.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio153384.this.playlist.matches(servicePlaylist)) {
                        Audio153384.this.playlist = servicePlaylist;
                        Audio153384.this.audioService.startPosition = 0;
                        Audio153384.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio153384.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter must be pointed at the adopted instance as well,
                            // otherwise the rows would show the activity's stale list.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Handing over the list does not start playback; startPosition 0 and
                    // auto-resume off keep the service from jumping back into an old position.
                    Audio153384.this.audioService.setPlaylist(Audio153384.this.playlist);
                    Audio153384.this.audioService.startPosition = 0;
                    Audio153384.this.audioService.setAutoResume(false);
                }

                if (Audio153384.this.autoPlayPending) {
                    Audio153384.this.playTrack(0);
                    Audio153384.this.autoPlayPending = false;
                }
            }

            // The indicators are read from the stored preferences, not from the service, so they
            // show the user's last choice even when another list is playing.
            Audio153384.this.updateShuffleIndicator(Audio153384.this.loadShuffleMode());
            Audio153384.this.updateRepeatIndicator(Audio153384.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference, and playTrack
            // rebinds when it finds serviceBound false.
            Audio153384.this.serviceBound = false;
        }
    };
    /**
     * When the cache service connects, the activity keeps its reference and switches it to this
     * screen's own cache file, so cached-download state is kept per playlist screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio153384.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio153384.this.cacheBound = true;

            Audio153384.this.cacheService.switchCache("Audio153384_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio153384.this.cacheBound = false;
            // pendingLoader is dropped with the connection so no load waits on a cache service
            // that is gone.
            Audio153384.this.pendingLoader = null;
        }
    };
    /**
     * BlinkTimer repeatedly runs this runnable while a track of this list is paused; receivers
     * stop it on Preparing, Playing and Stopped and set the time view back to visible so it never
     * stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the visibility. INVISIBLE is used rather than GONE so the time
            // text keeps its space and neighbouring controls don't shift while it blinks.
            if (Audio153384.this.currentTimeView != null) {
                if (Audio153384.this.blinkVisible) {
                    Audio153384.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio153384.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio153384.this.blinkVisible = !Audio153384.this.blinkVisible;
            }
        }
    });
    /**
     * The track whose info is being fetched, set before showDialog(3) because onPrepareDialog
     * reads it to start the fetch. It is saved as a Parcelable in onSaveInstanceState and is
     * cleared by every path that ends or cancels the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; cancelled from the progress dialog's cancel listener and from
     * onDestroy, and cleared by whichever result path finishes first.
     */
    TrackAsyncTask trackInfoTask;
    /**
     * Self-repeating seek-bar updater: each run reads the service position, updates the bar and
     * the time text, and posts itself again 1000 ms later only while the service reports playing.
     * Pausing or stopping therefore ends the loop, and updateSeekBarState restarts it when
     * playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio153384.this.audioService != null) {
                if (Audio153384.this.seekBar != null) {
                    int progress = Audio153384.this.audioService.getCurrentPosition();

                    // -1 means the service has no position to report; the time text then shows
                    // 0:00.
                    if (progress != -1) {
                        Audio153384.this.seekBar.setProgress(progress);
                        Audio153384.this.setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        Audio153384.this.seekBar.setProgress(progress);
                        Audio153384.this.setCurrentTimeText("0:00");
                    }

                    if (Audio153384.this.audioService.isPlaying()) {
                        Audio153384.this.seekBar.postDelayed(Audio153384.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item: the title, then any of album, artist and year in
     * parentheses separated by commas, then the web uri when the item has one. Example: title
     * "Song", album "Hits", year "1999", no artist, gives "Song (Hits, 1999)". Without a title the
     * uri alone is used, and without either the empty string. The result is always wrapped in the
     * listening_to string resource.
     */
    private String getListeningText(AudioItem item) {
        String title;

        if (item != null) {
            title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbumTitle = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The opening parenthesis is only added when at least one of the three parts
                // exists, so a bare title stays "Song" without an empty "()".
                if (hasAlbumTitle || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbumTitle) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // Only items with a web uri get the address appended, after a space, for example
                // "Song (Hits) " followed by the uri.
                if (item.hasWebUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }
            } else {
                // With no title, the uri becomes the whole text, so the shared message still names
                // the track.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }

        return this.getString(R.string.listening_to, new Object[]{title});
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound. Request codes 1, 2 and 3 map
     * to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The same mapping is
     * repeated in onRequestPermissionsResult and the two must stay in step. The code and index are
     * stored first so the permission callback, which gets only the code back, can find the item.
     */
    private void requestWriteStorageAndSet(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // With the permission already held, the sound is set at once and the pending pair is
        // cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown after the user has already turned the permission down once;
            // the system prompt then only opens from the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive path keeps the pending pair, because
                        // onRequestPermissionsResult still needs it. Every other way out clears it.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio153384.this.pendingRequestCode = -1;
                                Audio153384.this.pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio153384.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio153384.this.pendingRequestCode);
                                break;
                            default:
                                Audio153384.this.pendingRequestCode = -1;
                                Audio153384.this.pendingItemIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio153384.this.pendingRequestCode = -1;
                        Audio153384.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // The answer comes back in onRequestPermissionsResult with requestCode, which is
                // why the pair was stored above.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
            }

            // Cleared after the direct path as well, so a later settings-screen return in
            // onActivityResult does not repeat the request.
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing an age limit in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver; not-loaded leads to expandPlaylist. onCreate passes 0 when a
     * track-info dialog is involved and one day otherwise.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("mana.telugu.best.item.songs.Audio153384.PlaylistManager.action.LOAD", null, this, Audio153384_PlaylistManager.class);
        intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", "Audio153384_playlist.json");
        intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers the back key and touches outside the dialog, so callers can clear
     * their pending state on every way out.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Every stream-info fetch ends here, successful or not. The task and pending item are cleared
     * before the post, so onSaveInstanceState no longer records a finished fetch. The dialog work
     * is posted to the handler created with the activity, so it runs on that thread whichever
     * thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
                    Audio153384.this.removeDialog(3);
                    // TrackInfo.empty() is compared by reference, so only that exact object and
                    // null take the plain-title branch.
                    if (info != null && info != TrackInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            // Example: item title "Radio One" and stream title "Song A" give
                            // "Radio One", two line separators, then "Song A".
                            Audio153384.this.trackInfoTitle = item.title + separator + separator + info.getStreamTitle();
                        } else {
                            Audio153384.this.trackInfoTitle = item.title;
                        }

                        // trackInfoShoutcast gets five lines: online or offline from a nonzero
                        // serverStatus, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each from its own formatted string resource.
                        Audio153384.this.trackInfoShoutcast = (info.serverStatus != 0 ? Audio153384.this.getString(R.string.metadata_status_online) : Audio153384.this.getString(R.string.metadata_status_offline)) + separator + Audio153384.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + separator + Audio153384.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + separator + Audio153384.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + separator + Audio153384.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        Audio153384.this.trackInfoTitle = item.title;
                        Audio153384.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those rows for every live stream.
                    Audio153384.this.trackInfoArtist = "";
                    Audio153384.this.trackInfoAlbum = "";
                    Audio153384.this.trackInfoYear = "";
                    Audio153384.this.trackInfoDescription = item.description;
                    Audio153384.this.trackInfoScrollY = 0;
                    Audio153384.this.showingTrackInfo = true;
                    Audio153384.this.showDialog(2);
                }
            });
        }

    }

    /**
     * SEQUENTIAL and any other value restore the plain shuffle drawable with the inactive tint.
     * SHUFFLE only changes the tint to the accent colour and keeps whichever drawable the button
     * already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, then stores it.
     * The service's list is reshuffled only when there is no activity list or hasSameShuffle is false.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // The activity's list is reshuffled every time SHUFFLE is applied, even if it was
            // already in shuffle mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // hasSameShuffle is checked against the activity's list; when it returns true the
                // service list is left in its order, so a list already shuffled above is not
                // shuffled a second time.
                boolean shuffle = false;
                if (this.playlist != null) {
                    shuffle = !servicePlaylist.hasSameShuffle(this.playlist);
                } else {
                    shuffle = true;
                }

                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        // Shuffle and repeat share this preferences file, which loadShuffleMode and loadRepeatMode
        // read back. The enum name is stored, so renaming a constant makes old stored values fail
        // valueOf. commit writes synchronously, so the next read sees the new value.
        SharedPreferences sharedPreferences = this.getSharedPreferences("mana.telugu.best.item.songs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu paths pass null and get no toast; the indicator buttons pass the on or off message.
        if (statusText != null && statusText.length() > 0) {
            this.showToast(statusText);
        }

    }

    /**
     * OFF and any other value show the repeat drawable with the inactive tint; ONE_TRACK shows the
     * repeat-one drawable and ALL_TRACKS the repeat drawable, both with the accent tint, which is
     * applied last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Unlike shuffle, repeat is set on the service directly rather than through its playlist, and
     * on the activity's list separately; then the indicator, the stored preference and the
     * optional toast follow in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("mana.telugu.best.item.songs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            this.showToast(statusText);
        }

    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when
     * playback is on and the service is playing this activity's playlist. A different playlist
     * playing in the service leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingCurrent = isPlaying && this.isPlayingCurrentPlaylist();
        // Looked up lazily and kept; onStop does not clear it, so the same button reference is
        // reused across restarts.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playingCurrent) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playingCurrent) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Returns false for a null url and for the url held in lastFailedUrl. onPrepareDialog uses it to
     * skip stream fetches for that url.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * False whenever the cache service is not bound or the url is null or empty; otherwise it
     * checks that the path the cache service gives for the url exists on disk.
     */
    private boolean hasCachedFile(String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    /**
     * Used on devices where canWriteSettings is false. It stores the pair, asks the user, and on
     * OK opens the system write-settings screen for this package with request code 50.
     * onActivityResult picks up code 50, checks again and continues to the storage step, so both
     * permissions are held before a sound is set.
     */
    private void requestWriteSettingsAndSet(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio153384.this.pendingRequestCode = -1;
                        Audio153384.this.pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:mana.telugu.best.item.songs"));
                        Audio153384.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio153384.this.pendingRequestCode = -1;
                        Audio153384.this.pendingItemIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio153384.this.pendingRequestCode = -1;
                Audio153384.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Empty or null text shows nothing; otherwise the shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String statusText) {
        if (statusText != null && statusText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(statusText);
                this.toast.show();
            }
        }

    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.syncState() runs before the service list is compared.
                Playlist.syncState();
                // If the service list is the same as the activity's current list, the new list
                // simply replaces it and only the player state is copied.
                if (!servicePlaylist.isSameAs(this.playlist)) {
                    // When the service is playing some unrelated list, the method returns without
                    // handing over anything, so playback of that list is not disturbed.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept only if the item there is still the one playing.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by uri. Example: the service plays index 3, but the reloaded list
                    // has that track at index 5, so 5 becomes the new current index.
                    int validNewPlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (-1 == validNewPlaylistIndex || !AudioItem.areSame(servicePlaylist.getItem(validNewPlaylistIndex), this.audioService.getCurrentItem())) {
                        AudioItem itemToFind = this.audioService.getCurrentItem();
                        if (itemToFind != null) {
                            validNewPlaylistIndex = newPlaylist.indexOf(itemToFind);
                            if (-1 == validNewPlaylistIndex) {
                                validNewPlaylistIndex = newPlaylist.indexOfUri(itemToFind.uri);
                            }
                        } else {
                            validNewPlaylistIndex = -1;
                        }
                    }

                    // An index not found stays -1 and fails isValidIndex, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(validNewPlaylistIndex)) {
                        newPlaylist.setCurrentIndex(validNewPlaylistIndex);
                    }
                }

                // Copying the player state lets the adapter draw the playing or paused row
                // correctly on the new list.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * An accent of -1 means none was given, so the accent is taken from the foreground colour of
     * the toolbar theme when one is set. The inactive colour is derived from the toolbar theme and
     * the accent, and falls back to the accent itself. Both are then applied to the transport
     * buttons, time texts, title and indicators. Called from onCreate with -1 and from
     * onToolbarSwatchReady.
     */
    private void applyThemeColors(int accent) {
        if (-1 == accent) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemeColor(this, toolbarTheme));
            }
        } else {
            this.accentColor = accent;
        }

        this.inactiveColor = this.accentColor;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemeColor(this, toolbarTheme), this.accentColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }

        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }

    }

    /**
     * ringtoneType must be one of the three RingtoneManager types used here, because getTypeName
     * throws for any other value on the error paths. The checks run in order: external storage
     * mounted, playlist present, index valid, item not a live stream, and telephony present when
     * setting a ringtone. The write itself is left to SetRingtoneService.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                }

                if (audioItem != null) {
                    // Live streams are refused with a toast naming the sound type, since there is
                    // no finite file to hand to SetRingtoneService.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's folder and the type.
                        // RINGTONE_SET and ERROR broadcasts from it are registered for in onStart.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("mana.telugu.best.item.songs.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("mana.telugu.best.item.songs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("mana.telugu.best.item.songs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looked up lazily; onStop does not reset this reference.
     */
    private void setTotalTimeText(String timeText) {
        if (null == this.totalTimeView) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    /**
     * Moves the activity list's cursor first, then, only when the adapter has an item at that
     * index and the service reference exists, hands the list to the service and sends the play
     * action with TRACK_INDEX. Clearing trackTitleView makes the next updateSeekBarState look the
     * view up again and write the service's now-playing text into it.
     */
    private void playTrack(int itemIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(itemIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("mana.telugu.best.item.songs.extra.TRACK_INDEX", itemIndex);
            this.startService(playIntent);
            this.trackTitleView = null;
            // This branch is reached after a disconnect, when the old service reference is still
            // set but the connection is gone.
            if (!this.serviceBound) {
                this.bindRequested = true;
                // Binding with the play intent reconnects the activity; onServiceConnected then
                // refreshes the seek bar instead of the call below.
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBarState();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (null == this.currentTimeView) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    /**
     * Turns a RingtoneManager type into its display name for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String ringtoneName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneName;
    }

    /**
     * Builds an empty playlist shell with this screen's id, automatic kind, the stored shuffle and
     * repeat modes and this class as owner, and gives it to the manager as its current playlist
     * before starting the EXPAND action. The intent names the resource arrays for files, titles,
     * descriptions and track types and asks for a save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Context context = this.getApplicationContext();
        Intent playlistIntent = new Intent("mana.telugu.best.item.songs.Audio153384.PlaylistManager.action.EXPAND", null, context, Audio153384_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // The same id is used for the resource-built list in onCreate.
        playlistBuilder.id = "Audio153384/playlist_620618_601399_153384";
        playlistBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
        playlistBuilder.shuffleMode = this.loadShuffleMode();
        playlistBuilder.repeatMode = this.loadRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio153384_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        playlistIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILES_RES_ID", R.array.APKTOOL_DUMMY_f);
        playlistIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.APKTOOL_DUMMY_10);
        playlistIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.APKTOOL_DUMMY_e);
        playlistIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.APKTOOL_DUMMY_11);
        playlistIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", "Audio153384_playlist.json");
        playlistIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(playlistIntent);
        this.showRefreshSpinner();
    }

    /**
     * statusText is stored even when the view cannot be found, so the text still survives a
     * recreation through onSaveInstanceState.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }

    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * first row stored under "listIndex" by savePlaylistState. When an autoplay is pending it
     * starts track 0 if the service is stopped, or if it is paused on a different list; a service
     * that is playing is never interrupted. The pending flag is cleared in every case.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio153384);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int firstVisibleItem = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(firstVisibleItem);
                }
            }

            if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
                boolean matchesService = this.playlist.matches(this.audioService.getPlaylist());

                boolean startPlaying = false;
                if (this.audioService.isStopped()) {
                    startPlaying = true;
                } else if (this.audioService.isPaused()) {
                    startPlaying = !matchesService;
                }

                if (startPlaying) {
                    this.playTrack(0);
                }

                this.autoPlayPending = false;
            }
        }

    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("mana.telugu.best.item.songs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The stored name is read with OFF as its default; valueOf throws
            // IllegalArgumentException for a stored name that is not a RepeatMode constant. The
            // playlist, service and OFF fallbacks below only apply when no preferences object is
            // returned.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("mana.telugu.best.item.songs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Same rule as loadRepeatMode: SEQUENTIAL is the default for a missing key, and the
            // playlist and service fallbacks apply only when no preferences object is returned.
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and the layout manager
     * returns -1, plus the player state and current index when there is a playlist. These go to
     * the activity's own preferences, separate from the shared mode file. Called from onPause and
     * before a refresh.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == firstVisibleItem) {
                firstVisibleItem = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * False when either side is missing; otherwise it is whatever Playlist.matches reports for the
     * activity's list against the service's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no runtime write-settings permission, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Without a TelephonyManager, the device is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * If the refresh item is not yet known, the request is deferred through startProgressWhenReady
     * and replayed by onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Clears the deferred flag too, so a spinner requested before the menu existed does not appear
     * later.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.startProgressWhenReady = false;
    }

    private void updateSeekBarState() {
        // Looked up on every call because onStop nulls the field.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is only usable when the service is playing this screen's list; otherwise it
            // is disabled and the play and pause buttons are left as they were.
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // A null trackTitleView means the title has not been written since playTrack
                    // or onStop cleared it, so the now-playing text is applied once here.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int progress = this.audioService.getCurrentPosition();
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int maxDuration = this.audioService.getDuration();
                    if (maxDuration != -1) {
                        this.setTotalTimeText(TimeFormat.format(maxDuration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // Starts the progressUpdater loop; it keeps itself going only while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only when this list is playing,
                        // but the time text follows the thumb in every case.
                        if (fromUser && Audio153384.this.audioService != null) {
                            if (Audio153384.this.isPlayingCurrentPlaylist()) {
                                Audio153384.this.audioService.seekTo(progress);
                            }

                            Audio153384.this.setCurrentTimeText(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Called only on the enabled path, after the listener is in place.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot, not through
     * the intent, so it must be set before startService. The SAVED broadcast that follows is
     * received but not acted on.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("mana.telugu.best.item.songs.Audio153384.PlaylistManager.action.SAVE", null, this, Audio153384_PlaylistManager.class);
        playlistIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", "Audio153384_playlist.json");
        Audio153384_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(playlistIntent);
    }

    @Override
    public final void onTrackSelected(int itemIndex) {
        // Negative indexes from the adapter are ignored.
        if (itemIndex >= 0) {
            this.playTrack(itemIndex);
        }

    }

    /**
     * The group id of each entry encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share,
     * 6 info) and the item id carries the track index, which onContextItemSelected reads back. The
     * info entry is only offered when the row has an item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = this.playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens are listed in a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen opened by requestWriteSettingsAndSet.
     * The result code is not used; canWriteSettings is checked again. If writing is now allowed
     * and a request is pending, it moves on to the storage-permission step; otherwise the pending
     * pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (50 == requestCode) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.requestWriteStorageAndSet(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play always hands the activity's list to the service first, so pressing play
            // switches playback to this list. The index is the list's current one, or 0 without a
            // list, and the player type extra is 0.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("mana.telugu.best.item.songs.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("mana.telugu.best.item.songs.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only when it is playing this list; otherwise
                // just the activity's cursor moves and the rows are redrawn, with no playback
                // started.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode nextShuffleMode;
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    nextShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    this.setPlaylistMode(nextShuffleMode, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    nextShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.setPlaylistMode(nextShuffleMode, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
                // toast.
                Playlist.RepeatMode nextRepeatMode = this.loadRepeatMode();
                switch (nextRepeatMode) {
                    case OFF:
                        nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(nextRepeatMode, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(nextRepeatMode, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        nextRepeatMode = Playlist.RepeatMode.OFF;
                        this.setRepeatMode(nextRepeatMode, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The item id is the track index set in onCreateTrackContextMenu; -1 skips all handling
        // and falls through to the base class.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            Playlist playlist;
            AudioItem audioItem;
            Intent intent;
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need write-settings access, then storage permission, and
                // both paths end in setRingtoneFromItem with the matching type.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestWriteStorageAndSet(1, itemIndex);
                        } else {
                            this.requestWriteSettingsAndSet(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestWriteStorageAndSet(2, itemIndex);
                        } else {
                            this.requestWriteSettingsAndSet(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestWriteStorageAndSet(3, itemIndex);
                        } else {
                            this.requestWriteSettingsAndSet(3, itemIndex);
                        }
                    }
                    break;
                // Share sends the item's listening text as plain text; a missing playlist or item
                // gives a toast and no intent.
                case 4:
                    if (this.shareEnabled) {
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(itemIndex);
                            if (selectedItem != null) {
                                String shareText = this.getListeningText(selectedItem);
                                // If the listening text comes back empty, the default source name
                                // fills the listening_to template instead.
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[]{ChannelIdProvider.getName(this, this.defaultSourceId)});
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        playlist = this.playlist;
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingTrackItem must be set before showDialog(3), because
                            // onPrepareDialog for that id reads it to pick the fetch.
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a non-live, downloadable item, with and without
                // autoplay. A bound cache service is called directly; otherwise a DOWNLOAD intent
                // starts the cache service with the same uri and autoplay flag.
                case 11:
                    if (this.playlist != null) {
                        playlist = this.playlist;
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("mana.telugu.best.item.songs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("mana.telugu.best.item.songs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("mana.telugu.best.item.songs.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        playlist = this.playlist;
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("mana.telugu.best.item.songs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("mana.telugu.best.item.songs.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("mana.telugu.best.item.songs.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancel only works through a bound cache service; without one nothing happens,
                // but the item is still reported as handled.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        playlist = this.playlist;
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(itemIndex);
                    break;
                case 15:
                    this.playTrack(itemIndex);
                    break;
                // Pause and stop act only when the service is playing this list and the chosen row
                // is its current track; other rows are ignored.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
                        boolean doPause = false;
                        if (this.playlist.isCurrentIndex(itemIndex)) {
                            doPause = true;
                        }

                        if (doPause) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
                        boolean doStop = false;
                        if (this.playlist.isCurrentIndex(itemIndex)) {
                            doStop = true;
                        }

                        if (doStop) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                // Resets a track's saved position to 0. For the current track of this list the
                // player also seeks to 0; in every case with a bound cache service, the stored
                // progress for the uri is set to 0. The rows are redrawn only when one of these
                // happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentTrack = false;
                        if (this.playlist.matches(this.audioService.getPlaylist())) {
                            if (this.playlist.isCurrentIndex(itemIndex)) {
                                isCurrentTrack = true;
                            }

                            if (isCurrentTrack) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getUri(itemIndex), 0);
                                }

                                result = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemIndex), 0);
                                result = true;
                            }
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemIndex), 0);
                            result = true;
                        }

                        if (result) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        playlist = this.playlist;
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("mana.telugu.best.item.songs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("mana.telugu.best.item.songs.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups return the base class result directly, skipping the result flag
                // below.
                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group reports true here, even when its action was skipped by a check
            // above.
            result = true;
        }

        return result || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar title comes from a string resource.
        this.setToolbarTitle(R.string.APKTOOL_DUMMY_f4);
        // Music controls are inflated into their stub, and the stub is hidden if inflation returns
        // nothing.
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id it declares for its root.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Rows never change the list's own size, so fixed size avoids relayout of the RecyclerView
        // on adapter updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultSourceId == -1) {
            this.defaultSourceId = ChannelIdProvider.getDefaultId(this);
        }

        boolean trackInfoOpen = false;
        // Restores dialog, status and menu state. trackInfoOpen is true when a fetch was in
        // progress or the dialog was up, and later sets the playlist age limit to zero.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoOpen = this.pendingTrackItem != null || this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any autoplay request from an earlier instance is dropped on each creation.
        this.autoPlayPending = false;
        // With the manager idle, an expandable list is requested through LOAD and arrives by
        // broadcast, while a plain list is built here from the four resource arrays with the
        // stored modes and shown at once.
        if (!Audio153384_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.APKTOOL_DUMMY_11, R.array.APKTOOL_DUMMY_f);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; a dialog that is or was showing sets the limit to 0.
                long maxAgeMilliseconds = !this.showingTrackInfo && !trackInfoOpen ? 86400000L : 0L;
                this.startPlaylistLoad(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio153384/playlist_620618_601399_153384";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.APKTOOL_DUMMY_f, R.array.APKTOOL_DUMMY_10, R.array.APKTOOL_DUMMY_e, R.array.APKTOOL_DUMMY_11);
                resourceBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                resourceBuilder.shuffleMode = this.loadShuffleMode();
                resourceBuilder.repeatMode = this.loadRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // When the manager is already busy, its result will arrive by broadcast. The flags are
            // only recomputed on a fresh start, since a restored bundle already holds them, and
            // the spinner is shown only for an expansion.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.APKTOOL_DUMMY_11, R.array.APKTOOL_DUMMY_f);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio153384_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }

        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // Ads are placed into the contentAdLayout container.
        AdManager.setupAds(this, adLayout);
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme; onToolbarSwatchReady
        // may later apply a real accent.
        this.applyThemeColors(-1);
    }

    /**
     * Id 2 is the track-info dialog, built around a view kept in trackInfoView so onPrepareDialog
     * and onSaveInstanceState can reach its children; OK and cancel both clear showingTrackInfo.
     * Id 3 is an indeterminate progress dialog shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio153384.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio153384.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs interrupts it, forgets the item and
                        // removes the dialog so the next request builds a new one.
                        if (Audio153384.this.trackInfoTask != null) {
                            Audio153384.this.trackInfoTask.cancel(true);
                            Audio153384.this.trackInfoTask = null;
                            Audio153384.this.pendingTrackItem = null;
                            Audio153384.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When the share option is visible it is forced into the toolbar with the share icon;
        // otherwise it is removed.
        if (this.shareOptionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is only kept while the refresh action is wanted; any spinner deferred by
        // showRefreshSpinner is started here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fetch is cancelled after super.onDestroy so no result handler runs against the
        // finished activity; the service reference and the blinker are released too.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        this.blinker.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Share text comes from the service's now-playing text when a track is loaded, unless
            // that text is the no_track string, followed by the item's web uri. Without a loaded
            // track, the playlist's current item is described with getListeningText. Empty text
            // falls back to the default source name.
            case R.id.share:
                String listening = "";
                String nowPlayingText;
                AudioItem currentItem;
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        listening = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }

                    currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (listening.length() > 0) {
                            listening = listening + " ";
                        }

                        listening = listening + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    currentItem = this.playlist.getCurrentItem();
                    listening = this.getListeningText(currentItem);
                }

                String message = "";
                if (0 == listening.length()) {
                    message = this.getString(R.string.listening_to, new Object[]{ChannelIdProvider.getName(this, this.defaultSourceId)});
                } else {
                    message = listening;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list reopens at
                // the same row.
                this.savePlaylistState();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the first visible row for the next refreshPlaylistView, even if the
        // process is killed later.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For id 2 the stored fields are copied in and every section whose text is empty or null
        // is hidden; nothing is done unless showingTrackInfo is set and the dialog view exists.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // Title
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleTextView.setText(this.trackInfoTitle);
                    } else {
                        // A missing title still shows a line, using the track_has_no_title string.
                        titleTextView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown or removed together,
                // depending on whether its text is empty.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // text; a direct scrollTo before layout would have no content height
                            // to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio153384.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For id 3 the fetch is chosen by item kind: live streams go to TrackInfoTask, asset
            // files to AssetInfoTask, and any other uri to RemoteInfoTask. With no item, an error
            // toast is posted instead.
            final AudioItem trackToGetInfo = this.pendingTrackItem;
            if (trackToGetInfo != null) {
                // Live streams are queried with TrackInfoTask, except the uri recorded in
                // lastFailedUrl, which goes straight to an empty result.
                if (trackToGetInfo.type.isLiveStream()) {
                    if (this.isNewUrl(trackToGetInfo.uri)) {
                        this.pendingTrackItem = trackToGetInfo;
                        TrackInfoTask streamInfoTask = new TrackInfoTask(new TrackInfoCallback(this, trackToGetInfo));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackToGetInfo.uri});
                    } else {
                        this.showTrackInfo(trackToGetInfo, TrackInfo.empty());
                    }
                } else {
                    // Non-stream results arrive in InfoReadyListener, which fills the fields and
                    // shows dialog 2.
                    this.pendingTrackItem = trackToGetInfo;
                    InfoListener listener = new InfoReadyListener(this, trackToGetInfo);
                    if (trackToGetInfo.isAsset()) {
                        AssetInfoTask localInfoTask = new AssetInfoTask(listener);
                        this.trackInfoTask = localInfoTask;

                        try {
                            String uriString = trackToGetInfo.uri;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
                            // leaves the uri as it is.
                            String dataSource = this.playlist != null ? this.playlist.folder : null;
                            if (dataSource != null && !"".equals(dataSource)) {
                                dataSource = dataSource + "/" + uriString;
                            } else {
                                dataSource = uriString;
                            }

                            // An IOException here, for example a missing asset, skips the fetch
                            // and posts ShowTrackInfoRunnable, which shows the dialog with only
                            // title and description.
                            AssetFileDescriptor afd = this.getAssets().openFd(dataSource);
                            localInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            this.handler.post(new ShowTrackInfoRunnable(this, trackToGetInfo));
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{trackToGetInfo.uri});
                    }
                }
            } else if (this.handler != null) {
                // Dialog 3 shown without a pending item, as after a restore with nothing saved, is
                // removed with an error toast.
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }

    }

    /**
     * Each time the menu opens, the submenu entry matching the stored shuffle and repeat modes is
     * checked, so it stays in step with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode = null;
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleModeSubMenu;
        MenuItem optionMenuItem;
        if (shuffleModeMenuItem != null) {
            shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                shuffleMode = this.loadShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        optionMenuItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        optionMenuItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_on);
                }

                if (optionMenuItem != null) {
                    optionMenuItem.setChecked(true);
                }
            }
        }

        Playlist.RepeatMode repeatMode = null;
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatModeSubMenu;
        int optionMenuItemId;
        if (repeatModeMenuItem != null) {
            repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                repeatMode = this.loadRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        optionMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        optionMenuItemId = R.id.repeat_mode_off;
                }

                optionMenuItem = repeatModeSubMenu.findItem(optionMenuItemId);
                if (optionMenuItem != null) {
                    optionMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 map to the ringtone, notification and alarm types, as in
     * requestWriteStorageAndSet. An empty grantResults, which is what an interrupted request
     * delivers, counts as a denial. The pending pair is cleared afterwards in every case, including
     * unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Unknown codes are passed to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Only for expandable lists: ads are refreshed, an EXPANDED status runs the expansion again
     * and a SAVED status reloads the saved file with a one-day age limit; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio153384_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 86400000L;
                this.startPlaylistLoad(maxAgeMilliseconds);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending fetch item is only written when there is one, so a restore with no fetch
        // leaves pendingTrackItem null.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is read at save time, so onPrepareDialog can scroll back to
        // it after recreation.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the audio service once per start with the START action and
     * player type 0, and registers the three receivers if they are not already registered. onStop
     * reverses each step, so every start is matched by one stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent serviceIntent = new Intent("mana.telugu.best.item.songs.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("mana.telugu.best.item.songs.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter stateFilter;
        if (this.audioServiceReceiver == null) {
            // State, now-playing text, position, track changes and errors from the audio service
            // all go to AudioServiceReceiver.
            stateFilter = new IntentFilter("mana.telugu.best.item.songs.broadcast.STATE_CHANGED");
            stateFilter.addAction("mana.telugu.best.item.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("mana.telugu.best.item.songs.broadcast.POSITION_CHANGED");
            stateFilter.addAction("mana.telugu.best.item.songs.broadcast.TRACK_CHANGED");
            stateFilter.addAction("mana.telugu.best.item.songs.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, stateFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            stateFilter = new IntentFilter("mana.telugu.best.item.songs.SetRingtoneService.RINGTONE_SET");
            stateFilter.addAction("mana.telugu.best.item.songs.SetRingtoneService.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, stateFilter);
            }
        }

        if (this.playlistReceiver == null) {
            // Loaded, not loaded, saved, expanded and error broadcasts from the playlist manager
            // go to PlaylistManagerReceiver.
            stateFilter = new IntentFilter("mana.telugu.best.item.songs.Audio153384.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateFilter.addAction("mana.telugu.best.item.songs.Audio153384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateFilter.addAction("mana.telugu.best.item.songs.Audio153384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateFilter.addAction("mana.telugu.best.item.songs.Audio153384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateFilter.addAction("mana.telugu.best.item.songs.Audio153384.PlaylistManager.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, stateFilter);
            }
        }

        // Refreshes the seek bar with whatever service reference is already held; a new connection
        // refreshes it again in onServiceConnected.
        this.updateSeekBarState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding.
        if (this.playlistExpandable && !Audio153384_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A bind still pending is undone too, so the next onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping these references makes the next updateSeekBarState look the views up again and
        // rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int accent) {
        // -1 means no vibrant colour was found, so the controls keep their background; the accent
        // is applied either way, with -1 falling back to the toolbar theme.
        if (vibrant != -1) {
            this.toolbarSwatchColor = vibrant;
            LinearLayout musicControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        this.applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED both install the manager's current
     * playlist with the stored modes, reconcile it with the service, redraw and refresh the
     * indicators; NOT_LOADED starts an expansion; ERROR with an ERROR_EXPANDING status stops the
     * spinner. SAVED is received but does nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylistService;

            if ("mana.telugu.best.item.songs.Audio153384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service exists and
                // either holds no list or holds one matching the activity's old list. Example: the
                // service is playing the old copy of this list, so it gets the new copy below.
                isCurrentPlaylistService = !(Audio153384.this.audioService == null || Audio153384.this.audioService.getPlaylist() != null && !Audio153384.this.audioService.getPlaylist().matches(Audio153384.this.playlist));
                // The stored modes override whatever the loaded file held, so the user's last
                // choice wins.
                Playlist.RepeatMode storedRepeatMode = Audio153384.this.loadRepeatMode();
                Playlist.ShuffleMode storedShuffleMode = Audio153384.this.loadShuffleMode();
                Playlist newPlaylist = Audio153384_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio153384.this.playlist = newPlaylist;
                    Audio153384.this.playlist.repeatMode = storedRepeatMode;
                    Audio153384.this.playlist.shuffleMode = storedShuffleMode;
                    Audio153384.this.syncServicePlaylist(Audio153384.this.playlist);
                    Audio153384.this.refreshPlaylistView();
                    Audio153384.this.updateShuffleIndicator(Audio153384.this.loadShuffleMode());
                    Audio153384.this.updateRepeatIndicator(Audio153384.this.loadRepeatMode());
                    // After a load the list is saved again through the manager.
                    Audio153384.this.savePlaylist();
                    if (isCurrentPlaylistService) {
                        Audio153384.this.audioService.setPlaylist(Audio153384.this.playlist);
                        Audio153384.this.audioService.startPosition = 0;
                    }

                    Audio153384.this.updateSeekBarState();
                    // A paused track of this list starts the blinking time display, as in
                    // onServiceConnected.
                    if (Audio153384.this.audioService != null && Audio153384.this.isPlayingCurrentPlaylist() && Audio153384.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio153384.this.blinker != null) {
                        Audio153384.this.blinker.start();
                    }
                }
            } else if ("mana.telugu.best.item.songs.Audio153384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved file to load, the list is built again from resources.
                Audio153384.this.expandPlaylist();
            } else if ("mana.telugu.best.item.songs.Audio153384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isCurrentPlaylistService = !(Audio153384.this.audioService == null || Audio153384.this.audioService.getPlaylist() != null && !Audio153384.this.audioService.getPlaylist().matches(Audio153384.this.playlist));
                Playlist.RepeatMode storedRepeatMode = Audio153384.this.loadRepeatMode();
                Playlist.ShuffleMode storedShuffleMode = Audio153384.this.loadShuffleMode();
                Playlist newPlaylist = Audio153384_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio153384.this.playlist = newPlaylist;
                    Audio153384.this.playlist.repeatMode = storedRepeatMode;
                    Audio153384.this.playlist.shuffleMode = storedShuffleMode;
                    Audio153384.this.syncServicePlaylist(Audio153384.this.playlist);
                    Audio153384.this.refreshPlaylistView();
                    Audio153384.this.updateShuffleIndicator(Audio153384.this.loadShuffleMode());
                    Audio153384.this.updateRepeatIndicator(Audio153384.this.loadRepeatMode());

                    if (isCurrentPlaylistService) {
                        Audio153384.this.audioService.setPlaylist(Audio153384.this.playlist);
                        Audio153384.this.audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                Audio153384.this.hideRefreshSpinner();
            } else if (!"mana.telugu.best.item.songs.Audio153384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "mana.telugu.best.item.songs.Audio153384.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant; a missing extra is skipped.
                String statusName = intent.getStringExtra("mana.telugu.best.item.songs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio153384.this.hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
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
     * Every broadcast is ignored unless the service is playing this screen's list, so playback of
     * other lists does not touch this screen. State changes update the buttons, seek bar, blinker
     * and title; position, now-playing text and error broadcasts update their own views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio153384.this.isPlayingCurrentPlaylist()) {
                if ("mana.telugu.best.item.songs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("mana.telugu.best.item.songs.extra.STATE");
                    // valueOf needs the extra to be an exact PlaybackState constant name.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                    switch (newState) {
                        // Preparing writes the new now-playing title, shows pause, stops blinking
                        // and resets the bar and the time.
                        case Preparing:
                            if (Audio153384.this.audioService != null) {
                                Audio153384.this.setTrackTitle(Audio153384.this.audioService.getNowPlayingText());
                            }

                            Audio153384.this.updatePlayPauseButtons(true);
                            if (Audio153384.this.blinker != null && Audio153384.this.currentTimeView != null) {
                                Audio153384.this.blinker.stop();
                                Audio153384.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio153384.this.seekBar != null) {
                                Audio153384.this.seekBar.setProgress(0);
                            }

                            Audio153384.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (Audio153384.this.seekBar == null) {
                                Audio153384.this.seekBar = (SeekBar) Audio153384.this.findViewById(R.id.seekbar);
                            }

                            if (Audio153384.this.seekBar != null) {
                                Audio153384.this.seekBar.setProgress(0);
                            }

                            Audio153384.this.setCurrentTimeText("0:00");
                            Audio153384.this.updatePlayPauseButtons(false);
                            if (Audio153384.this.blinker != null && Audio153384.this.currentTimeView != null) {
                                Audio153384.this.blinker.stop();
                                Audio153384.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stopped player clears the title, unless it already shows the
                            // no_track string.
                            if (Audio153384.this.statusText != null && !Audio153384.this.statusText.equals(Audio153384.this.getString(R.string.no_track))) {
                                Audio153384.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing goes through updateSeekBarState, which sets the bar's
                            // maximum and restarts the progress loop.
                            Audio153384.this.updateSeekBarState();
                            Audio153384.this.updatePlayPauseButtons(true);
                            if (Audio153384.this.blinker != null && Audio153384.this.currentTimeView != null) {
                                Audio153384.this.blinker.stop();
                                Audio153384.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio153384.this.updatePlayPauseButtons(false);
                            if (Audio153384.this.blinker != null) {
                                Audio153384.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so the playing marker follows the
                    // service.
                    RecyclerView.Adapter adapter = Audio153384.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("mana.telugu.best.item.songs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio153384.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("mana.telugu.best.item.songs.extra.SEEK_POSITION", 0);
                        Audio153384.this.seekBar.setProgress(seekPosition);
                        Audio153384.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("mana.telugu.best.item.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("mana.telugu.best.item.songs.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio153384.this.audioService != null
                                && Audio153384.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio153384.this.statusText != null
                                && !Audio153384.this.statusText.equals(Audio153384.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio153384.this.getString(R.string.no_track);
                    }

                    Audio153384.this.setTrackTitle(nowPlayingText);
                } else if (!"mana.telugu.best.item.songs.broadcast.TRACK_CHANGED".equals(action)
                        && "mana.telugu.best.item.songs.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("mana.telugu.best.item.songs.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio153384.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and the player, off the UI
     * thread, and returns whether anything changed so onPostExecute can redraw. The activity field
     * has to be set before execute, because doInBackground reads it at once.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio153384 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service, each row's cache entry is checked for a lost file, queued
                // downloads start, stale playing states reset, and the player's own row gets its
                // live status. Without a service only the lost-file check runs.
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem playerItem;
                    if (isCurrentPlaylist) {
                        playerItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // When another list plays, AudioItem.empty() is compared instead of the
                        // player's item; the status-setting block below also requires
                        // isCurrentPlaylist, so it is skipped for every row.
                        playerItem = AudioItem.empty();
                    }

                    int itemCount = this.activity.playlist.size();

                    // isCancelled is checked on every row, so a cancel from onStop ends the pass
                    // early.
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean matchesPlayer = item.matches(playerItem);
                            if (this.activity.cacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                boolean itemNeedsUpdate = false;
                                // A downloaded entry is marked not downloaded when storage is
                                // unavailable or its file is gone, so rows do not offer a file
                                // that cannot be played.
                                if (cacheItem.downloaded && (!storageAvailable || !this.activity.hasCachedFile(url))) {
                                    this.activity.cacheService.setDownloaded(url, false);
                                    itemNeedsUpdate = true;
                                }

                                CacheItem.Status status = cacheItem.state;
                                // Queued entries are only downloaded when auto-download is on and
                                // the item is a downloadable non-stream, without autoplay.
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // An entry still marked playing or streaming that is not the
                                    // player's current item is reset to STOPPED.
                                    if (!isCurrentPlaylist || !matchesPlayer) {
                                        this.activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        itemNeedsUpdate = true;
                                    }
                                }

                                if (itemNeedsUpdate) {
                                    changed = true;
                                }
                            }

                            // The player's own row gets STREAMING or PLAYING while playing, or
                            // PAUSED; any other player state leaves the entry as it is.
                            if (isCurrentPlaylist && matchesPlayer) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = this.activity.playlist.size();

                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.cacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.downloaded && (!storageAvailable || !this.activity.hasCachedFile(url))) {
                                    this.activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when the pass was not cancelled and reported a change.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Gets stream results from TrackInfoTask. It holds the activity and the item directly, so the
     * item reaches showTrackInfo without reading the activity's pending field.
     */
    static final class TrackInfoCallback
      implements TrackInfoTask.Listener
    {
      final Audio153384 activity;
      final AudioItem item;

      TrackInfoCallback(Audio153384 audio, AudioItem item)
      {
        activity = audio;
        this.item = item;
      }
      
      @Override
      public final void onError(String url, int errorCode)
      {
        // Only parse and bad-response errors keep the URL, in lastFailedUrl; every other code
        // ignores it.
        switch (errorCode)
        {
        // Parse and bad-response errors are recorded so isNewUrl makes later requests for that
        // stream skip the network and show an empty result.
        case TrackInfoTask.ERROR_PARSE:
        case TrackInfoTask.ERROR_BAD_RESPONSE:
          activity.lastFailedUrl = url;
          break;
        default:
          break;
        }
      }

      @Override
      public final void onTrackInfo(TrackInfo trackInfo)
      {
        activity.showTrackInfo(item, trackInfo);
      }
    }

    /**
     * Gets file tags from AssetInfoTask or RemoteInfoTask. It clears the fetch state, removes the
     * progress dialog and spinner, copies title, tags and description into the dialog fields,
     * resets the scroll and shows dialog 2. It does not post to the handler, unlike showTrackInfo.
     */
    static final class InfoReadyListener
      implements InfoListener
    {
      final Audio153384 activity;
      final AudioItem item;

      InfoReadyListener(Audio153384 audio, AudioItem item)
      {
        activity = audio;
        this.item = item;
      }
      
      @Override
      public final void onInfo(TrackDetails trackInfo)
      {
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoScrollY = 0;
        activity.removeDialog(3);
        activity.hideRefreshSpinner();
        activity.trackInfoTitle = item.title;
        // Null tags leave artist, album and year as empty strings, so onPrepareDialog never gets
        // null for them.
        if (trackInfo != null)
        {
          activity.trackInfoArtist = trackInfo.artist;
          activity.trackInfoAlbum = trackInfo.album;
          activity.trackInfoYear = trackInfo.year;
        }
        else
        {
          activity.trackInfoArtist = "";
          activity.trackInfoAlbum = "";
          activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistView();
        activity.showingTrackInfo = true;
        activity.updateSeekBarState();
        activity.showDialog(2);
      }
    }

    /**
     * Posted when an asset file cannot be opened; it shows dialog 2 with just the item's title and
     * description and all tags blank.
     */
    static final class ShowTrackInfoRunnable
      implements Runnable
    {
      final Audio153384 activity;
      final AudioItem item;

      ShowTrackInfoRunnable(Audio153384 audio, AudioItem item)
      {
        activity = audio;
        this.item = item;
      }
      
      @Override
      public final void run()
      {
        activity.trackInfoScrollY = 0;
        activity.removeDialog(3);
        activity.hideRefreshSpinner();
        activity.updateSeekBarState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
      }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item; it removes the progress dialog and
     * reports the failure with a toast.
     */
    static final class TrackInfoErrorRunnable
      implements Runnable
    {
      final Audio153384 activity;

      TrackInfoErrorRunnable(Audio153384 audio)
      {
        activity = audio;
      }
      
      @Override
      public final void run()
      {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
