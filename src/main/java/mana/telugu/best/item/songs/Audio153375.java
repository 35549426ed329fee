/*
 * An Android screen that lists one playlist of audio tracks and drives playback of it through a
 * bound AudioService, with play, pause, previous, next, shuffle, repeat and a seek bar. The list
 * comes either straight from array resources or from Audio153375_PlaylistManager, which loads,
 * expands and saves it in the background and reports back by broadcast. The local playlist field
 * and the service's playlist are kept in step: when they match, the UI follows service broadcasts,
 * and when they differ, controls act only on the local list. Shuffle and repeat modes live in
 * shared preferences and are pushed to both lists. A per-track context menu can hand a track to
 * SetRingtoneService after permission steps, share it, or open an info dialog that background
 * tasks fill.
 */
package mana.telugu.best.item.songs;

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
import android.widget.AdapterView;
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
 * Acts as its own click listener for every transport button and as the PlaylistAdapter's selection
 * and context-menu listener, so the adapter calls back into onTrackSelected and
 * onCreateTrackContextMenu with row indices of the playlist field.
 */
public class Audio153375 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Static, so one checker serves every instance; isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private RecyclerView recyclerView;
    /**
     * Also used to save and restore the first fully visible row under the "listIndex" preference.
     */
    private LinearLayoutManager layoutManager;

    /**
     * The list the adapter shows. When it matches the service's list on connect, this field is
     * replaced by the service's own instance, so later index and shuffle changes made here act on
     * the list the service plays.
     */
    private Playlist playlist;

    /**
     * -1 means not resolved yet. onCreate fills it from ChannelIdProvider, and sharing uses it for the
     * fallback app name.
     */
    int channelId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Set from the binder on connect. onServiceDisconnected leaves it in place; onDestroy sets it
     * to null.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks that bindService was called and not yet undone, so onStart does not bind a second time
     * while a connection is still pending; onStop clears it after unbinding.
     */
    private boolean bindRequested = false;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound = false;

    private ServiceTask pendingLoader;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * from task callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * On connect this fetches the service, enables the seek bar if the service plays this list,
     * reconciles the two playlists, replays a queued refresh and repaints the shuffle and repeat
     * indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; the service object is taken from its
            // serviceReference.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

            serviceBound = true;

            // Run first so the seek bar, times and play/pause buttons match the service before any
            // list reconciliation.
            updateSeekBar();

        // Reconnecting to a player paused on this screen's list starts the blinking time display
        // at once, instead of waiting for the next STATE_CHANGED broadcast.
        if (isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
                blinker.start();
            }
        }

            // Both must be present to reconcile. An empty or missing service list gets this
            // screen's list; a matching one is adopted in place of the local list and pushed into
            // the adapter, so screen and service share one object.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The next play starts at position 0 and auto-resume is turned off in both
                    // branches.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null ) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A queued refresh starts the first track once a service exists, and the flag is
                // cleared so this fires once per request.
                if (pendingRefresh) {
                    playTrackAt(0);

                    pendingRefresh = false;
                }
            }

            // Indicators are driven from the persisted modes, not from either playlist's fields.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; bindRequested keeps its value, so onStart will not issue a
            // new bind until onStop has reset it.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is switched to the cache file named after this activity before
     * any download or progress call is made through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;

            cacheService.switchCache("Audio153375_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A disconnect also drops any pending loader reference.
            pendingLoader = null;
        }
    };

    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it,
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private TextView titleView;
    private SeekBar seekBar;

    /**
     * Carries the requested sound kind across dialogs, the system settings screen and the
     * permission callback: 1 ringtone, 2 notification, 3 alarm, -1 nothing pending.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist row the pending sound request is for, -1 when none; onRequestPermissionsResult
     * reads it because the system callback carries only the request code.
     */
    private int pendingTrackIndex = -1;

    /**
     * One Toast is reused, so a quick series of shuffle or repeat announcements replaces the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * accentColor tints active controls and texts, dimColor the inactive shuffle and repeat
     * indicators; applyToolbarTheme recomputes both.
     */
    private int accentColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;

    /**
     * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
     * replays it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;

    /**
     * These three flags gate both the context menu entries and the handlers for groups 1, 2 and 3.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;

    /**
     * canShare gates the per-track share entry; showShareAction decides whether the toolbar share
     * item is kept in onCreateOptionsMenu.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * True when the list is built by the playlist manager rather than directly from resources; it
     * enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; otherwise onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * A queued request to start the first track; onCreate resets it to false, and
     * onServiceConnected and refreshList clear it after acting.
     */
    private boolean pendingRefresh;

    private MenuItem refreshMenuItem;

    /**
     * The inflated body of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, restored after layout in onPrepareDialog and reset to 0
     * whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog; empty or null entries hide their whole section. All are
     * written to and read back from the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the info dialog should be on screen; the dialog's OK button and cancel both reset
     * it.
     */
    boolean showingTrackInfo;
    /**
     * A live-stream URL whose metadata lookup ended in a parse or bad-response error; isNewUrl
     * skips lookups for it. Volatile so a write from a task callback on any thread is seen by the
     * UI thread.
     */
    volatile String lastFailedUrl;

    /**
     * The running info lookup, held so the progress dialog's cancel and onDestroy can cancel it;
     * callbacks set it back to null when done.
     */
    TrackAsyncTask infoTask;
    /**
     * The track whose info is being fetched. It is saved as a Parcelable, so after recreation
     * onPrepareDialog for dialog 3 can start the lookup again.
     */
    AudioItem trackInfoItem;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    /**
     * Visibility the next blink tick applies to the current-time text.
     */
    private boolean blinkOn = false;

    /**
     * Toggles the current-time text on each tick, giving a blinking time display while paused;
     * stopBlinking stops it and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer( new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipped after applying: starting from false, the first tick hides the time, the
                // second shows it, and so on.
                blinkOn = !blinkOn;
            }
        }
     });

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfigChange;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * A background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Looked up lazily and cached; updatePlayPauseButtons shows exactly one of the two.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last non-sentinel toolbar color from onToolbarSwatchReady, used as the controls' background.
     */
    private int toolbarColor;

    /**
     * Polls the service once per second while it plays, moving the seek bar and the current-time
     * text. It stops rescheduling when playback stops or when seekBar is null, which onStop
     * arranges.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
    
                    // -1 means the service has no position. The bar still gets -1, which
                    // ProgressBar clamps to 0, and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling on the seek bar's own queue keeps the loop on the UI thread,
                    // 1000 ms apart.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this screen's list first, so the play intent starts
                    // from it even if the service held another list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index is sent as the track to start; a null playlist sends 0,
                    // and an index of -1 goes through unchanged.
                    final int index = (playlist == null)? 0 : playlist.getCurrentIndex();

                    startIntent.putExtra("mana.telugu.best.item.songs.extra.TRACK_INDEX", index);
                    // Player type 0 is sent with every play request from this screen, the same
                    // value onStart uses when binding.
                    startIntent.putExtra("mana.telugu.best.item.songs.extra.PLAYER_TYPE", 0);

                    startService(startIntent);
                }

                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Sent as a started-service intent, so the pause reaches the service even
                    // without a binding; with no service connected nothing happens.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                return;
            } else if (id == R.id.prev) {
                // While the service plays this list it moves the track itself and reports back by
                // broadcast. Otherwise only the local index moves and the rows are redrawn to show
                // the new selection.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // A MANUAL reason is passed so the playlist can tell a user skip from other
                    // advances.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            } else if (id == R.id.indicator_shuffle) {
                // The toggle is based on the persisted mode: SEQUENTIAL goes to SHUFFLE, any other
                // value to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                return;
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step persisted
                // and announced by setRepeatMode.
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                return;
            }
        }
    }

    /**
     * Gate for most UI updates: false when either side is missing or the service's list does not
     * match this screen's list.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Step two of setting a track as a sound. If storage is already writable the sound is set at
     * once; otherwise the system request, or first a rationale dialog, is shown and the answer
     * arrives in onRequestPermissionsResult with the same code.
     */
    private void requestStoragePermission(final int requestCode, final int index) {
        // Stored before anything else because the dialog and permission callbacks run later and
        // read these fields, not the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialog, final int id) {
                        // The default branch sits before BUTTON_NEGATIVE, which does not matter in
                        // a Java switch: any button other than positive clears the pending
                        // request.
                        switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request uses pendingRequestCode, so the result comes back under
                            // the code stored when this method was entered.
                            ActivityCompat.requestPermissions(
                                    Audio153375.this,
                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // The same listener serves both buttons of the dialog, which is why it tests for
                // BUTTON_POSITIVE and BUTTON_NEGATIVE.
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission is already held, so the sound is set now. Codes other than 1, 2 and 3 do
            // nothing, and the pending fields are cleared either way.
            switch (requestCode) {
            case 1:
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist. The answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMilliSecs) {
        final Intent startIntent = new Intent("mana.telugu.best.item.songs.Audio153375.PlaylistManager.action.LOAD", null, this, Audio153375_PlaylistManager.class);

        startIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", "Audio153375_playlist.json");
        // The age limit in milliseconds is passed through as given: one day (86,400,000) from
        // onCreate and onRestart, or 0 from onCreate when track info is being shown or restored.
        startIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(startIntent);
    }

    private void showPermissionDialog(final String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener; the cancel listener covers Back and outside
        // touches, which press neither button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null URLs count as not new. For example, with lastFailedUrl "x", url "x" returns false and
     * the stream's info is shown without a lookup, while url "y" returns true.
     */
    private boolean isNewUrl(final String url) {
        if (url != null) {
            return (!url.equals(lastFailedUrl));
        } else {
            return false;
        }
    }

    private boolean isCachedFilePresent(final String uri) {
        // False without a cache service or for a null or empty URI. Otherwise it checks whether a
        // file exists at the path the cache service maps the URI to.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    private boolean canWriteSettings() {
        // From API 23 the write-settings grant is checked at runtime; on older versions this
        // reports true without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Step one of setting a track as a sound when the app may not change system settings. A
     * confirmed dialog opens the system settings screen with request code 50, and onActivityResult
     * continues with the storage step using the stored code and index.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public final void onClick(final DialogInterface dialog, final int id) {
                switch (id) {
                case DialogInterface.BUTTON_POSITIVE:
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    // The package URI makes the settings screen open on this app's own entry.
                    intent.setData(Uri.parse("package:mana.telugu.best.item.songs"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void showToast(final String msg) {
        // Null or empty messages are ignored. The Toast is created once with empty text and then
        // only its text is changed.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast =Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(final String timeStr) {
        // The view is looked up on first use and cached; onStop does not clear this one.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Sets the accent and dim colors and tints every control. 0xffffffff means no accent was
     * supplied, and the accent is then taken from the toolbar theme's foreground color; onCreate
     * always passes it.
     */
    private void applyToolbarTheme(final int accentColor) {
        if (accentColor == 0xffffffff) {
            final int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                this.accentColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemeColor(this, toolbarTheme));
            }
        } else {
            this.accentColor = accentColor;
        }

        // The dim color starts equal to the accent, so indicators still get a tint when the theme
        // has no toolbar style (resource id 0).
        dimColor = this.accentColor;

        final int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            // With a toolbar theme, the dim color is the theme's inactive variant derived from the
            // theme color and the chosen accent.
            dimColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemeColor(this, toolbarTheme), this.accentColor);
        }

    		final ImageView playButton = (ImageView)findViewById(R.id.play);

    		if (playButton != null) {
    	        	playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    		}

    		final ImageView pauseButton = (ImageView)findViewById(R.id.pause);

    		if (pauseButton != null) {
    	 	       pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    		}

        	final TextView titleText = (TextView)findViewById(R.id.track_title);

        	if (titleText != null) {
        	    titleText.setTextColor(this.accentColor);
        	}

        	final TextView timeCurrentView = (TextView)findViewById(R.id.time_current);

        	if (timeCurrentView != null) {
        	    timeCurrentView.setTextColor(this.accentColor);
        	}

    		final ImageView prevButton = (ImageView)findViewById(R.id.prev);

    		if (prevButton != null) {
    	       	prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    		}

    		final ImageView nextButton = (ImageView)findViewById(R.id.next);

    		if (nextButton != null) {
    	 	       nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    		}

    		final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

    		if (shuffleIndicator != null) {
    	            // Indicators start dimmed here; updateShuffleIndicator and
    	            // updateRepeatIndicator raise them to the accent for active modes.
    	            shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    		}

    		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

    		if (repeatIndicator != null) {
    	            repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    		}

        	final TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);

        	if (totalTimeTextView != null) {
        	    totalTimeTextView.setTextColor(this.accentColor);
        	}
    }

    private String getRingtoneTypeName(final int type) {
        // Maps the three RingtoneManager types to display names for error toasts; any other value
        // throws IllegalArgumentException.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The actual work is done by SetRingtoneService, which reports back through broadcasts.
     */
    private void setTrackAsSound(final int selectedPosition, final int type) {
        // External storage must be mounted; otherwise a toast names the sound kind and nothing is
        // sent.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                // An invalid index, including a pending index of -1, leaves item null and ends in
                // the could-not-get-item toast.
                if (playlist.isValidIndex(selectedPosition)) {
                    item = playlist.getItem(selectedPosition);
                }

                if (item != null) {
                    // Live streams are refused first. Ringtones are refused on devices without a
                    // phone radio, while notification and alarm sounds are still allowed there.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);

                        // The item, the playlist's folder and the sound type go to
                        // SetRingtoneService, which does the work and reports by broadcast.
                        intent.putExtra("mana.telugu.best.item.songs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("mana.telugu.best.item.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("mana.telugu.best.item.songs.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(final String timeStr) {
        // Looked up on first use and cached; the blink timer and progress updater use the same
        // field.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTrackTitle(final String str) {
        // statusText is stored even when the view cannot be found, so the saved state and the
        // receiver's no-track checks see the latest title.
        statusText = str;

        // onStop and playTrackAt null this field, so the view is found again here; updateSeekBar
        // treats the null as a request to reload the title from the service.
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);

        }

        if (titleView != null) {
            titleView.setText(str);
        }
    }

    private void showRefreshProgress() {
        // With the refresh item present, its action view becomes a spinner. Otherwise the request
        // is deferred through startProgressWhenReady until onCreateOptionsMenu runs.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        // The flag is cleared even with no menu item, so a menu created later does not start a
        // spinner for work that has already finished.
        startProgressWhenReady = false;
    }

    private void stopBlinking() {
        // Does nothing until the time view has been found; the view is left visible so a blink
        // cannot freeze it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Resets the bar to 0 and the time text to 0:00, finding the bar first if onStop dropped
        // it.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Starts the given row on the service. The local index moves even when nothing can be played;
     * playback needs both an adapter item at that position and a service reference.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null)? (AudioItem)adapter.getItem(position):null;

        if (audioItem != null && audioService != null) {
            // The service gets this list before the play intent, so the TRACK_INDEX extra is read
            // against the same list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("mana.telugu.best.item.songs.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view lets updateSeekBar set the title from the service's
            // now-playing text for the new track.
            titleView = null;

            // Without a live binding, the same play intent is used to bind, and the seek bar is
            // refreshed from onServiceConnected instead.
            if (!serviceBound) {
                bindRequested = true;

                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Asks the playlist manager to build the full list from array resources. It hands over an
     * empty playlist skeleton carrying the id, kind, current modes and owner class, and turns on
     * the refresh spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
                "mana.telugu.best.item.songs.Audio153375.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio153375_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // The same id onCreate gives the list it builds straight from resources.
        builder.id = "Audio153375/playlist_620618_601399_153375";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The skeleton goes through the manager's static current-playlist slot, the same slot the
        // receiver later reads the result from with getCurrentPlaylist.
        Audio153375_PlaylistManager.setCurrentPlaylist(builder.build());

        // Four array resource ids are passed under the FILES, TITLES, DESCRIPTIONS and TRACK_TYPES
        // extras, the same arrays onCreate passes to fromResources.
        expandIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILES_RES_ID", R.array.APKTOOL_DUMMY_b);
        expandIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.APKTOOL_DUMMY_c);
        expandIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.APKTOOL_DUMMY_a);
        expandIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.APKTOOL_DUMMY_d);
        expandIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", "Audio153375_playlist.json");

        // The expanded list is saved to the same JSON file loadPlaylist reads, so a later load can
        // pick it up.
        expandIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshProgress();
    }

    private void saveListState() {
        // Persists the scroll row, the playlist's player state and its current index in this
        // activity's private preferences; refreshList reads "listIndex" back.
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example when one tall row fills the screen; it
            // is stored as 0.
            if (firstItem == -1) {
                firstItem = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns or a refresh starts.
                    editor.commit();
                }
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the accent tint; SEQUENTIAL and any other value
     * reset to the shuffle icon with the dim tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Reads the mode from the preference file the setters write, defaulting to SEQUENTIAL when the
     * key is absent.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getSharedPreferences("mana.telugu.best.item.songs.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a constant name;
            // setPlaylistMode stores name(), which always round-trips.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the local list, then the service's list, repaints the indicator,
     * persists the mode and announces it. Switching to SHUFFLE reshuffles the local list each
     * time.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, final String announcement) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is reshuffled only when it does not already have the
                    // local list's order, and always when there is no local list.
                    if (!servicePlaylist.hasSameShuffle(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        // Written to the same preference file and PLAYLIST_MODE key that getShuffleMode reads.
        final SharedPreferences prefs = getSharedPreferences("mana.telugu.best.item.songs.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        // The options-menu path passes null and so shows no toast; the toolbar button passes a
        // message.
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * Same pattern as getShuffleMode: the REPEAT_MODE key, defaulting to OFF, and valueOf throws
     * on an unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getSharedPreferences("mana.telugu.best.item.songs.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon dimmed; ONE_TRACK switches to the repeat-one icon with
        // the accent; ALL_TRACKS goes back to the plain icon with the accent.
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                repeatIndicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));

                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service is updated first, then the local list, indicator, preference and toast,
     * mirroring setPlaylistMode minus any shuffling.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String announcement) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getSharedPreferences("mana.telugu.best.item.songs.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause is shown only when the service is playing this screen's list. A playing service on
        // another list still shows Play here, and exactly one of the two buttons is visible.
        final boolean showPauseButton = (playing && isServicePlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-syncs the seek area with the service. The bar is always looked up again because onStop
     * sets the field to null; it is enabled only while the service plays this list and disabled
     * otherwise.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Max, times and title are set only once a track is loaded; before that the bar
                // sits at 0 with its old max.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null titleView means the title was dropped by playTrackAt or onStop, so it
                    // is refilled from the service's now-playing text.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int mediaDuration = audioService.getDuration();

                    // -1 stands for an unknown duration and is shown as 0:00.
                    if (mediaDuration != -1) {
                        setTotalTimeText(TimeFormat.format(mediaDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-per-second updater only while playing; it stops itself when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only user drags seek, and only while the
                // service still plays this list; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                // The buttons are refreshed only in this enabled branch; with no service or
                // another list, they keep their last state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean hasCellularPhone() {
        // Returns true when no TelephonyManager is available, so only a device that reports
        // PHONE_TYPE_NONE counts as lacking a phone.
        final TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Hands the current list to the manager's static slot and asks it to write the same JSON file
     * that loadPlaylist reads; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent saveIntent =
            new Intent("mana.telugu.best.item.songs.Audio153375.PlaylistManager.action.SAVE", null, this, Audio153375_PlaylistManager.class);

        saveIntent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", "Audio153375_playlist.json");

        Audio153375_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track when it plays the same list.
    private void mergeServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Without a service list, the new list is handed over directly. Both callers assign
            // the new list to the playlist field before calling, so the isSameAs test compares the
            // service's list with that new list.
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Playlist.syncState is called before any comparison, so the matches and isSameAs
                // checks see that state.
                Playlist.syncState();

                if (!servicePlaylist.isSameAs(playlist)) {
                    // A service busy with an unrelated list is left alone: the early return also
                    // skips setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int newIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only if its item equals the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first as an item, then by URI. Example: service list index 3 holds X and the
                    // service plays X, so 3 is used; if it plays Y found at 5 in the new list, 5
                    // is used.
                    if (newIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        final AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            newIndex = newPlaylist.indexOf(serviceItem);

                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The service's playback state is copied in every case where the service had a
                // list, so the adapter can mark the playing row.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Called from TrackInfoCallback with the metadata of a live stream. The dialog work is posted
     * to the handler, so it runs on the main thread whatever thread delivers the callback; the
     * task references are cleared first.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds it again through onCreateDialog.
                    removeDialog(3);

                    final String lineSep = System.getProperty("line.separator");

                    // The check is by reference against the value TrackInfo.empty() returns. With
                    // metadata, a non-empty stream title goes under the track title after a blank
                    // line, and a status block is built.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        if (trackInfo.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero serverStatus reads as online. The block lists current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = (trackInfo.serverStatus != 0?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams have no artist, album or year, so those sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", no album, year "1999", no web URI
     * gives "Song (A, 1999)"; a web URI is appended after a space. Without a title, the URI alone
     * is used, or an empty string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            final String title = item.title;

            if (title != null && title.length() > 0) {
                nowPlaying = title;

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one of artist, album or year is
                // non-empty; the present parts are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";

                    if (hasArtist) {
                        nowPlaying += artist;

                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (item.hasWebUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            } else {
                final String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }

        // The text is always wrapped in the listening_to string resource, including when it is
        // empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public final void onTrackSelected(final int trackIndex) {
        // Negative indices, such as a RecyclerView position of -1, are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);

            // The info entry is offered only for an existing item; a null item still gets a
            // generic header and the other entries.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, the same rule setTrackAsSound enforces.
            if (canSetRingtone && hasCellularPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        final int position = menuItem.getItemId();

        if (position != AdapterView.INVALID_POSITION) {
            switch (menuItem.getGroupId()) {
            case 1:
                // Sound requests chain through up to two permission steps: write-settings first if
                // missing, then storage. Each step stores the code and row so the next can
                // continue.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                handled = true;
                break;

            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                handled = true;
                break;

            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                handled = true;
                break;

            case 4:
                if (canShare) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            // The share text comes from the item's own fields; an empty result
                            // falls back to the channel name.
                            String announcement = buildNowPlayingText(item);

                            if (announcement.length() == 0) {
                                announcement = getString(R.string.listening_to, ChannelIdProvider.getName(this, channelId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, announcement);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                handled = true;
                break;

            case 6:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog for the
                        // progress dialog reads trackInfoItem to start the lookup.
                        trackInfoItem = item;

                        showDialog(3);
                    }
                }

                handled = true;
                break;

            case 11:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        // Only downloadable, non-live items are fetched. The bound cache service
                        // is called directly; otherwise a DOWNLOAD intent starts it, with AUTOPLAY
                        // true for this group.
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                final Intent downloadIntent =
                                    new Intent("mana.telugu.best.item.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("mana.telugu.best.item.songs.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("mana.telugu.best.item.songs.extra.AUTOPLAY", true);

                                startService(downloadIntent);
                            }
                        }
                    }
                }

                handled = true;
                break;

            case 12:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Same as the previous group, but the third argument and the
                                // AUTOPLAY extra are false.
                                cacheService.download(item.uri, false, false);
                            } else {
                                final Intent downloadIntent =
                                    new Intent("mana.telugu.best.item.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("mana.telugu.best.item.songs.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("mana.telugu.best.item.songs.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                }

                handled = true;
                break;

            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        // Cancelling needs a bound cache service; there is no intent fallback for
                        // it.
                        cacheService.cancelDownload(item.uri);
                    }
                }

                handled = true;
                break;

            case 14:
                // Groups 14 and 15 both start the selected row.
                playTrackAt(position);
                handled = true;
                break;

            case 15:
                playTrackAt(position);
                handled = true;
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    // Pause is sent only when the service plays this list and the selected row is
                    // its current track; other rows are ignored.
                    boolean matchesCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                    if (matchesCurrentPlaylist) {
                        matchesCurrentPlaylist = playlist.isCurrentIndex(position);

                        if (matchesCurrentPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            // startPosition and auto-resume are reset before pausing, as for every
                            // transport request from the menu.
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }

                handled = true;
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean matchesCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                    if (matchesCurrentPlaylist) {
                        matchesCurrentPlaylist = playlist.isCurrentIndex(position);

                        if (matchesCurrentPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }

                handled = true;
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    // Restarts a row's progress. For the current track of the playing list, the
                    // service seeks to 0 and the stored cache progress is zeroed. For any other
                    // row, only the cache progress is zeroed, which needs a cache service. The
                    // variable then records whether anything changed, to decide on the redraw.
                    boolean serviceIsPlayingThisList = playlist.matches(audioService.getPlaylist());

                    if (serviceIsPlayingThisList) {
                        serviceIsPlayingThisList = playlist.isCurrentIndex(position);

                        if (serviceIsPlayingThisList) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            serviceIsPlayingThisList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            serviceIsPlayingThisList = true;
                        } else {
                            serviceIsPlayingThisList = false;
                        }
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        serviceIsPlayingThisList = true;
                    }

                    if (serviceIsPlayingThisList) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                handled = true;
                break;

            case 19:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        if (cacheService != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // starts the service with the item's URI.
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            final Intent deleteIntent =
                                new Intent("mana.telugu.best.item.songs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("mana.telugu.best.item.songs.extra.FROM_URI", item.uri);

                            startService(deleteIntent);
                        }
                    }
                }

                handled = true;
                break;

            default:
                return super.onContextItemSelected(menuItem);
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.APKTOOL_DUMMY_f3);

        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id set in its own layout.
            stub.setInflatedId(View.NO_ID);

            final View inflated = stub.inflate();
            
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
           prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
           nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
           shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
           repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unresolved marker; the default channel id is fetched once per instance.
        if (channelId == -1) {
            channelId = ChannelIdProvider.getDefaultId(this);
        }

        final boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            // The keys mirror onSaveInstanceState. restoringTrackInfo is true when a lookup was
            // running or the dialog was open, and it later forces a playlist load with a 0 age
            // limit.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            restoringTrackInfo = (trackInfoItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The title is restored directly, since the service may not be bound yet to supply it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        pendingRefresh = false;

        // With the manager idle, an expandable list is loaded from the saved file, and otherwise
        // built from resources and shown at once. With the manager busy, its result arrives later
        // by broadcast.
        if (!Audio153375_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.APKTOOL_DUMMY_d, R.array.APKTOOL_DUMMY_b);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The limit drops to 0 while track
                // info is shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000 : 0);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = "Audio153375/playlist_620618_601399_153375";

                // The four array resource ids hold files, titles, descriptions and track types,
                // the same arrays and order used by expandPlaylist's extras.
                final Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.APKTOOL_DUMMY_b,
                        R.array.APKTOOL_DUMMY_c, R.array.APKTOOL_DUMMY_a, R.array.APKTOOL_DUMMY_d);

                tracksBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();

                playlist = tracksBuilder.build();

                // The list exists now, so the adapter is created or updated right away.
                refreshList();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation the saved values stand.
            if (savedInstanceState == null) {
                final boolean isExpandable = Playlist.isExpandable(this, R.array.APKTOOL_DUMMY_d, R.array.APKTOOL_DUMMY_b);

                playlistExpandable = isExpandable;
                needRefreshAction = isExpandable;
            }

            // An expansion in progress gets its spinner back; showRefreshProgress defers it if the
            // menu is not built yet.
            if (Audio153375_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The sentinel makes applyToolbarTheme take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(0xffffffff);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
        case 2:
            // The body is kept in a field because onPrepareDialog fills it and onSaveInstanceState
            // reads its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public final void onClick(final DialogInterface dialog, final int item) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();

        case 3:
            final ProgressDialog dialog = new ProgressDialog(this);

            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);

            // Cancelling the progress aborts the lookup and removes the dialog, so a later request
            // builds it again and restarts the work. With no task running, the cancel only closes
            // it.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(final DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;

                        removeDialog(3);
                    }
                }
            });

            return dialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each section has a heading, a divider line and a text, shown or hidden together
                // depending on whether its text is non-empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog lays out its text; before
                            // layout the scroll range is zero and the offset would be lost.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The field is copied to a local because callbacks and cancel handlers may set the
            // field to null while this runs.
            final AudioItem trackItem = trackInfoItem;

            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Streams whose URL last failed to parse skip the network lookup and show
                    // title-only info.
                    if (isNewUrl(trackItem.uri)) {
                        trackInfoItem = trackItem;

                        // The callback records failures in lastFailedUrl and delivers results
                        // through showTrackInfo.
                        final TrackInfoTask task = new TrackInfoTask(new TrackInfoCallback(this, trackItem));

                        infoTask = task;
                        task.execute(new String[] { trackItem.uri });
                    } else {
                        showTrackInfo(trackItem, TrackInfo.empty());
                    }
                } else {
                    trackInfoItem = trackItem;

                    final InfoListener infoListener = new InfoReadyListener(this, trackItem);

                    if (trackItem.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(infoListener);

                        infoTask = task;

                        try {
                            String assetPath = trackItem.uri;
                            final String assetDir = playlist != null ? playlist.folder : null;

                            // The playlist folder, when present, prefixes the asset path: folder
                            // "music" and URI "a.mp3" open "music/a.mp3".
                            if (assetDir != null && !"".equals(assetDir)) {
                                assetPath = assetDir + "/" + assetPath;
                            }

                            final AssetFileDescriptor descriptor = getAssets().openFd(assetPath);

                            task.execute(new AssetFileDescriptor[] { descriptor });
                        } catch (final IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        final RemoteInfoTask task = new RemoteInfoTask(infoListener);

                        infoTask = task;
                        task.execute(new String[] { trackItem.uri });
                    }
                }
            } else {
                // No item to look up, for example after the task was cancelled; the progress is
                // removed and an error toast is shown.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument overload finishes the menu, with false as its last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
        blinker.stop();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            // Repeat choices apply only when a local playlist exists; otherwise the superclass
            // gets the item.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;

        case R.id.goto_current_track:
            // This item always shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:
            // The scroll position is saved first, so refreshList can restore it once the expanded
            // list arrives.
            saveListState();
            expandPlaylist();
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case R.id.share:
            String announcement = "";

            // A loaded track on the service supplies the share text, leaving out the no_track
            // placeholder, with a web URI appended. Without one, the local current item is used,
            // and the channel name is the last fallback.
            if (audioService != null && audioService.isTrackLoaded()) {
                final String name = audioService.getNowPlayingText();

                if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                    announcement = getString(R.string.listening_to, name);
                }

                final AudioItem trackItem = audioService.getCurrentItem();

                if (trackItem != null && trackItem.hasWebUri()) {
                    if (announcement.length() > 0) {
                        announcement += " ";
                    }

                    announcement += trackItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                announcement = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (announcement.length() == 0) {
                announcement = getString(R.string.listening_to, ChannelIdProvider.getName(this, channelId));
            }

            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, announcement);

            startActivity(sendIntent);
            break;

        default:
            handled = false;
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

        if (shuffleMode != null) {
            final SubMenu shuffleSubMenu = shuffleMode.getSubMenu();

            if (shuffleSubMenu != null) {
                final MenuItem modeToCheck = shuffleSubMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (modeToCheck != null) {
                    modeToCheck.setChecked(true);
                }
            }
        }

        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

        if (repeatMode != null) {
            final SubMenu repeatSubMenu = repeatMode.getSubMenu();

            if (repeatSubMenu != null) {
                final Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                final int modeId;

                switch (playlistRepeatMode) {
                case OFF:
                    modeId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    modeId = R.id.repeat_mode_all;
                    break;

                // Modes other than the three known ones check the Off entry.
                default:
                    modeId = R.id.repeat_mode_off;
                    break;
                }

                final MenuItem modeToCheck = repeatSubMenu.findItem(modeId);

                if (modeToCheck != null) {
                    modeToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio153375_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here stores the scroll row and current track whenever the screen loses focus, so
        // refreshList can restore them.
        saveListState();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // pause is due to a configuration change.
        retainedForConfigChange = false;    
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                // The offset is captured into the field as well, so the value stored matches what
                // the dialog shows now.
                trackInfoScrollY = v.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities allowed for this screen come from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker is asked with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            // Set before binding so a second onStart before the connection arrives does not bind
            // again.
            bindRequested = true;

            // The START action with player type 0 is used for binding; it creates the service if
            // needed through BIND_AUTO_CREATE.
            final Intent startIntent = new Intent("mana.telugu.best.item.songs.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("mana.telugu.best.item.songs.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts for state, now-playing text, position, track change and errors
            // go to AudioServiceReceiver.
            final IntentFilter filter = new IntentFilter("mana.telugu.best.item.songs.broadcast.STATE_CHANGED");
            filter.addAction("mana.telugu.best.item.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("mana.telugu.best.item.songs.broadcast.POSITION_CHANGED");
            filter.addAction("mana.telugu.best.item.songs.broadcast.TRACK_CHANGED");
            filter.addAction("mana.telugu.best.item.songs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("mana.telugu.best.item.songs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("mana.telugu.best.item.songs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager outcomes go to PlaylistManagerReceiver: loaded, not loaded, saved,
            // expanded and error.
            final IntentFilter filter = new IntentFilter("mana.telugu.best.item.songs.Audio153375.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("mana.telugu.best.item.songs.Audio153375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("mana.telugu.best.item.songs.Audio153375.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("mana.telugu.best.item.songs.Audio153375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("mana.telugu.best.item.songs.Audio153375.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding; an expansion already asks
        // it to save when done.
        if (playlistExpandable && !Audio153375_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding does not stop playback started through startService. A bind still pending is
        // undone too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With seekBar null, pending progressUpdater runs stop rescheduling, and the next
        // updateSeekBar finds the views again.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int accentColor) {
        if (toolbarColor != 0xffffffff) {
            this.toolbarColor = toolbarColor;

            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(accentColor);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its
        // result code is not used; the grant is checked again, and if present the stored request
        // continues with the storage step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's list with the persisted modes, merge it
         * into the service and redraw. NOT_LOADED starts an expansion, SAVED changes nothing, and
         * ERROR stops the spinner when expansion failed.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("mana.telugu.best.item.songs.Audio153375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it must compare the
                // service's list with the old local list. It is true when a service exists and
                // holds either no list or one matching the old list.
                final boolean servicePlaylistWasCurrent = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio153375_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciliation happens before the adapter is refreshed, so the rows show the
                    // current index carried over from the service.
                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is written back at once through the manager.
                    savePlaylist();

                    if (servicePlaylistWasCurrent) {
                        // audioService is non-null here, because servicePlaylistWasCurrent is
                        // false whenever it is null.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
                    updateSeekBar();

                    // A service paused on this list restarts the blinking time after the list
                    // swap.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("mana.telugu.best.item.songs.Audio153375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("mana.telugu.best.item.songs.Audio153375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean servicePlaylistWasCurrent = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio153375_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (servicePlaylistWasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not the manager had a list to hand over.
                hideRefreshProgress();
            } else if ("mana.telugu.best.item.songs.Audio153375.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("mana.telugu.best.item.songs.Audio153375.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusStr = intent.getStringExtra("mana.telugu.best.item.songs.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the screen.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service plays this screen's list, so another
         * list's playback never changes these controls.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (isServicePlayingPlaylist()) {
                if ("mana.telugu.best.item.songs.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("mana.telugu.best.item.songs.extra.STATE");

                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the new title and the Pause button and resets the time;
                        // Stopped resets the bar and clears the title unless it is the no_track
                        // text; Playing re-syncs the bar, which restarts the updater; Paused
                        // starts the blink.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                    }

                    // Rows are redrawn after each state change so the playing row reflects the new
                    // state.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("mana.telugu.best.item.songs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra moves the bar to 0.
                        final int position = intent.getIntExtra("mana.telugu.best.item.songs.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("mana.telugu.best.item.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("mana.telugu.best.item.songs.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes no_track. Non-empty text while the service is stopped
                    // blanks the title, unless the title already shows no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlaying);
                } else if (!"mana.telugu.best.item.songs.broadcast.TRACK_CHANGED".equals(action)
                        && "mana.telugu.best.item.songs.broadcast.ERROR".equals(action)) {
                    // Only ERROR broadcasts reach this branch; TRACK_CHANGED is not acted on. A
                    // null message leaves the title unchanged.
                    final String errorMessage = intent.getStringExtra("mana.telugu.best.item.songs.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on storage and the player's state.
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;

            if (playlist != null && cacheService != null) {
                final boolean storageReadable = CacheSettings.isStorageAvailable();
                final boolean storageWritable = CacheSettings.isStorageWritable();

                if (audioService != null) {
                    final boolean playingThisList = playlist.matches(audioService.getPlaylist());
                    // When another list is playing, isCurrent is computed against
                    // AudioItem.empty() instead of the service's item.
                    final AudioItem currentItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();

                    changed = false;

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(currentItem);

                            if (cacheService.contains(uri)) {
                                final CacheItem cacheItem = cacheService.getItem(uri);

                                // The downloaded flag is cleared when storage is unreadable or the
                                // cached file is gone.
                                if (cacheItem.downloaded && !(storageReadable && isCachedFilePresent(uri))) {
                                    cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                final CacheItem.Status state = cacheItem.state;

                                // On writable storage, queued entries are handed to the downloader
                                // again, but only for downloadable, non-live items.
                                if (storageWritable && state == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status is rewritten on every pass while playing
                            // or paused, and each rewrite counts as a change, so such a pass
                            // always triggers a redraw.
                            if (playingThisList && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service connection, only the downloaded flags are checked against
                    // storage.
                    final int count = playlist.size();

                    changed = false;

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            final String uri = item.uri;

                            if (cacheService.contains(uri) && cacheService.getItem(uri).downloaded
                                    && !(storageReadable && isCachedFilePresent(uri))) {
                                cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void refreshList() {
        // The first call creates the adapter with this activity as both listeners; later calls
        // only swap its playlist. Both restore the saved scroll row afterwards.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio153375));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null ) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                final int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A queued refresh plays the first track if the service is stopped, or paused on a
            // different list. Paused on this same list, it keeps the paused track.
            if (pendingRefresh && playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean listMatches = playlist.matches(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && (!listMatches))) {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Receives the live-stream metadata lookup's outcome for one item.
     */
    static final class TrackInfoCallback implements TrackInfoTask.Listener {

        final Audio153375 audio;
        final AudioItem item;

        TrackInfoCallback(Audio153375 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Other error codes leave lastFailedUrl as it was, so a later request for that URL tries
         * the lookup again.
         */
        @Override
        public final void onError(String url, int error) {
            // Only these error codes remember the failed URL
            switch (error) {
                case TrackInfoTask.ERROR_PARSE:
                case TrackInfoTask.ERROR_BAD_RESPONSE:
                    this.audio.lastFailedUrl = url;
                    break;
                default:
                    break;
            }
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // showTrackInfo posts its work to the handler, so this may be called from any thread.
            this.audio.showTrackInfo(this.item, trackInfo);
        }
    }

    /**
     * Receives the details of a file or asset track and opens the info dialog with them.
     */
    static final class InfoReadyListener implements InfoListener {

        final Audio153375 audio;
        final AudioItem item;

        InfoReadyListener(Audio153375 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onInfo(TrackDetails details) {
            this.audio.infoTask = null;
            this.audio.trackInfoItem = null;
            this.audio.trackInfoScrollY = 0;
            this.audio.removeDialog(3);
            this.audio.hideRefreshProgress();
            this.audio.trackInfoTitle = this.item.title;
            if (details != null) {
                this.audio.trackInfoArtist = details.artist;
                this.audio.trackInfoAlbum = details.album;
                this.audio.trackInfoYear = details.year;
            } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.refreshList();
            this.audio.showingTrackInfo = true;
            this.audio.updateSeekBar();
            this.audio.showDialog(2);
        }
    }

    /**
     * Posted when an asset cannot be opened: shows the info dialog with only the title and
     * description, after removing the progress dialog.
     */
    static final class ShowTrackInfoRunnable implements Runnable {

        final Audio153375 audio;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio153375 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audio.trackInfoScrollY = 0;
            this.audio.removeDialog(3);
            this.audio.hideRefreshProgress();
            this.audio.updateSeekBar();
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.refreshList();
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 has no item to look up: removes the progress dialog and shows an error
     * toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Audio153375 audio;

        TrackInfoErrorRunnable(Audio153375 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

}
