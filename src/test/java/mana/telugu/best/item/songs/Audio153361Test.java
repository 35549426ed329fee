/*
 * Drives the Audio153361 screen end to end, opened from the home list as a user would open it. One
 * real AudioService instance is both bound by the screen and fed every started command, so the
 * test sees the same player state the screen shows. Playlist manager intents are handled
 * synchronously by a fresh manager per intent, and each action is logged in ran. Asset tones are
 * given a 3000 ms duration in the media player shadow. Live-stream cases run local HTTP servers
 * that answer the 7.html statistics page, and those servers are stopped after each test.
 */
package mana.telugu.best.item.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio153361Test {

    /**
     * Playlist manager intent actions are this prefix plus a name such as LOAD or EXPAND.
     */
    private static final String PM = "mana.telugu.best.item.songs.Audio153361.PlaylistManager.action.";

    private Application app;
    /**
     * Single service instance shared by the binding and by run(), so playback state set by the
     * screen is visible to assertions.
     */
    private AudioService service;
    private ActivityController<Audio153361> controller;
    private Audio153361 screen;
    /** Actions of the services the screen started, in the order they ran. */
    private final List<String> ran = new ArrayList<String>();
    /**
     * Servers opened by stream(), stopped in tearDown so their ports are freed between tests.
     */
    private final List<HttpServer> servers = new ArrayList<HttpServer>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Asset media are told apart by their offset in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // asset(i) builds the same "asset@offset" key the transform produces, so each tone gets
        // 3000 ms duration and 0 ms preparation delay when the player opens it.
        for (int i = 1; i <= 4; i++) {
            ShadowMediaPlayer.addMediaInfo(asset(i), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService to AudioService now receives this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private DataSource asset(int tone) throws IOException {
        // The descriptor is opened only to learn the tone's start offset in the apk; openFd throws
        // IOException if the asset is absent.
        AssetFileDescriptor fd = app.getAssets().openFd("audio/placeholder_" + tone + ".wav");
        fd.close();
        return DataSource.toDataSource("asset@" + fd.getStartOffset());
    }

    /** Opens the screen from the home screen, as a user does, and runs what it starts. */
    private void open() {
        AndromoDashboardActivity home = Robolectric.buildActivity(AndromoDashboardActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // Building from the intent home recorded gives the screen the same extras a real launch
        // would.
        controller = Robolectric.buildActivity(Audio153361.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        // Runs LOAD and whatever it triggers, so the list is filled before the test looks at it.
        run();
    }

    private void restart() {
        // Destroying may start further commands; run() handles them before ran is cleared, so
        // after reopening ran.get(0) is the new screen's first action.
        controller.pause().stop().destroy();
        run();
        ran.clear();
        open();
    }

    /** Runs the started services' work (playlist manager, player) until none is left. */
    private void run() {
        Intent intent;
        // Idling first lets posted work start its services before the queue is read.
        idle();
        // Loops until no started intent is left; a service that kept starting itself would never
        // end the loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ran.add(intent.getAction());
            // Commands for AudioService go to the shared instance; any other component is handled
            // as the playlist manager.
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                // onHandleIntent runs on the test thread, so the manager's work finishes before
                // the next step.
                Robolectric.buildService(Audio153361_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            // Handling a command may post callbacks or start more services, so the looper is
            // drained again before the next intent is taken.
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            // Scrolling binds the row first; findViewHolderForAdapterPosition returns null for an
            // unbound position, and row() would then throw.
            list().scrollToPosition(i);
            idle();
            titles.add(text(row(i), R.id.track_row_title));
        }
        return titles;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void tap(View view) {
        view.performClick();
        run();
    }

    private void menu(int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        run();
    }

    /** Long-presses a row and picks Track info; waits for the lookup and returns the info dialog. */
    private View trackInfo(int position) throws InterruptedException {
        // The long press opens a framework AlertDialog listing the context menu items.
        row(position).performLongClick();
        idle();
        android.app.AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = contextMenu.getListView().getAdapter();
        // Items are matched by their shown text, and every match is clicked.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(app.getString(R.string.audio_context_menu_track_info))) {
                shadowOf(contextMenu).clickOnItem(i);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The lookup runs off the main thread; polling up to 500 times at 10 ms (about 5 s) and
        // idling lets its result post, until the latest dialog is a showing support-library
        // AlertDialog rather than the framework context menu.
        for (int i = 0; i < 500 && !(dialog instanceof AlertDialog && dialog.isShowing()); i++) {
            Thread.sleep(10);
            idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** A live stream's server on 127.0.0.1 answering 7.html; hits counts the requests. */
    private String stream(int code, String body, AtomicInteger hits) throws IOException {
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] bytes = body.getBytes("UTF-8");
            // The given status, including 404, is sent with the body's exact length.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        servers.add(server);
        // The screen gets a /stream address; the info task derives /7.html from its protocol, host
        // and port, so only that path needs a handler.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** The screen's data has no live stream: one track of the playlist the screen and player share becomes one. */
    private void makeStream(int position, String uri) {
        // The item is changed in place in the service's playlist, which the screen reads too, so
        // no reload is needed.
        AudioItem item = service.getPlaylist().getItem(position);
        item.type = TrackType.STREAM;
        item.uri = uri;
    }

    /**
     * The first open has no saved list, so LOAD is followed by EXPAND; after a restart LOAD finds
     * the saved list and EXPAND does not run, and the rows are the same four tones.
     */
    @Test
    public void listShowsTheExpandedM3uOnFirstStartAndTheSavedFileNextTime() {
        open();
        assertEquals(PM + "LOAD", ran.get(0));
        assertTrue(ran.toString(), ran.contains(PM + "EXPAND"));
        List<String> tracks = new ArrayList<String>();
        for (int i = 1; i <= 4; i++) {
            tracks.add("Placeholder tone " + i);
        }
        assertEquals(tracks, rows());

        restart();
        assertEquals(PM + "LOAD", ran.get(0));
        assertFalse(ran.toString(), ran.contains(PM + "EXPAND"));
        assertEquals(tracks, rows());
    }

    @Test
    public void tappingATrackPlaysItAndTitleSeekBarAndTimesFollow() {
        open();
        tap(row(1));
        // Tapping row 1 plays the second tone; its 3000 ms duration shows as "0:03" and is the
        // seek bar maximum.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Placeholder tone 2", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Advancing the main looper clock by 1100 ms advances the shadow player, so the position
        // reaches at least 1000 and 1100 / 1000 shows as "0:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void pauseNextPreviousAndSeekFromTheControls() {
        open();
        tap(row(0));
        tap(screen.findViewById(R.id.pause));
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // From tone 1, next gives tone 2; next then prev moves to tone 3 and back to tone 2.
        tap(screen.findViewById(R.id.next));
        assertEquals("Placeholder tone 2", text(R.id.track_title));
        tap(screen.findViewById(R.id.next));
        tap(screen.findViewById(R.id.prev));
        assertEquals("Placeholder tone 2", service.getNowPlayingText());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true acts like a drag to 2000 ms, which
        // shows as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    /**
     * From the default, the repeat indicator gives ONE_TRACK and the menu then sets ALL_TRACKS;
     * the shuffle indicator gives SHUFFLE, and menu off then on leaves it SHUFFLE. The restart
     * checks that both modes and their menu checks were kept.
     */
    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedAcrossARestart() {
        open();
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        menu(R.id.shuffle_mode_on);

        restart();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        android.view.Menu options = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    }

    /**
     * Shuffle must not reorder the rows; with repeat over all tracks, four nexts from tone 2 visit
     * all four tracks once and wrap back to tone 2.
     */
    @Test
    public void shuffleKeepsTheRowsAndNextAndPreviousFollowOneOrderOfPlay() {
        open();
        List<String> tracks = rows();
        menu(R.id.repeat_mode_all);
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(tracks, rows());
        tap(row(1));
        assertEquals("Placeholder tone 2", service.getNowPlayingText());

        List<String> played = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            played.add(service.getNowPlayingText());
            tap(screen.findViewById(R.id.next));
        }
        assertEquals(new HashSet<String>(tracks), new HashSet<String>(played));
        assertEquals("Placeholder tone 2", service.getNowPlayingText());
        // played holds [tone 2, p1, p2, p3]; from tone 2 one prev gives p3 and a second gives p2,
        // played.get(2).
        tap(screen.findViewById(R.id.prev));
        tap(screen.findViewById(R.id.prev));
        assertEquals(played.get(2), service.getNowPlayingText());

        // Refresh keeps the playing track current, its row bold, and Next goes on
        menu(R.id.refresh);
        // After refresh, the current index must be the row of the still-playing track, and that
        // row is drawn bold.
        int playing = tracks.indexOf(played.get(2));
        assertEquals(playing, service.getPlaylist().getCurrentIndex());
        list().scrollToPosition(playing);
        idle();
        assertEquals(Typeface.BOLD, ((TextView) row(playing).findViewById(R.id.track_row_title)).getTypeface().getStyle());
        tap(screen.findViewById(R.id.next));
        assertNotEquals(played.get(2), service.getNowPlayingText());
    }

    @Test
    public void shareSendsTheCurrentTrackText() {
        open();
        tap(row(2));
        menu(R.id.share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the listening_to string formatted with the title of the tapped third
        // tone.
        assertEquals(app.getString(R.string.listening_to, "Placeholder tone 3"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTitleDescriptionAndTagsOfAnAssetTrack() throws Exception {
        // Tags are keyed by the same data source the asset tone resolves to, so the retriever
        // returns them for track 0.
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open();
        View info = trackInfo(0);
        assertEquals("Placeholder tone 1", text(info, R.id.title_text));
        assertEquals("A placeholder tone, not a song", text(info, R.id.description_text));
        assertEquals("Tone maker", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescriptionOnly() throws Exception {
        open();
        // Pointing the track at an absent asset makes tag reading fail, so the tag views stay
        // GONE.
        service.getPlaylist().getItem(1).uri = "audio/missing.wav";
        View info = trackInfo(1);
        assertEquals("Placeholder tone 2", text(info, R.id.title_text));
        assertEquals("A placeholder tone, not a song", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServerStatistics() throws Exception {
        open();
        // The body's fields read as 5 current, status 1, 9 peak, 100 max, 4 unique, 128 bitrate
        // and the title "Live tone".
        makeStream(0, stream(200, "<html><body>5,1,9,100,4,128,Live tone</body></html>", new AtomicInteger()));
        View info = trackInfo(0);
        // The dialog title is the item title, a blank line, then the stream title from the server.
        assertEquals("Placeholder tone 1\n\nLive tone", text(info, R.id.title_text));
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.contains(app.getString(R.string.metadata_status_online))
            && stats.contains(app.getString(R.string.metadata_current_listeners, 5, 4))
            && stats.contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aStreamAddressThatAnsweredBadlyIsNotAskedAgain() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        open();
        // A 404 makes the task report a bad response for this address.
        makeStream(0, stream(404, "not here", hits));
        assertEquals("Placeholder tone 1", text(trackInfo(0), R.id.title_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        trackInfo(0); // Robolectric prepares a managed dialog only when creating it, so only the request count tells
        // Only the first lookup reached the server.
        assertEquals(1, hits.get());
    }

    @Test
    public void refreshExpandsAgain() {
        open();
        Playlist before = service.getPlaylist();
        ran.clear();
        menu(R.id.refresh);
        assertTrue(ran.toString(), ran.contains(PM + "EXPAND"));
        // Refresh replaces the playlist object instead of editing it, yet the rows still come to
        // four.
        assertNotSame(before, service.getPlaylist());
        assertEquals(4, rows().size());
    }
}
