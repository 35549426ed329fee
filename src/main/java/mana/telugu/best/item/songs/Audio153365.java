/*
 * Runs an audio playlist screen. It shows tracks in a RecyclerView and drives a bound AudioService
 * by sending it start intents, then mirrors the service's state, position and text from broadcasts
 * it receives. The playlist comes straight from bundled resource arrays or, when it is expandable,
 * from a background playlist manager service that loads, expands and saves a JSON file and reports
 * each result by broadcast. Shuffle and repeat choices persist in shared preferences and are
 * pushed to both this screen's list and the service's list. Long-press actions set ringtones after
 * a Write Settings step and a storage-permission step, share tracks, manage cached downloads
 * through AudioCacheService, and show track info through progress dialog 3 and then info dialog 2.
 * Bindings and receivers are set up in onStart and released in onStop.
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
import android.content.res.Resources;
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
 * Hosts the player controls and the track list. It handles control clicks itself and receives row
 * taps and row long-press menu requests from PlaylistAdapter through the two listener interfaces.
 */
public class Audio153365 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener,
        PlaylistAdapter.TrackContextMenuListener {

    private static boolean firstRun = true;

    /**
     * One checker shared by every instance of this screen; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Name of the shared-preferences file that holds the shuffle and repeat choices, so they
     * outlive this instance and are read back by every later one.
     */
    private static final String SHARED_PREFS_NAME = "mana.telugu.best.item.songs.AudioActivity";
    /**
     * Key for the shuffle mode, stored as a ShuffleMode constant name; setShuffleMode writes it
     * and getShuffleMode parses it with valueOf.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Key for the repeat mode, stored as a RepeatMode constant name; setRepeatMode writes it and
     * getRepeatMode parses it with valueOf.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    // Next index to request permission with
    private int pendingRequestCode = -1;

    // Track index to play or set ringtone with
    private int pendingTrackIndex = -1;

    /**
     * Background color for the music_controls bar, kept only when onToolbarSwatchReady receives a
     * value other than -1.
     */
    private int swatchColor;

    /**
     * Channel id whose name fills the fallback share text; it stays -1 until onCreate asks
     * ChannelIdProvider for the default id.
     */
    int listeningSource = -1;

    /**
     * Re-read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each receiver is non-null only from its registration in onStart until onStop unregisters it;
     * the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The view inflated for dialog 2; onPrepareDialog fills its rows and onSaveInstanceState reads
     * the scroll offset of its scrollview child.
     */
    private View trackInfoView;
    /**
     * True from the moment track info is handed to dialog 2 until its OK button or a cancel clears
     * it; saved in the bundle so a recreated screen knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog, captured on save and reapplied by a posted
     * scrollTo when the description row is shown; each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the rows of dialog 2. onPrepareDialog hides the heading,
     * divider and text of any row whose string is null or empty, except the title row, which falls
     * back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; onPrepareDialog(3) reads it
     * to choose a lookup, and the completion paths set it back to null.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; it is cancelled with interruption when the progress dialog is
     * cancelled or the screen is destroyed.
     */
    TrackAsyncTask infoTask;
    /**
     * URL whose last stream-info lookup ended in a parse or bad-response error; isUrlChanged
     * compares new requests with it so that URL is not fetched again. Saved under the
     * "LastBad7Html" key.
     */
    volatile String lastFailedUrl;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceTask mediaLoader;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and compared with the no_track string to decide whether a stopped player blanks
     * the title.
     */
    private String statusText;
    /**
     * These views are looked up lazily and cached; setting one to null, as onStop and playTrack
     * do, makes the next use look it up again.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeTotalView;
    private TextView timeCurrentView;

    /**
     * The list this screen shows. It may be replaced by the playlist manager's copy in
     * PlaylistManagerReceiver, or by the service's own instance in onServiceConnected, after which
     * both sides hold the same object.
     */
    private Playlist playlist;

    // The view showing our playlist
    protected RecyclerView recyclerView;
    // The layout manager for our playlist view
    protected LinearLayoutManager layoutManager;

    /**
     * Request to start track 0 once both the service and the playlist exist; refreshPlaylistView
     * or onServiceConnected, whichever sees both first, consumes and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Whether the list is built by the playlist manager, loaded from its JSON file or expanded in
     * the background, instead of directly from the resource arrays. It decides saving in onStop
     * and reloading in onRestart, and is restored from the bundle.
     */
    private boolean playlistExpandable;

    /**
     * Remembers a request to show the refresh spinner made while refreshItem was still null;
     * onCreateOptionsMenu replays it once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the Refresh item in the options menu; when false, onCreateOptionsMenu removes the
     * item.
     */
    private boolean needRefreshAction;

    /**
     * Refresh menu item whose action view becomes the spinner; null until the menu is built, and
     * again whenever the item was removed.
     */
    private MenuItem refreshItem;

    // Toast for frequently shown messages, to reduce delay caused by creating them
    private Toast toast = null;

    /**
     * Tints for the control buttons and time texts. applyThemeColors overwrites both in onCreate
     * and again when the toolbar swatch is ready, and the shuffle and repeat indicators pick one
     * of the two by mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * audioServiceBound is set when the binder arrives, while bindRequested is set as soon as
     * bindService is called. Together they stop onStart from binding again while a connection is
     * pending and let onStop unbind before one arrives.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    /**
     * Service instance taken from the binder in onServiceConnected. A disconnect does not clear
     * it, only onDestroy does, so the uses below each guard it with a null check.
     */
    private AudioService audioService;

    /**
     * Each flag both adds its long-press menu item in onCreateTrackContextMenu and gates the
     * matching action in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    /**
     * Gates the Share Track long-press item and its action.
     */
    private boolean shareMenuEnabled = true;

    // Whether the Share action is shown in the toolbar
    private boolean showShareAction = true;

    /**
     * Cache service reference set by cacheConnection. While it is null, download and delete
     * requests go to AudioCacheService as start intents instead of direct calls, and cancel and
     * reset-progress requests do nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheStatusTask cacheTask;

    /**
     * Visibility to apply on the next blink tick of the current-time text; flipped after every
     * tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created together with the activity, so runnables posted here run on the UI thread, where
     * dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display when onCreate ran; stays -1 if no display was available.
     */
    private int displayRotation = -1;

    // Request code for onActivityResult()
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Builds the screen in a fixed order: inflate the controls, wire the buttons, set up the list,
     * restore saved state, then get the playlist from resources, from the playlist manager, or
     * from a background job already under way, and finally set up ads and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.APKTOOL_DUMMY_f2);

        // Inflates the control bar into its stub when the layout has one; without the stub,
        // whatever control views the layout already holds are used.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();

            // Hide the layout if we ended up with a null view
            if (stubView == null) {
                // Hide our completely-empty layout to prevent it displaying a border we don't want
                stub.setVisibility(View.GONE);
            }
        }

        // Controls missing from the layout are tolerated: a lookup that returns null just leaves
        // that control without a click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevTrackButton = (ImageButton) findViewById(R.id.prev);
        if (prevTrackButton != null) {
            prevTrackButton.setOnClickListener(this);
        }

        ImageButton nextTrackButton = (ImageButton) findViewById(R.id.next);
        if (nextTrackButton != null) {
            nextTrackButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        // Our RecyclerView always has a fixed size
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // There is no null check here, so the audio_main layout must contain R.id.recycler or this
        // line throws.
        recyclerView.setHasFixedSize(true);
        // Create the LayoutManager for the RecyclerView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Falls back to ChannelIdProvider's default while no channel id has been chosen.
        if (listeningSource == -1) {
            listeningSource = ChannelIdProvider.getDefaultId(this);
        }

        // Set when the saved bundle held a pending info item. Then, as when the info dialog was
        // showing, loadPlaylist gets a maximum age of 0 instead of 1000*60*60*24 = 86,400,000 ms,
        // one day.
        boolean playlistChanged = false;

        // If we have a previous state from which to restore
        if (savedInstanceState != null) {
            // The keys read here mirror the ones written in onSaveInstanceState; an absent key
            // gives false, null or the 0 default.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                playlistChanged = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the last status text back in the title view before any broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so a spinner that was showing before recreation is shown again once the
            // menu is built.
            this.startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // The restored flag is kept only when a background load or expand is under way;
            // otherwise it is recomputed from the resource arrays just below.
            this.playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayPending starts false on every create, so nothing here asks for track 0 to
        // auto-play.
        autoPlayPending = false;

        // If the playlist isn't being loaded or expanded in the background
        if (!Audio153365_PlaylistManager.isLoadingOrExpanding(this)) {
            // Find out if our playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.APKTOOL_DUMMY_9, R.array.APKTOOL_DUMMY_7);

            // If this is an expandable playlist
            if (playlistExpandable) {
                // Enable the Refresh action since the playlist is expandable
                needRefreshAction = true;
                // Load from storage if stored copy exists and is less than 1 day old
                loadPlaylist(this.showingTrackInfo || playlistChanged ?
                        0 : 1000L * 60 * 60 * 24);
            }
            // Otherwise build the playlist from the bundled resource arrays
            else {
                // A non-expandable list is built at once from four parallel resource arrays. Its
                // id string is the same one expandPlaylist gives its master list.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio153365/playlist_620618_601399_153365";
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.APKTOOL_DUMMY_7, R.array.APKTOOL_DUMMY_8,
                        R.array.APKTOOL_DUMMY_6, R.array.APKTOOL_DUMMY_9);
                playlistBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                // Modes come from shared preferences, so a rebuilt list keeps the user's last
                // choice.
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                // Records this class as the list's owner.
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();

                // With a playlist now present, the adapter can be created and the saved scroll row
                // restored.
                refreshPlaylistView();

            }
        }
        // Otherwise playlist is being loaded or expanded in background
        else {
            // On recreation the restored flags stand; on a fresh start they are recomputed as in
            // the branch above, so the Refresh item appears for expandable lists.
            if (savedInstanceState == null) {
                // Find out if our playlist is expandable
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.APKTOOL_DUMMY_9, R.array.APKTOOL_DUMMY_7);
                // Enable the Refresh action since the playlist is expandable
                needRefreshAction = this.playlistExpandable;
            }
            // The options menu may not exist yet, in which case showRefreshSpinner only records
            // startProgressWhenReady for onCreateOptionsMenu to act on.
            if (Audio153365_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Set up to control the volume of our stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads go into contentAdLayout; what is shown there is left to AdManager.
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.setupAds(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a real text color.
        applyThemeColors(-1);
    }

    /**
     * Writes the state that onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only while a lookup is in progress; onCreate treats its
        // presence as a reason to load the saved list with a maximum age of 0.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // Written even when null; onCreate then gets null back from getString.
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise no
        // TrackInfoScrollY key is written and onCreate restores 0.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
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
        outState.putString("StatusText", statusText);
    }

    /**
     * Nothing extra is restored here, since onCreate already read every key from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs before each display of the options menu, so the checked radio items reflect the stored
     * modes at that moment.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Find the SHUFFLE submenu
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem subMenuItem = submenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        // Find the REPEAT submenu
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                // Unknown modes fall back to the Off item, the same as OFF itself.
                int subMenuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        subMenuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        subMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subMenuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = submenu.findItem(subMenuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the options menu: Share is either pinned to the toolbar or removed, and Refresh is
     * kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate our menu from the resources
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction) {
            // If we can get a reference to the Share menu item
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Set the Share action to always appear in the toolbar
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // Otherwise hide the Share action
        else {
            menu.removeItem(R.id.share);
        }

        // Only here does refreshItem get a value, and a spinner request made before the menu
        // existed is replayed now.
        if (this.needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // If we requested that the refresh spinner be shown
            if (startProgressWhenReady) {
                // Show the spinner
                showRefreshSpinner();
            }
        } else {
            // Nulled so later spinner calls only record the request instead of touching an item
            // that was removed.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Allow superclass to create its menu items also
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Any item left unhandled also goes to the superclass; this includes the two shuffle items,
     * whose branches do not set handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle event
        boolean handled = false;

        // Switch based on the item's resource ID
        switch (item.getItemId()) {
            // If it's the Stop action
            case R.id.stop:
                // If we have an existing audioService
                if (this.audioService != null) {
                    // Stopping goes through a start intent carrying the service's own stop action
                    // instead of a direct call.
                    Intent intent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // If it's the Refresh action
            case R.id.refresh:
                // Save playback state
                savePlaybackState();
                // Reload remote playlist
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items count as handled only when a playlist exists; without one they also
            // reach the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Always shows the no-current-track message.
            case R.id.goto_current_track:
                Toast noTrackToast = Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG);
                noTrackToast.show();
                handled = true;
                break;

            // If it's the Share action
            case R.id.share: {
                // Share text: the service's now-playing text, when non-empty and not the no_track
                // string, becomes the listening_to sentence, and a web URI of the current item is
                // appended after a space. Example: text "Song A" with a web uri gives the
                // listening sentence for Song A, a space, then the uri.
                String trackNameWithMaybeUrl = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    AudioItem currentItem = null;

                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        trackNameWithMaybeUrl =
                                getString(R.string.listening_to, trackName);
                    }

                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (trackNameWithMaybeUrl.length() > 0) {
                            trackNameWithMaybeUrl += " ";
                        }
                        trackNameWithMaybeUrl += currentItem.uri;

                    }
                } else if (this.playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a loaded track in the service, the playlist's current item supplies
                    // the text through getListeningText.
                    trackNameWithMaybeUrl =
                            getListeningText(playlist.getCurrentItem());
                }

                // If we have no text yet, fall back to the app's name
                String text = trackNameWithMaybeUrl;
                // Empty text, for example a loaded track with no usable now-playing text and no
                // web URI, falls back to the listening_to sentence built from the channel name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ChannelIdProvider.getName(this, this.listeningSource));
                }

                // Create the intent that will share the track details with other apps
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                // Trigger the handling of our intent
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Binds to the audio service and registers the three receivers; onStop undoes each of these,
     * so the two methods must stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the type of player to use
        this.playerType = PodcastPreferences.getPlayerType(this);

        // If we're not already connected to our AudioService
        if ( !(this.audioServiceBound || this.bindRequested) ) {
            // Create the Intent with which to connect to the audio music service
            this.bindRequested = true;
            // The START intent with player type 0 goes to AudioService, and BIND_AUTO_CREATE
            // creates the service if it is not already running.
            Intent startIntent = new Intent("mana.telugu.best.item.songs.audio.action.START", null,
                    Audio153365.this, AudioService.class);
            startIntent.putExtra("mana.telugu.best.item.songs.extra.PLAYER_TYPE", 0);
            // Bind to the audio service
            bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receives the audio service's state, now-playing text, position, track and error
        // broadcasts, only while the screen is started.
        if (this.audioServiceReceiver == null) {
            // Setup a filter for the broadcast Intents we want to receive
            IntentFilter audioServiceIntentFilter =
                    new IntentFilter("mana.telugu.best.item.songs.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("mana.telugu.best.item.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("mana.telugu.best.item.songs.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("mana.telugu.best.item.songs.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("mana.telugu.best.item.songs.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                // Register it with our Activity
                registerReceiver(this.audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        // Receives the ringtone service's success and error broadcasts.
        if (this.setRingtoneReceiver == null) {
            // Setup a filter for the broadcast Intents we want to receive
            IntentFilter setRingtoneServiceIntentFilter =
                    new IntentFilter("mana.telugu.best.item.songs.SetRingtoneService.RINGTONE_SET");
            setRingtoneServiceIntentFilter.addAction("mana.telugu.best.item.songs.SetRingtoneService.ERROR");
            setRingtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                // Register it with our Activity
                registerReceiver(this.setRingtoneReceiver, setRingtoneServiceIntentFilter);
            }
        }

        // Receives the playlist manager's loaded, not-loaded, saved, expanded and error results.
        if (this.playlistManagerReceiver == null) {
            // Setup a filter for the broadcast Intents we want to receive
            IntentFilter playlistManagerServiceIntentFilter = new IntentFilter(
                    "mana.telugu.best.item.songs.Audio153365.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerServiceIntentFilter.addAction(
                    "mana.telugu.best.item.songs.Audio153365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerServiceIntentFilter.addAction(
                    "mana.telugu.best.item.songs.Audio153365.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerServiceIntentFilter.addAction(
                    "mana.telugu.best.item.songs.Audio153365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerServiceIntentFilter.addAction(
                    "mana.telugu.best.item.songs.Audio153365.PlaylistManager.broadcast.ERROR");
            playlistManagerServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                // Register it with our Activity
                registerReceiver(this.playlistManagerReceiver,
                        playlistManagerServiceIntentFilter);
            }
        }

        // Resyncs the seek bar with the known service state; while no service reference is held
        // yet, this only disables the bar.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels cache work, unbinds, unregisters every
     * receiver and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // If the playlist can be expanded but is not currently being saved or
        // expanded on a background thread
        if (this.playlistExpandable &&
                !Audio153365_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist to internal storage so we can quickly load it
            // on next app launch
            savePlaylist();
        }

        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no redraw follows.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // If we have an existing connection to the audio music service
        if (this.audioServiceBound || this.bindRequested) {
            // Cancel our connection to the audio music service, or the bind still pending
            unbindService(this.audioConnection);
            // Both flags are cleared so the next onStart binds again.
            this.audioServiceBound = false;
            this.bindRequested = false;
        }

        // If we have an existing Broadcast Receiver registered
        if (this.audioServiceReceiver != null) {
            // Unregister it
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        // If we have an existing Broadcast Receiver registered
        if (this.setRingtoneReceiver != null) {
            // Unregister it
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        // If we have an existing Broadcast Receiver registered
        if (this.playlistManagerReceiver != null) {
            // Unregister it
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Let go of views for garbage collection
        trackTitleView = null;
        // Dropping the views makes later calls look them up again; with trackTitleView null, the
        // next updateSeekBar with a loaded track also refills the title.
        seekBar = null;

        // Hide the refresh spinner
        hideRefreshSpinner();
    }

    /**
     * Saves the scroll row and player state on every pause, so refreshPlaylistView can restore the
     * list position later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // Forget whether the config has been retained
        configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause clears the
        // mark again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any info lookup so its listener does not act on a destroyed screen, and stops the
     * blink timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;

        this.audioService = null;
        // blinkTask is a field set at construction, so it is non-null here.
        this.blinkTask.stop();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens that may serve as this screen's parent, from the
        // activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // Layout for the whole screen; onCreate requires it to contain the recycler view.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * On return from the background, an expandable list checks what the playlist manager finished
     * meanwhile, since the receivers were unregistered while stopped. EXPANDED starts a new
     * expand; SAVED loads the file with a one-day limit of 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist can be expanded
        if (this.playlistExpandable) {
            // Ads are refreshed only for expandable lists, alongside the status check.
            AdManager.refresh();
            // Read the saved status of any Playlist Manager tasks
            // that we might have been waiting for
            PlaylistStatus status = Audio153365_PlaylistManager.readStatus(this);
            // If the status of the background task indicates the playlist
            // has been expanded
            if (status == PlaylistStatus.EXPANDED) {
                // Show the Refresh spinner and refresh the playlist
                expandPlaylist();
            }
            // Otherwise if the status of the background task indicates the playlist
            // has been saved, but not expanded
            else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist, but consider it
                // too old if it was saved over a day ago
                loadPlaylist(1000L*60*60*24);
            }
        }
    }

    /**
     * Left empty and without a super call, so leaving the screen runs nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    // Called by Android when the activity has finished an attempt to start another activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If we asked the user to enable the Write Settings permission
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // If the user enabled the Write Settings permission
            if (canWriteSettings()) {
                // If we have a pending action for an actual request code
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    // Resumes the stored action: requestStorageForTrack now checks the storage
                    // permission and sets the sound, with the code and row kept while the user was
                    // in system settings.
                    requestStorageForTrack(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                // Write Settings is still not allowed, so the pending action is dropped.
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches long-press actions by group id: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * info, 11 and 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 reset
     * position, 19 delete cached file. The item id carries the row position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Set default result - in case selected item is not ours
        boolean handled = false;

        // Get the resource ID for the selected item
        int itemGroupId = item.getGroupId();
        int itemId = item.getItemId();

        // An item id of -1 carries no position, so nothing is dispatched and only the superclass
        // sees it.
        if (itemId != -1) {
            // Switch based on the item's ID
            switch (itemGroupId) {
                // If it's the Set Ringtone action
                case 1:
                    // If the set ringtone capability is enabled
                    if (this.ringtoneMenuEnabled) {
                        // If permission has already been granted
                        if (canWriteSettings()) {
                            // Writing system settings is already allowed, so the flow goes
                            // straight to the storage-permission step.
                            requestStorageForTrack(1, itemId);
                        }
                        // Otherwise need to request permission
                        else {
                            // Asks the user to allow Write Settings first; onActivityResult
                            // resumes with code 1 and this row.
                            requestWriteSettings(1, itemId);
                        }
                    }
                    // Reported as handled even when the feature is off, so the superclass never
                    // sees these groups.
                    handled = true;
                    break;

                // If it's the Set Notification Sound action
                case 2:
                    // If the set notification sound capability is enabled
                    if (this.notificationMenuEnabled) {
                        // If permission has already been granted
                        if (canWriteSettings()) {
                            requestStorageForTrack(2, itemId);
                        }
                        // Otherwise need to request permission
                        else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    handled = true;
                    break;

                // If it's the Set Alarm Sound action
                case 3:
                    // If the set alarm sound capability is enabled
                    if (this.alarmMenuEnabled) {
                        // If permission has already been granted
                        if (canWriteSettings()) {
                            requestStorageForTrack(3, itemId);
                        }
                        // Otherwise need to request permission
                        else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    handled = true;
                    break;

                // If it's the Share Track action
                case 4:
                    // If the share capability is enabled
                    if (this.shareMenuEnabled) {
                        // Shares the listening text for the chosen row; the fallback to the
                        // channel name mirrors the toolbar Share action.
                        Intent shareIntent = null;
                        AudioItem selectedItem = null;
                        if (this.playlist != null) {
                            // Get the selected item
                            selectedItem = this.playlist.getItem(itemId);

                            if (selectedItem != null) {
                                String text = getListeningText(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ChannelIdProvider.getName(this, this.listeningSource));
                                }

                                // Create the intent that will share the track details with other apps
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast noTrackToast = Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                noTrackToast.show();
                            }
                        } else {
                            Toast noTrackToast = Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG);
                            noTrackToast.show();
                        }
                        // If we were able to create the intent
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                // If it's the Track Info action
                case 6:
                    if (this.playlist != null) {
                        // Get the selected item
                        AudioItem selectedItem = this.playlist.getItem(itemId);

                        // If we could get the selected item
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();

                            // Stores the row's item and opens progress dialog 3;
                            // onPrepareDialog(3) then starts the lookup for pendingItem.
                            this.pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                case 11:
                    // Only downloadable non-live items are downloaded. Group 11 asks for autoplay
                    // once the file is cached and group 12 does not, each either through the bound
                    // service or through a DOWNLOAD intent.
                    if (this.playlist != null) {
                        // Get the selected item
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        // If we could get the item
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // The third argument pairs with the AUTOPLAY extra of the intent
                                // path below: true here, false for group 12.
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                // Download the selected audio URL to the cache and autoplay when ready
                                // Create the intent with which to launch the download
                                Intent intent = new Intent("mana.telugu.best.item.songs.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("mana.telugu.best.item.songs.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("mana.telugu.best.item.songs.extra.AUTOPLAY", true);
                                // Start the download service
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    if (this.playlist != null) {
                        // Get the selected item
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        // If we could get the item
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                // Download the URL only to the cache
                                // Create the intent with which to launch the download
                                Intent intent = new Intent("mana.telugu.best.item.songs.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("mana.telugu.best.item.songs.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("mana.telugu.best.item.songs.extra.AUTOPLAY", false);
                                // Start the download service
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // If it's the Cancel Download action
                case 13:
                    // Cancelling needs the bound cache service. With none bound, the action is
                    // reported handled without doing anything.
                    if (this.playlist != null && this.audioCacheService != null) {
                        // Get the selected item
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        // If we could get the item
                        if (selectedItem != null) {
                            this.audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // If it's the Play action
                case 14:
                    // Groups 14 and 15 both start the chosen row through playTrack.
                    playTrack(itemId);
                    handled = true;
                    break;

                // If it's the Play action
                case 15:
                    playTrack(itemId);
                    handled = true;
                    break;

                // If it's the Panel Pause action
                case 16:
                    // If the clicked track is the current track
                    if (this.audioService != null && this.playlist != null &&
                            this.playlist.matches(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(itemId)) {
                        // If we have an existing audioService
                        if (this.audioService != null) {
                            // Applies only when the row is the current track of the list the
                            // service holds; the start position is reset and auto-resume turned
                            // off before the pause intent goes out.
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);

                            Intent intent = new Intent(this.audioService.getPauseAction(), null,
                                    this, this.audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;

                // If it's the Panel Stop action
                case 17:
                    // If the clicked track is the current track
                    if (this.audioService != null && this.playlist != null &&
                            this.playlist.matches(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(itemId)) {
                        // If we have an existing audioService
                        if (this.audioService != null) {
                            // Same checks and resets as the pause action, followed by the stop
                            // intent.
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);

                            Intent intent = new Intent(this.audioService.getStopAction(), null,
                                    this, this.audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;

                // If it's the Reset Position action
                case 18: {
                    // Reset needs the service and a playlist. For the current track it seeks to 0
                    // and zeroes the cached progress; for any other row it only zeroes the cached
                    // progress, which needs the cache service. The list is redrawn only when
                    // something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean updated = false;

                        // If the clicked track is the current track
                        if (this.playlist.matches(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            // If we have a reference to the Cache Service that manages the Cache
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                // Redraw the list
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // If it's the Delete Cached Audio File action
                case 19:
                    if (this.playlist != null) {
                        // Get the selected item
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        // If we could get the item
                        if (selectedItem != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent carrying the row's uri goes to AudioCacheService.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                // Delete any cached audio file for the selected URL
                                Intent deleteIntent = new Intent("mana.telugu.best.item.songs.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("mana.telugu.best.item.songs.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }

        // Allow superclass's processing if we didn't handle the event
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Builds the long-press menu for one row. Each item is added with its action as group id and
     * the row position as item id, which onContextItemSelected decodes; a missing playlist or
     * invalid position gives an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int itemPosition) {
        // If the playlist is non-null and the position is valid
        if (this.playlist != null && this.playlist.isValidIndex(itemPosition)) {
            AudioItem selectedItem = this.playlist.getItem(itemPosition);
            if (selectedItem != null) {
                // Set the item title as the context menu header
                contextMenu.setHeaderTitle(selectedItem.title);
                // Track Info is offered only when the row's item exists, with its title as the
                // header.
                contextMenu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // If context menu items for setting ringtones are enabled and
            // the device has a phone radio
            if (this.ringtoneMenuEnabled && hasPhoneRadio()) {
                // Ringtone also needs a phone radio; notification and alarm sounds do not.
                contextMenu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }

            // If context menu items for setting notifications are enabled
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            // If context menu items for setting alarms are enabled
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                contextMenu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates the two managed dialogs: 2 shows gathered track info and 3 is the indeterminate
     * progress shown during a lookup. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and scrollview.
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Audio153365.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio153365.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                // Create the dialog we use to tell the user we're getting
                // the info of a track
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                dialog = gettingInfoDialog;
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                // Cancelling the progress dialog drops a running lookup together with pendingItem;
                // with no task in flight, the dialog just closes and pendingItem stays.
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If the track info task is not null
                        if (Audio153365.this.infoTask != null) {
                            // Cancel the task and set it to null
                            Audio153365.this.infoTask.cancel(true);
                            Audio153365.this.infoTask = null;
                            // Set the pending item to null
                            Audio153365.this.pendingItem = null;
                            // Remove the dialog
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, fills the rows from the trackInfo fields; for dialog 3, starts the lookup that
     * fits pendingItem. It runs on every showDialog, so content follows the fields as they are at
     * that moment.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Rows are filled only while showingTrackInfo is set and the view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text.setText(this.trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, shoutcast and description rows follow one pattern: heading,
                // divider and text are shown together when the string is non-empty and hidden
                // together otherwise.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The stored offset is applied in a posted runnable, which runs after this
                        // call returns and after the new description text is set.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio153365.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The lookup needs pendingItem; after a restore it is the parceled item from the
            // bundle.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams are queried for stream metadata by URL; other items have their
                // details read from a bundled asset or from the remote file.
                if (item.type.isLiveStream()) {
                    // A URL equal to lastFailedUrl is not fetched again. The dialog then shows only
                    // the item's own title and description.
                    if (isUrlChanged(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoCallback(this, item);
                        TrackInfoTask task = new TrackInfoTask(listener);
                        infoTask = task;
                        // TrackInfoCallback receives the result and, for parse or bad-response
                        // errors, records the URL.
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    InfoListener listener = new InfoReadyListener(this, item);
                    // Assets are opened as file descriptors, with the playlist folder as a path
                    // prefix; for example folder "music" and uri "a.mp3" open "music/a.mp3", and
                    // with no folder the uri is used as is.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String url = item.uri;
                            String folderName = this.playlist != null ? this.playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                url = folderName + "/" + url;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // The asset cannot be opened: clear the lookup state, close the
                            // progress dialog and show the item's title and description only.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other non-live item is looked up remotely by its uri.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // There is nothing to look up, as after a restore without a pending item, so just
                // close the progress dialog and say so.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }

    }

    /**
     * Taps on rows start playback; negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        // If the item position is valid
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color; the theme colors are still reapplied with the given text
        // color.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts; its body is
     * empty, so receiving them changes nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors audio service broadcasts on screen. Each broadcast is ignored unless
     * isServicePlaying reports that the service holds this screen's list, so playback of another
     * list never moves this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();

            if (isServicePlaying()) {
                if ("mana.telugu.best.item.songs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = i.getStringExtra("mana.telugu.best.item.songs.extra.STATE");
                    // The STATE extra carries a PlaybackState constant name, parsed with valueOf.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Stopped resets the bar and time, shows Play, ends any blink with the
                        // time left visible, and blanks the title unless it already reads
                        // no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                if (timeCurrentView != null) {
                                    blinkTask.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing shows the now-playing text, switches to Pause and zeroes the
                        // position while the track loads.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinkTask != null) {
                                if (timeCurrentView != null) {
                                    blinkTask.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;

                        // Playing resyncs the bar, which also schedules progressUpdater, and stops
                        // the blink.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null) {
                                if (timeCurrentView != null) {
                                    blinkTask.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Paused shows Play and starts blinking the current time; the other states
                        // stop the blink and force the time visible.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Redrawn after every state change so rows can reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("mana.telugu.best.item.songs.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates need the cached seekBar; the value is in the same units as
                    // the bar's max, which comes from getDuration.
                    if (seekBar != null) {
                        int seekPosition = i.getIntExtra("mana.telugu.best.item.songs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormat.format(seekPosition));
                    }
                } else if ("mana.telugu.best.item.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text shows no_track. Non-empty text while the service is
                    // stopped is blanked unless the title already reads no_track; for example,
                    // with "Song" showing, a new text "Next" while stopped gives an empty title.
                    String newText = i.getStringExtra("mana.telugu.best.item.songs.extra.NOW_PLAYING_TEXT");
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                newText = "";
                            }
                        }
                    }
                    setTrackTitle(newText);
                } else if (!"mana.telugu.best.item.songs.broadcast.TRACK_CHANGED".equals(action)
                        && "mana.telugu.best.item.songs.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED gets no branch of its own; only ERROR reaches here, and its
                    // message replaces the title when present.
                    String newText = i.getStringExtra("mana.telugu.best.item.songs.extra.ERROR_MESSAGE");
                    if (newText != null) {
                        setTrackTitle(newText);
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
     * Applies results from the playlist manager. A loaded or expanded list replaces this screen's
     * list, a failed load starts an expand, an expand error hides the spinner, and a save needs no
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();

            if ("mana.telugu.best.item.songs.Audio153365.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the service is using our playlist (or none)
                boolean audioServicePlaylistWasSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(Audio153365.this.playlist));

                // The flag above is computed from the old list before it is replaced. The stored
                // modes are read now and put on the new list, so the user's preferences win over
                // whatever the loaded list holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio153365_PlaylistManager.getCurrentPlaylist();
                // If the playlist could be read
                if (playlist != null) {
                    Audio153365.this.playlist = playlist;
                    Audio153365.this.playlist.repeatMode = repeatMode;
                    Audio153365.this.playlist.shuffleMode = shuffleMode;

                    // The service is pointed at the new list, keeping its current track where
                    // possible, before the view is refreshed.
                    syncServicePlaylist(Audio153365.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist
                    savePlaylist();

                    // A service that held the old list, or no list, is handed the new instance
                    // with start position 0.
                    if (audioServicePlaylistWasSame) {
                        audioService.setPlaylist(Audio153365.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused service on this list starts the time blinking, as
                    // onServiceConnected also does.
                    if (audioService != null && isServicePlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("mana.telugu.best.item.songs.Audio153365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager cannot supply a saved list, an expand starts instead, which
                // also shows the spinner.
                expandPlaylist();
            } else if ("mana.telugu.best.item.songs.Audio153365.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Whether the service is using our playlist (or none)
                boolean audioServicePlaylistWasSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(Audio153365.this.playlist));

                // Same replacement as for a loaded list but without savePlaylist, because
                // expandPlaylist asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio153365_PlaylistManager.getCurrentPlaylist();
                // If the playlist could be read
                if (playlist != null) {
                    Audio153365.this.playlist = playlist;
                    Audio153365.this.playlist.repeatMode = repeatMode;
                    Audio153365.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio153365.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (audioServicePlaylistWasSame) {
                        audioService.setPlaylist(Audio153365.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden whether or not a list could be read.
                hideRefreshSpinner();
            } else if (!"mana.telugu.best.item.songs.Audio153365.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "mana.telugu.best.item.songs.Audio153365.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus constant name; only ERROR_EXPANDING has a
                // handler.
                String status =
                        i.getStringExtra("mana.telugu.best.item.songs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Hide the refresh spinner
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and the live playback
     * state off the UI thread, and asks for a redraw when any record changed. It reaches the
     * playlist and both services through its activity field, which must be set before execute.
     */
    final class CacheStatusTask extends AsyncTask {

        Audio153365 activity;

        @Override
        protected final Object doInBackground(Object[] o) {
            boolean updated;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (this.activity.playlist != null &&
                    this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service, each record is also aligned with what the service is playing.
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist =
                            this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service is on another list, no item is current. AudioItem.empty()
                    // gives matches something to compare against.
                    AudioItem currentItem = isCurrentPlaylist
                            ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = this.activity.playlist.size();
                    updated = false;
                    // The loop stops early once the task is cancelled; the remaining items wait
                    // for a later run.
                    for (int i = 0; i < playlistCount && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;

                            boolean isCurrentItem = item.matches(currentItem);

                            // If the file is known to the cache
                            if (this.activity.audioCacheService.isCached(itemUrl)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUrl);

                                // If marked as downloaded but the cache file can't be confirmed
                                if (cacheItem.downloaded &&
                                        !(cacheEnabled && this.activity.cachedFileExists(itemUrl))) {
                                    // A record marked downloaded whose file is missing, or whose
                                    // storage is unavailable, is set back to not downloaded.
                                    this.activity.audioCacheService.setDownloaded(itemUrl, false);
                                    updated = true;
                                }

                                CacheItem.Status status = cacheItem.state;

                                // With auto-download on, queued downloadable non-live items start
                                // downloading; records marked PLAYING or STREAMING that no longer
                                // belong to the current item are set to STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Download the URL in the background
                                        this.activity.audioCacheService.download(item.uri,
                                                false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(itemUrl,
                                            CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // set above.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(itemUrl,
                                                CacheItem.Status.STREAMING);
                                        updated = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(itemUrl,
                                                CacheItem.Status.PLAYING);
                                        updated = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(itemUrl,
                                            CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded check runs, since no item can be
                    // current.
                    int playlistCount = this.activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < playlistCount && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;

                            // If marked as downloaded but the cache file can't be confirmed
                            if (this.activity.audioCacheService.isCached(itemUrl) &&
                                    this.activity.audioCacheService.getItem(itemUrl).downloaded &&
                                    !(cacheEnabled && this.activity.cachedFileExists(itemUrl))) {
                                this.activity.audioCacheService.setDownloaded(itemUrl, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                updated = false;
            }

            // Autoboxed to a Boolean, which onPostExecute casts back and unboxes.
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // If the task was not interrupted
            // before it had a chance to complete
            if (!this.isCancelled() && updated.booleanValue()) {
                // The list is redrawn only after a run that finished uncancelled and changed at
                // least one record.
                if (this.activity.recyclerView != null) {
                    // Redraw the list
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * No cleanup is needed; a cancelled run's result is simply dropped.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds the "listening to" text used when sharing the given track.
     * @param trackValue
     *            a possibly-null reference to a {@code AudioItem} object that
     *            holds the track details to display in the text.
     * @return the listening text that should be shown to users
     */
    private String getListeningText(AudioItem trackValue) {
        // Builds the text from the title, a parenthesised detail list and a web uri. Example:
        // title "Song", album "Al", artist "Ar", no year gives "Song (Al, Ar)"; artist alone gives
        // "Song (Ar)"; a web uri adds a space and the uri. With no title the uri alone is used.
        String text = "";
        if (trackValue != null) {
            String title = trackValue.title;
            // If the title is not null and has non-zero length
            if (title != null && title.length() > 0) {
                text = title;

                // Get the rest of the details needed to show Album, Artist and Year
                String album = trackValue.album;
                String artist = trackValue.artist;
                String year = trackValue.year;

                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeYear = year != null && year.length() > 0;

                // If we can include the album, artist, or year
                if (includeAlbum || includeArtist || includeYear) {
                    text += " (";
                    // If we can include the album title
                    if (includeAlbum) {
                        text += album;
                        // If we can include the artist name also
                        if (includeArtist) {
                            text += ", " + artist;
                        }
                        // If we can include the year also
                        if (includeYear) {
                            text += ", " + year;
                        }
                    }
                    // Otherwise if we can include the artist name
                    else if (includeArtist) {
                        text += artist;
                        // If we can include the year also
                        if (includeYear) {
                            text += ", " + year;
                        }
                    }
                    // Otherwise if we can include the year
                    else if (includeYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (trackValue.hasWebUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += trackValue.uri;
                }
            }
            // Otherwise if we have a URL to use for the title
            else if (trackValue.uri != null && trackValue.uri.length() > 0) {
                text = trackValue.uri;
            }
        }
        // Always returns the listening_to string formatted with the text, even when that text is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step of the set-sound flow. It stores the code and row, then asks for the storage
     * permission, directly or after a rationale dialog, finishing in onRequestPermissionsResult;
     * if already granted it sets the sound at once and clears the pending state. Codes: 1
     * ringtone, 2 notification, 3 alarm.
     */
    private void requestStorageForTrack(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // If the permission for writing the SD card is not granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // If we should explain why the request is being made
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog uses one handler for both buttons; only the positive button
                // goes on to request the permission, with the stored code as request code.
                String message = getString(
                        R.string.file_save_permission_request);
                DialogInterface.OnClickListener yesHandler =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask for permission
                                        ActivityCompat.requestPermissions(Audio153365.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio153365.this.pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio153365.this.pendingRequestCode = -1;
                                        Audio153365.this.pendingTrackIndex = -1;
                                        break;

                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelHandler =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio153365.this.pendingRequestCode = -1;
                                Audio153365.this.pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(message, yesHandler, cancelHandler);
            }
            // No explanation needed; request the permission
            else {
                // Ask for permission
                ActivityCompat.requestPermissions(Audio153365.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        // Otherwise the permission is already granted
        else {
            // Any other code sets nothing; the pending state is cleared either way.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    // Handler for user permission being confirmed or denied
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 are the set-sound requests; the stored row is used because the result
        // carries none. The pending state is cleared afterwards whatever the outcome, including
        // for codes passed to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     * @param maxAgeMillis
     *            the maximum age allowed for the saved playlist in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for
        // PlaylistManagerReceiver; the file name is the same one savePlaylist and expandPlaylist
        // use.
        Intent intent = new Intent("mana.telugu.best.item.songs.Audio153365.PlaylistManager.action.LOAD", null,
                Audio153365.this, Audio153365_PlaylistManager.class);
        // Set the file the playlist is saved in
        intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", "Audio153365_playlist.json");
        // Set the maximum age of the saved playlist
        intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmHandler, DialogInterface.OnCancelListener cancelHandler) {
        // The same listener serves OK and Cancel and tells them apart by the button id it
        // receives; closing the dialog without a button calls cancelHandler.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmHandler)
                .setNegativeButton(android.R.string.cancel, confirmHandler)
                .setOnCancelListener(cancelHandler);
        AlertDialog dialog = builder.create();

        // Display the dialog
        dialog.show();
    }

    /**
     * Last step of the set-sound flow, checked in order: storage mounted, a playlist, a valid row,
     * not a live stream, and a phone radio when the type is ringtone. Each failure shows its own
     * toast; success hands the item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Bail out if can't access external storage
        String sdcardStateString = Environment.getExternalStorageState();
        if ( ! Environment.MEDIA_MOUNTED.equals(sdcardStateString) ) {
            Toast externalStorageErrorToast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            externalStorageErrorToast.show();
        } else if (this.playlist != null) {
            // Get the selected item
            AudioItem selectedItem = this.playlist.isValidIndex(trackIndex)
                    ? this.playlist.getItem(trackIndex) : null;
            if (selectedItem != null) {
                boolean isLiveStream = selectedItem.type.isLiveStream();
                if (isLiveStream) {
                    String error = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                    Toast liveStreamErrorToast = Toast.makeText(this, error,
                            Toast.LENGTH_LONG);
                    liveStreamErrorToast.show();

                }
                // Bail out if we can't set ringtones on WiFi-only Android devices
                else if (! (hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                    // Only TYPE_RINGTONE needs a phone radio: for TYPE_NOTIFICATION the second
                    // operand is true, so the check passes on a device without one.
                    Toast ringtoneErrorToast = Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                    ringtoneErrorToast.show();
                }
                // Otherwise we can set the ringtone
                else
                {
                    // Start the service Intent that will set the ringtone
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("mana.telugu.best.item.songs.SetRingtoneService.AUDIO_ITEM",
                            selectedItem);
                    setRingtoneIntent.putExtra("mana.telugu.best.item.songs.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    setRingtoneIntent.putExtra("mana.telugu.best.item.songs.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    // SetRingtoneReceiver listens for this service's RINGTONE_SET and ERROR
                    // broadcasts.
                    startService(setRingtoneIntent);
                }
            }
            else {
                Toast noTrackErrorToast = Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                noTrackErrorToast.show();
            }
        }
        else {
            Toast noTrackErrorToast = Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG);
            noTrackErrorToast.show();
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no separate grant for writing system settings, so the answer stays
        // true.
        boolean granted = true;
        // If this is Marshmallow or newer
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * First step of the set-sound flow while Write Settings is not allowed: it explains, then
     * opens this app's Write Settings page, and onActivityResult with REQUEST_WRITE_SETTINGS
     * continues. Declining or cancelling clears the pending state.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener yesHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Display the system settings for Write Settings for this app
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The page is opened for this app's own package.
                        intent.setData(Uri.parse("package:mana.telugu.best.item.songs"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio153365.this.pendingRequestCode = -1;
                        Audio153365.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio153365.this.pendingRequestCode = -1;
                Audio153365.this.pendingTrackIndex = -1;
            }
        };
        // Show dialog explaining we will be taking the user to the Write Settings
        // system page for this application and asking if this is OK
        showConfirmDialog(message, yesHandler, cancelHandler);
    }

    /**
     * Name used in the error toasts; only the three RingtoneManager types are accepted, and any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String text;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return text;
    }

    private boolean hasPhoneRadio() {
        // Defaults to true when no TelephonyManager is available, so only a reported
        // PHONE_TYPE_NONE counts as lacking a radio.
        boolean hasPhoneRadio = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // If we can get a reference to the Telephony Manager
        if (telephonyManager != null) {
            // If the phone type is TelephonyManager.PHONE_TYPE_NONE
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                // Then the device is a WiFi-only device that
                // cannot set ringtones
                hasPhoneRadio = false;
            }
        }
        return hasPhoneRadio;
    }

    private boolean cachedFileExists(String url) {
        // False without a cache service or for a null or empty url; otherwise checks the file at
        // the path the cache service gives for the url.
        return this.audioCacheService != null && url != null && url.length() > 0
                && new File(this.audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Plays one row: moves the playlist cursor, then, when a service reference exists, gives the
     * service this list and a play intent with the index. The item comes from the adapter, so a
     * missing adapter or item stops after the cursor move.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The recycler view must exist here; its adapter may still be null before a playlist
        // arrives.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Get the selected media item
        AudioItem selectedItem = adapter != null ?
                adapter.getItem(trackIndex) : null;

        if (selectedItem != null) {
            // If we have an existing audioService
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                // Playback starts from the beginning and does not auto-resume a saved position.
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);
                // Ask the AudioService to play the selected track
                Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
                intent.putExtra("mana.telugu.best.item.songs.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Let the track title view be looked up again
                this.trackTitleView = null;

                // If we are not yet connected to the audio music service
                if (!this.audioServiceBound) {
                    // If the binder has not arrived yet, the play intent also serves as the bind
                    // intent; otherwise the bar is resynced at once.
                    this.bindRequested = true;
                    bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                }
                // Otherwise we are already connected to the audio music service
                else {
                    // Update the SeekBar object based on the state of the AudioService object
                    updateSeekBar();
                }
            }
        }
    }

    // Points the audio service at the given playlist, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until a service is bound. A null newPlaylist leaves the service's list and
        // startPosition untouched.
        if (this.audioService != null && newPlaylist != null) {
            // The checks below run only when the service already holds a list; a service with no
            // list is just given newPlaylist further down.
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.syncState();
                if (!audioServicePlaylist.isSameAs(this.playlist)) {
                    // A service playing some other playlist keeps it. The method returns before
                    // setPlaylist, so startPosition is not reset either.
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list points at index 3 but a different item is
                    // playing, so the playing item is looked up in newPlaylist by item, then by
                    // uri, and a valid result becomes newPlaylist's current index.
                    int newCurrentTrackPosition = audioServicePlaylist.getCurrentIndex();
                    if (newCurrentTrackPosition == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(newCurrentTrackPosition),
                                    this.audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = this.audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            newCurrentTrackPosition = newPlaylist.indexOf(nowPlayingItem);
                            if (newCurrentTrackPosition == -1) {
                                newCurrentTrackPosition = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            newCurrentTrackPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newCurrentTrackPosition)) {
                        newPlaylist.setCurrentIndex(newCurrentTrackPosition);
                    }
                }
                // The new list takes on the service's playback state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist at all. startPosition starts from zero
            // for the new list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Connection to AudioService; bindService is called for it in onStart and playTrack, and
     * onStop unbinds it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Invoked when the audio service delivers a binder to us
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object itself, so the calls below go
            // straight to it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            // Update the SeekBar object based on the state of the AudioService object
            updateSeekBar();

            // A service that is already paused on this screen's list when the connection arrives
            // starts the blinking time at once.
            if (isServicePlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // If the service has no playlist yet
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // A service without a list, or with an empty one, takes this screen's list
                    // from the start.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Otherwise the service already has a playlist
                else {
                    // If it is the same as ours, use the service's copy
                    if (playlist.matches(audioServicePlaylist)) {
                        // Adopting the service's instance makes later mode and cursor changes made
                        // on either side visible to both.
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // autoPlayPending asks for track 0 once both the service and the playlist exist. It
                // is cleared after that one use.
                if (autoPlayPending) {
                    // Cleared right after use so the auto-play happens at most once.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed from the stored modes once a service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it switches the service to this screen's own
     * cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Invoked when the audio cache service delivers a binder to us
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Switch our cache file to the one for this activity
            audioCacheService.switchCache("Audio153365_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            mediaLoader = null;
        }
    };

    /**
     * Shows Pause only when a track is playing and the service holds this list, otherwise Play;
     * when both buttons exist, exactly one is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlayingTrack) {
        // Playing another list counts as not playing here.
        isPlayingTrack = isPlayingTrack && isServicePlaying();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            // If we're not yet playing music
            if (!isPlayingTrack) {
                // Show the Play button
                this.playButton.setVisibility(View.VISIBLE);
            }
            // Otherwise we are playing a track
            else {
                // Hide the Play button
                this.playButton.setVisibility(View.GONE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            // If we're not yet playing music
            if (!isPlayingTrack) {
                // Hide the Pause button
                this.pauseButton.setVisibility(View.GONE);
            }
            // Otherwise we are playing a track
            else {
                // Show the Pause button
                this.pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Gets whether the given URL differs from the one for which
     * getting the track information last failed.
     */
    private boolean isUrlChanged(String currentUrl) {
        // Example: after a failed lookup stored "u1", a request for "u1" returns false and one for
        // "u2" returns true.
        boolean isUrlChanged = false;
        // A null URL counts as unchanged. Any other URL is compared with the one stored in
        // lastFailedUrl.
        if (currentUrl != null && ! currentUrl.equals(this.lastFailedUrl)){
            isUrlChanged = true;
        }
        return isUrlChanged;
    }

    /**
     * Shows the track info dialog for the given item.
     */
    private void showTrackInfo(final AudioItem trackValue, final TrackInfo trackInfoValue) {
        // Forget the finished task and pending item
        this.infoTask = null;
        // The dialog work is posted, so it runs on the UI thread whatever thread calls this
        // method.
        this.pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the dialog
                    removeDialog(3);

                    // The platform line separator is used between the blocks of text.
                    String separator = System.getProperty("line.separator");

                    // If we do not have stream metadata for the item
                    if (trackInfoValue == null ||
                            trackInfoValue == TrackInfo.empty()) {
                        // The check is by identity with TrackInfo.empty(), the value passed when a
                        // URL that failed before is not fetched again.
                        Audio153365.this.trackInfoTitle =
                                trackValue.title;
                        Audio153365.this.trackInfoShoutcast = "";
                    } else {
                        // If the stream reported a title
                        if (trackInfoValue.getStreamTitle().length() > 0) {
                            // Example: title "Station" and stream title "Now" give "Station", two
                            // line separators, then "Now".
                            Audio153365.this.trackInfoTitle =
                                    trackValue.title + separator + separator +
                                            trackInfoValue.getStreamTitle();
                        } else {
                            Audio153365.this.trackInfoTitle =
                                    trackValue.title;
                        }

                        // Five lines: online or offline from serverStatus (any non-zero value is
                        // online), then current and unique listeners, peak, max and bitrate.
                        Audio153365.this.trackInfoShoutcast =
                                ((trackInfoValue.serverStatus != 0) ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        separator +
                                        getString(R.string.metadata_current_listeners,
                                                trackInfoValue.currentListeners,
                                                trackInfoValue.uniqueListeners) +
                                        separator +
                                        getString(R.string.metadata_peak_listeners,
                                                trackInfoValue.peakListeners) +
                                        separator +
                                        getString(R.string.metadata_max_listeners,
                                                trackInfoValue.maxListeners) +
                                        separator +
                                        getString(R.string.metadata_bitrate,
                                                trackInfoValue.bitrate);
                    }
                    // Stream lookups carry no artist, album or year, so those rows are hidden.
                    Audio153365.this.trackInfoArtist = "";
                    Audio153365.this.trackInfoAlbum = "";
                    Audio153365.this.trackInfoYear = "";
                    Audio153365.this.trackInfoDescription =
                            trackValue.description;

                    // A new dialog opens at its top.
                    Audio153365.this.trackInfoScrollY = 0;
                    Audio153365.this.showingTrackInfo = true;
                    // Show dialog for viewing the Audio Info
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Without the menu item yet, the request is only recorded in startProgressWhenReady.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            // Add the indeterminate progress view to the refresh menu item
            MenuItemCompat.setActionView(refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            // Remove the indeterminate progress view from the refresh menu item
            MenuItemCompat.setActionView(refreshItem, null);
        }
        // Clears any recorded request so a later menu build does not show the spinner.
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it to the
     * JSON file afterwards, then shows the spinner. The result arrives as PLAYLIST_EXPANDED or as
     * an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist and save it afterwards
        Intent intent = new Intent("mana.telugu.best.item.songs.Audio153365.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio153365_PlaylistManager.class);

        // A master list with the same id, kind, modes and owner as the resource-built one goes to
        // the manager through its static setter before the intent starts it.
        Playlist.PlaylistBuilder masterPlaylistBuilder = new Playlist.PlaylistBuilder(Audio153365.this);

        masterPlaylistBuilder.id = "Audio153365/playlist_620618_601399_153365";
        masterPlaylistBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
        masterPlaylistBuilder.shuffleMode = getShuffleMode();
        masterPlaylistBuilder.repeatMode = getRepeatMode();
        masterPlaylistBuilder.ownerClassName = getClass().getName();

        Audio153365_PlaylistManager.setCurrentPlaylist(masterPlaylistBuilder.build());

        // These four array ids are the same ones onCreate passes to fromResources.
        intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILES_RES_ID",
                R.array.APKTOOL_DUMMY_7);
        intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.APKTOOL_DUMMY_8);
        intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.APKTOOL_DUMMY_6);
        intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.APKTOOL_DUMMY_9);

        intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME",
                "Audio153365_playlist.json");

        intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Start the expand task
        startService(intent);
        // Show the refresh spinner
        showRefreshSpinner();
    }

    /**
     * The text is stored in statusText even when no title view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Finds and caches the view lazily; a missing view makes this a no-op, as in setTimeTotal
     * below.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * The list itself goes through the manager's static setter; the intent carries only the file
     * name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("mana.telugu.best.item.songs.Audio153365.PlaylistManager.action.SAVE", null,
                this, Audio153365_PlaylistManager.class);
        intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", "Audio153365_playlist.json");
        Audio153365_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its player state and current
     * index in this activity's own preferences, separate from the modes file.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisiblePosition =
                    this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, so 0 is stored instead.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Attaches a PlaylistAdapter on first use or hands the existing one the current list, restores
     * the saved scroll row, and consumes a pending auto-play request.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            // If the playlist view does not already have an adapter
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, this.playlist, R.layout.audio_list_row_audio153365));
            }
            // Otherwise the Playlist view already has an adapter
            else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    // Give the adapter the current playlist
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Row stored by savePlaybackState; 0 when none was stored.
                int firstVisiblePosition = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(firstVisiblePosition);
                }
            }

            // If we asked for track 0 to auto-play when we load
            if (autoPlayPending && this.playlist != null && this.audioService != null) {
                // Track 0 starts only when the service is stopped, or paused on another list; the
                // request is consumed either way.
                boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());

                // If we're stopped, or we're paused with a different playlist
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the stored mode, defaulting to OFF; the fallbacks below apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name()));
        }

        // If we do not have a stored repeat mode
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (this.audioService != null){
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Resyncs the seek bar with the service: enabled with duration, position and both time texts
     * when the service holds this list and has a track loaded, disabled otherwise. It also
     * installs the drag listener and schedules progressUpdater while playing.
     */
    private void updateSeekBar() {
        // Looked up on every call, so a bar dropped in onStop is found again.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // If the service is playing our playlist
            if (audioService != null && isServicePlaying()) {
                this.seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The bar's range is the track duration, in the same units as getCurrentPosition
                    // and SEEK_POSITION.
                    this.seekBar.setMax(audioService.getDuration());

                    // The title is refilled only when the title view was dropped, as after onStop
                    // or playTrack.
                    if (this.trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition =
                            audioService.getCurrentPosition();
                    // -1 means the position is unknown; the bar goes to 0 and the time reads 0:00.
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormat.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTimeTotal(TimeFormat.format(totalDuration));
                    } else {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The first tick is one second from now; progressUpdater keeps
                        // rescheduling itself while the service plays.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only touch changes seek, and
                // only while the service holds this list; the time text follows the drag either
                // way.
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar sb, int pos, boolean fromTouch) {
                                // If change to SeekBar was caused by a touch event
                                if (fromTouch) {
                                    if (audioService != null) {
                                        // If the service is playing our playlist
                                        if (isServicePlaying()) {
                                            // Tell service to seek to user's seek position
                                            audioService.seekTo(pos);
                                        }
                                        // Update the time
                                        setTimeCurrent(TimeFormat.format(pos));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar sb) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar sb) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True when the service's list matches this screen's, whether it is playing, paused or
     * stopped; the playback state itself is not checked.
     */
    private boolean isServicePlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Handles the control bar. Play, Pause and Stop go to the service; Previous and Next go to it
     * only when it holds this list and otherwise move this list's cursor; Shuffle toggles and
     * Repeat cycles.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Plays the list's current track, or index 0 when there is no playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("mana.telugu.best.item.songs.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("mana.telugu.best.item.songs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // If we have an existing audioService
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // If we have an existing audioService
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If the service is playing our playlist
                if (isServicePlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    // With the service not on this list, only the highlighted row changes.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast noTrackErrorToast = Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG);
                    noTrackErrorToast.show();
                }
            } else if (id == R.id.next) {
                // If the service is playing our playlist
                if (isServicePlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast noTrackErrorToast = Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG);
                    noTrackErrorToast.show();
                }

            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the list, updates the indicator, stores it and
     * optionally toasts; a null or empty toastText, as the menu passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // If we have an existing audioService
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        // If we have an existing playlist
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_KEY, mode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on both lists. Switching to SHUFFLE shuffles this list, and shuffles the
     * service's list too unless hasSameShuffle reports it already has this list's order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // If we have an existing playlist
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // If we have an existing audioService
        Playlist audioServicePlaylist = this.audioService != null ?
                this.audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleDiffers = this.playlist != null ?
                        !audioServicePlaylist.hasSameShuffle(this.playlist) : true;
                if (shuffleDiffers) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reuses a single Toast, so rapid taps replace its text instead of queueing new toasts.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            // If we have not yet created the Toast
            if (toast == null) {
                toast =
                        Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // If we were able to get a Toast
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the plain shuffle icon with the inactive tint; SHUFFLE
     * only switches the tint to active and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
     * active tint, and ALL_TRACKS the repeat icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            Resources resources = getResources();
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter call replaces this one, so activeColor is what
                    // shows.
                    repeatButton.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Runs once a second while the service plays, copying its position to the bar and time text;
     * it stops rescheduling when playback stops and does nothing once seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // If we have a seek bar
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Blinks the current time by flipping its visibility on each tick; the state receiver starts
     * it on Paused and stops it for the other states.
     */
    private BlinkTimer blinkTask = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                // If the current time view exists
                if (timeCurrentView != null) {
                    // Show the view on this tick
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // Otherwise hide it on this tick
                    else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    // Toggle for the next tick
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Picks the active color, from the toolbar theme's foreground when foreColor is -1 and from
     * foreColor otherwise, derives the inactive color from the theme, then tints every control.
     * Shuffle and repeat get the inactive tint here; their update methods set the right tint per
     * mode.
     */
    private void applyThemeColors(int foreColor) {
        if (foreColor == -1) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeAttrs.getForegroundColor(
                        ThemeAttrs.getThemeColor(this, toolbarTheme));
            }
        } else {
            this.activeColor = foreColor;
        }
        // Without a toolbar theme the inactive color stays equal to the active one.
        this.inactiveColor = this.activeColor;

        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor =
                    ThemeAttrs.getInactiveColor(
                            ThemeAttrs
                                    .getThemeColor(this, toolbarTheme), this.activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(
                    this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Receives stream metadata lookups for live streams, holding the screen and the item directly.
     */
    static final class TrackInfoCallback implements TrackInfoTask.Listener {

        final Audio153365 audio;
        final AudioItem item;

        TrackInfoCallback(Audio153365 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onError(String url, int error) {
            // Only these error codes remember the failed URL
            switch (error) {
                // Parse and bad-response errors store the url so the next request for it is not
                // fetched; other errors leave lastFailedUrl unchanged.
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
            // Hands the result to showTrackInfo, which posts the dialog work to the UI thread.
            this.audio.showTrackInfo(this.item, trackInfo);
        }
    }

    /**
     * Receives details for non-live items and replaces the progress dialog with dialog 2.
     */
    static final class InfoReadyListener implements InfoListener {

        final Audio153365 audio;
        final AudioItem item;

        InfoReadyListener(Audio153365 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onInfo(TrackDetails details) {
            this.audio.infoTask = null;
            this.audio.pendingItem = null;
            this.audio.trackInfoScrollY = 0;
            this.audio.removeDialog(3);
            this.audio.hideRefreshSpinner();
            this.audio.trackInfoTitle = this.item.title;
            // Missing details leave artist, album and year blank, which hides those rows.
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
            this.audio.refreshPlaylistView();
            this.audio.showingTrackInfo = true;
            this.audio.updateSeekBar();
            this.audio.showDialog(2);
        }
    }

    /**
     * Used when an asset cannot be opened: shows dialog 2 with only the item's title and
     * description.
     */
    static final class ShowTrackInfoRunnable implements Runnable {

        final Audio153365 audio;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio153365 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audio.trackInfoScrollY = 0;
            this.audio.removeDialog(3);
            this.audio.hideRefreshSpinner();
            this.audio.updateSeekBar();
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.refreshPlaylistView();
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }

    /**
     * Closes the progress dialog and reports that no track info could be fetched.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Audio153365 audio;

        TrackInfoErrorRunnable(Audio153365 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
