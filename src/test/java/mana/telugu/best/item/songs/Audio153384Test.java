/*
 * Robolectric tests for the Audio153384 screen, opened from the home list's fourth entry, with a
 * real AudioService bound to it. The idle helper hands every service intent the screen started
 * either to that service, with an increasing start id, or to a new playlist manager. It then
 * advances the looper clock by a given time, so that timed behaviour such as preparation and the
 * blinking time display happens. setUp registers four placeholder assets, each 3000 ms long with a
 * 700 ms preparation delay and keyed by its offset in the apk. Because of that delay, a track
 * stays Preparing until 700 ms of fake time have passed. Tests cover saving the playlist, the
 * playback controls, the time blinking only while paused, the screen recognising the paused track
 * after it is reopened, and track info surviving a recreation.
 */
package mana.telugu.best.item.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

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

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio153384 against the real AudioService: the screen binds it and its commands are run by it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio153384Test {

    /**
     * Prefix of the playlist manager's actions, checked in `ran` with LOAD or EXPAND added.
     */
    private static final String PM = "mana.telugu.best.item.songs.Audio153384.PlaylistManager.action.";

    private Application app;
    private AudioService service;
    /**
     * Incremented before each onStartCommand, so every command gets a distinct id, counting up
     * from 1.
     */
    private int startId;
    /** Actions of the services the screen started, in the order they ran. */
    private final List<String> ran = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The service opens each asset anew; key its data source by the asset's place in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Registers placeholder_1.wav to placeholder_4.wav, the four tracks the adapter count
        // asserts.
        for (int i = 1; i <= 4; i++) {
            // Each track is 3000 ms long and takes 700 ms to prepare, so the tests idle at least
            // that long before expecting Playing.
            ShadowMediaPlayer.addMediaInfo(asset(i), new ShadowMediaPlayer.MediaInfo(3000, 700));
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        // The screen's bindService gets this instance's binder, so its commands and the test's
        // assertions use one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private DataSource asset(int tone) throws IOException {
        AssetFileDescriptor afd = app.getAssets().openFd("audio/placeholder_" + tone + ".wav");
        // Only the start offset is needed, so the descriptor is closed at once; the offset is read
        // afterwards from the object.
        afd.close();
        // The key matches what the transform in setUp produces for the descriptor the service
        // opens, so the media info and metadata registered under it apply.
        return DataSource.toDataSource("asset@" + afd.getStartOffset());
    }

    /** Opens the screen from the home screen's list, as a user does. */
    private ActivityController<Audio153384> openFromHome() {
        AndromoDashboardActivity home = Robolectric.buildActivity(AndromoDashboardActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);
        // Position 3 with id 3 is the fourth entry of the home list.
        list.performItemClick(null, 3, 3);
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<Audio153384> controller = Robolectric.buildActivity(Audio153384.class, intent).setup();
        // Runs the LOAD and any EXPAND the new screen started before the controller is returned.
        idle(0);
        return controller;
    }

    /** Hands the commands the screen started to the service or its playlist manager until none is
     * left, then lets time pass. */
    private void idle(long millis) {
        Intent command;
        shadowOf(Looper.getMainLooper()).idle();
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            ran.add(command.getAction());
            if (AudioService.class.getName().equals(command.getComponent().getClassName())) {
                service.onStartCommand(command, 0, ++startId);
            } else {
                Robolectric.buildService(Audio153384_PlaylistManager.class, command).create().get().onHandleIntent(command);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Moves the looper clock forward; with 0 it only runs what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Runs anything the timed callbacks posted for now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(Audio153384 screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a layout pass the recycler has no view holders, and
        // findViewHolderForAdapterPosition would return null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapTrack(Audio153384 screen, int position) {
        row(screen, position).performClick();
        idle(0);
    }

    private int timeVisibility(Audio153384 screen) {
        // time_current is the view that blinks; its visibility shows which phase the blink is in.
        return screen.findViewById(R.id.time_current).getVisibility();
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollow() {
        ActivityController<Audio153384> first = openFromHome();
        // First opening: the manager finds no saved list, expands the M3U entry and saves it.
        assertEquals(PM + "LOAD", ran.get(0));
        assertTrue(ran.toString(), ran.contains(PM + "EXPAND"));
        assertTrue(new File(app.getFilesDir(), "Audio153384_playlist.json").exists());
        // Destroying the first screen and draining its commands leaves the saved file as the only
        // source for the second opening.
        first.pause().stop().destroy();
        idle(0);
        ran.clear();
        Audio153384 screen = openFromHome().get();
        assertEquals(PM + "LOAD", ran.get(0));
        assertFalse(ran.toString(), ran.contains(PM + "EXPAND"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Adapter items, not laid-out rows: all four placeholder tracks.
        assertEquals(4, recycler.getAdapter().getItemCount());

        tapTrack(screen, 1);
        // 1000 ms passes the 700 ms preparation delay, so playback has begun.
        idle(1000);

        assertTrue(service.isPlaying());
        // Position 1 here is "Placeholder tone 2"; the service reports the same title the screen
        // shows.
        assertEquals("Placeholder tone 2", service.getNowPlayingText());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Placeholder tone 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Enabled with a maximum of 3000, the registered duration.
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        assertEquals("0:03", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        // Refresh expands again
        ran.clear();
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        idle(0);
        assertTrue(ran.toString(), ran.contains(PM + "EXPAND"));
    }

    /** The elapsed time blinks while paused only: not while playing, preparing or stopped. */
    @Test
    public void timeBlinksWhilePausedOnly() {
        Audio153384 screen = openFromHome().get();
        tapTrack(screen, 0);
        // 1300 ms passes the preparation delay with time to spare.
        idle(1300);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, timeVisibility(screen));

        screen.findViewById(R.id.next).performClick();
        // At 600 ms into the next track's 700 ms preparation, the service is still Preparing and
        // the time is not blinking.
        idle(600);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals(View.VISIBLE, timeVisibility(screen));
        // Finishes the preparation, so the pause button plays the part of a pause.
        idle(700);

        screen.findViewById(R.id.pause).performClick();
        idle(600);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // 600 ms into the pause the elapsed time is found hidden.
        assertEquals(View.INVISIBLE, timeVisibility(screen));

        // Stop is chosen from the options menu; it has no button of its own.
        shadowOf(screen).clickMenuItem(R.id.stop);
        idle(1100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // After 1100 ms stopped, the time is visible, so it is not blinking.
        assertEquals(View.VISIBLE, timeVisibility(screen));
    }

    /** The playlist carries its id, so a reopened screen knows the service's paused track as its own. */
    @Test
    public void reopenedScreenRecognisesThePausedTrack() {
        ActivityController<Audio153384> first = openFromHome();
        // Position 2 is "Placeholder tone 3", the title the reopened screen is expected to show.
        tapTrack(first.get(), 2);
        idle(1000);
        first.get().findViewById(R.id.pause).performClick();
        idle(0);
        // The service outlives the screen and keeps its paused track.
        first.pause().stop().destroy();

        Audio153384 screen = openFromHome().get();
        idle(600);
        // The service still holds the playlist the first screen gave it, under the id the reopened
        // screen must match.
        assertEquals("Audio153384/playlist_620618_601399_153384", service.getPlaylist().id);
        // A seek bar that is enabled, a play button that is visible and a hidden time together
        // show that the screen took the paused track as its own.
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled());
        assertEquals("Placeholder tone 3", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, timeVisibility(screen));
    }

    /** Track info of an asset track: the pieces nested in the screen fill in its tags. */
    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        // asset(1) is tone 1, the track at row 0 that askTrackInfo long-clicks.
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio153384 screen = openFromHome().get();
        askTrackInfo(screen);
        assertTrackInfoShowsTags();
    }

    /** The screen is recreated while the lookup runs, before its list is loaded again: the
     * restored progress dialog looks the track up anew. */
    @Test
    public void trackInfoAskedBeforeARecreationIsShownAfterIt() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ActivityController<Audio153384> controller = openFromHome();
        askTrackInfo(controller.get());
        // The lookup started by askTrackInfo is under way as the activity is torn down and built
        // again.
        controller.recreate();
        // Android restores the showing progress dialog here, before the list is loaded again;
        // Robolectric keeps no managed dialogs, so the test shows it as the restore does.
        controller.get().showDialog(3);
        assertTrackInfoShowsTags();
    }

    private void askTrackInfo(Audio153384 screen) {
        // A long click opens the context menu, which Robolectric shows as an AlertDialog.
        row(screen, 0).performLongClick();
        idle(0);
        android.app.AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = contextMenu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The item is matched by its label, so the test does not depend on where Track info
            // sits in the menu.
            if (items.getItem(i).toString().equals(app.getString(R.string.audio_context_menu_track_info))) {
                shadowOf(contextMenu).clickOnItem(i);
            }
        }
    }

    private void assertTrackInfoShowsTags() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Up to 500 tries of 10 ms, about 5 s, until the latest dialog is a showing support
        // AlertDialog; before that it may still be the progress dialog. Thread.sleep lets real
        // time pass, and idle(0) delivers whatever was posted meanwhile.
        for (int i = 0; i < 500 && !(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()); i++) {
            Thread.sleep(10);
            idle(0);
            dialog = ShadowDialog.getLatestDialog();
        }
        // The fields are looked up through the decor view of the dialog's window.
        View info = dialog.getWindow().getDecorView();
        assertEquals("Placeholder tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
    }
}
