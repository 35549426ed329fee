/*
 * Drives AudioService under Robolectric, with ShadowMediaPlayer standing in for playback. setUp
 * gives the three asset files known lengths, records every broadcast the service sends, creates
 * the service and hands it a three-item playlist. Each test sends commands through command(),
 * which starts the service with an intent and then moves the main looper's clock forward so that
 * the shadow's preparing, completion and error events fire. The tests then compare the recorded
 * broadcasts, in order, with the service's own getters.
 */
package mana.telugu.best.item.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of every broadcast action the receiver listens for; onReceive strips it and compares
     * only the suffix.
     */
    private static final String B = "mana.telugu.best.item.songs.broadcast.";
    /**
     * setUp opens each of these with openFd, so each must exist among the test assets or setUp
     * fails with IOException.
     */
    private static final String[] FILES = {
        "audio/placeholder_1.wav", "audio/placeholder_2.wav", "audio/placeholder_3.wav"};

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**What a screen's receiver sees: "state X", "text X", "error X"*/
    private final List<String> events = new ArrayList<String>();
    /**
     * SEEK_POSITION extra of each POSITION_CHANGED broadcast, in arrival order, or -1 when the
     * extra is absent.
     */
    private final List<Integer> positions = new ArrayList<Integer>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Asset media are told apart by their offset in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 0; i < FILES.length; i++) {
            AssetFileDescriptor fd = app.getAssets().openFd(FILES[i]);
            // The key must equal the string the transform above yields when the service sets this
            // asset as its data source; otherwise the shadow has no MediaInfo for it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                new ShadowMediaPlayer.MediaInfo(2000 + 1000 * i, 10));
            // Only the start offset was needed; the descriptor itself is not kept.
            fd.close();
        }
        IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
        filter.addAction(B + "NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(B + "POSITION_CHANGED");
        filter.addAction(B + "ERROR");
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so broadcasts sent with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring(B.length());
                if (action.equals("STATE_CHANGED")) {
                    events.add("state " + intent.getStringExtra("mana.telugu.best.item.songs.extra.STATE"));
                } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    events.add("text " + intent.getStringExtra("mana.telugu.best.item.songs.extra.NOW_PLAYING_TEXT"));
                } else if (action.equals("ERROR")) {
                    events.add("error " + intent.getStringExtra("mana.telugu.best.item.songs.extra.ERROR_MESSAGE"));
                } else {
                    positions.add(intent.getIntExtra("mana.telugu.best.item.songs.extra.SEEK_POSITION", -1));
                }
            }
        }, filter);
        // create() runs only onCreate; commands reach the service later through command().
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // Replaces the service's playlist; every test starts from these three items, titled Tone 1
        // to Tone 3.
        service.setPlaylist(playlist(FILES, "asset", "asset", "asset"));
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /**
     * Item n gets the title "Tone n", counting from 1; that array serves as both titles and
     * descriptions, and types gives one track type per file.
     */
    private static Playlist playlist(String[] files, String... types) {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Tone " + (i + 1);
        }
        return new Playlist.PlaylistBuilder("test", "Test").expand(files, titles, titles, types).build();
    }

    /**Sends a command the way the screens do, then runs the posted work for ms.*/
    private void command(String action, Integer index, long ms) {
        // Explicit intent to the service class, with the action set and no data URI.
        Intent intent = new Intent(action, null, app, service.getClass());
        if (index != null) {
            // A null index leaves out TRACK_INDEX; pause, stop, next and previous are sent without
            // it.
            intent.putExtra("mana.telugu.best.item.songs.extra.TRACK_INDEX", index);
        }
        // Every command reuses start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        // Runs the main-looper tasks that fall due within ms; with 0, only those already due run,
        // so no preparation finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playOfAnIndexPreparesAndPlaysThatItem() {
        // 20 ms passes the 10 ms preparation delay, so playback has begun.
        command(service.getPlayAction(), 1, 20);

        assertEquals(Arrays.asList("text Tone 2", "state Preparing", "state Playing"), events);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone 2", service.getNowPlayingText());
    }

    @Test
    public void commandsChangeStateAndItem() {
        command(service.getPlayAction(), -1, 20);
        command(service.getPauseAction(), null, 0);
        command(service.getPlayAction(), -1, 0);
        command(service.getNextAction(), null, 20);
        command(service.getPreviousAction(), null, 20);
        command(service.getPreviousAction(), null, 0);
        command(service.getStopAction(), null, 0);

        assertEquals(Arrays.asList(
            "text Tone 1", "state Preparing", "state Playing",   // -1 without a current item: the first
            "state Paused", "state Playing",                      // resumed, not prepared again
            "text Tone 2", "state Preparing", "state Playing",
            "text Tone 1", "state Preparing", "state Playing",    // a second PREVIOUS, at the first, changes nothing
            "state Stopped"), events);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void completionAdvancesByRepeatMode() {
        Playlist playlist = service.getPlaylist();
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        command(service.getPlayAction(), 0, 2100);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("text Tone 1", "state Preparing", "state Playing",
            "text Tone 1", "state Preparing"), events.subList(0, 5));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From item 2: 10 ms of preparation plus 4000 ms of play, then a wrap to index 0, prepared
        // within the remaining time.
        command(service.getPlayAction(), 2, 4100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With OFF, finishing the last item stops playback and leaves the index on it.
        command(service.getPlayAction(), 2, 4100);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void itemThatFailsToPlayBroadcastsError() {
        String url = "http://127.0.0.1/broken.wav";
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(2000, 10);
        // The error fires 500 ms into playback; both numbers are passed as they stand to the
        // player's error listener.
        broken.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), broken);
        // No MediaInfo is registered for the missing file, and the expected events show it
        // stopping before Preparing.
        service.setPlaylist(playlist(new String[] {"audio/missing.wav", url}, "asset", "remote"));

        command(service.getPlayAction(), 0, 20);
        // 600 ms covers the 10 ms preparation and the error at 500 ms of playback.
        command(service.getPlayAction(), 1, 600);

        assertEquals(Arrays.asList("text Tone 1", "state Stopped", "error Cannot play Tone 1",
            "text Tone 2", "state Preparing", "state Playing", "state Stopped", "error Cannot play Tone 2"),
            events);
    }

    @Test
    public void boundClientReadsStateAndPosition() {
        Intent bind = new Intent("mana.telugu.best.item.songs.audio.action.START", null, app, AudioService.class);
        // onBind is expected to return a ServiceBinder whose serviceReference leads back to the
        // service; any other binder type fails the cast.
        ServiceBinder binder = (ServiceBinder) service.onBind(bind);
        AudioService bound = (AudioService) binder.serviceReference.get();
        // No track is loaded yet, so the position is -1.
        assertEquals(-1, bound.getCurrentPosition());

        // Item 2 lasts 4000 ms; 1510 ms is 10 ms of preparation plus 1500 ms of playback.
        command(bound.getPlayAction(), 2, 1510);

        assertEquals(AudioService.PlaybackState.Playing, bound.getState());
        assertTrue(bound.isTrackLoaded());
        assertEquals(4000, bound.getDuration());
        assertEquals(1500, bound.getCurrentPosition());
        // In 1500 ms of playback two position broadcasts arrived, at 0 and at 1000 ms.
        assertEquals(Arrays.asList(0, 1000), positions);
    }
}
