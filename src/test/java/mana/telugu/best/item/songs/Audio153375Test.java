/*
 * Robolectric tests that open the Audio153375 screen from the home list's third entry, with a real
 * AudioService bound to it. The screen's work is driven by hand: runCommands takes each service
 * intent the screen started and runs it, either on the shared service instance or on a new
 * playlist manager. Between commands it idles the main looper so broadcasts reach the screen. Each
 * action is recorded in `ran`, so tests can check the order, for example that LOAD comes first.
 * setUp fixes the media, data-source and AsyncTask behaviour before the service is built and the
 * screen opened, and tearDown resets those global shadows.
 */
package mana.telugu.best.item.songs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio153375Test {

    /**
     * Prefix of the playlist manager's actions; tests append LOAD or EXPAND and look the result up
     * in `ran`.
     */
    private static final String PM = "mana.telugu.best.item.songs.Audio153375.PlaylistManager.action.";

    private Application app;
    private AudioService service;
    private ActivityController<Audio153375> controller;
    private Audio153375 activity;
    /** Actions of the services the screen started, in the order they ran. */
    private final List<String> ran = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a 3000 ms duration and no preparation delay, which is why the
        // seek bar's maximum is 3000 and the total time reads "0:03".
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Asset descriptors are told apart by their offset in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // AsyncTasks run at once on the calling thread, so a track-info lookup has finished by the
        // time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(AudioService.class).create().get();
        // The screen's bindService receives the binder of this same instance, so the state the
        // tests assert on is the state the screen drives.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        openFromHome();
    }

    private void openFromHome() {
        // As a user does: the home screen's third entry opens this screen.
        AndromoDashboardActivity home = Robolectric.setupActivity(AndromoDashboardActivity.class);
        ListView list = home.findViewById(R.id.list);
        // Clicks position 2 with id 2 and no view, which is the third entry of the list.
        list.performItemClick(null, 2, 2);
        // Building from the intent the dashboard started gives the screen whatever extras the
        // dashboard put in it.
        controller = Robolectric.buildActivity(Audio153375.class, shadowOf(home).getNextStartedActivity()).setup();
        activity = controller.get();
        runCommands();
    }

    @After
    public void tearDown() {
        DataSource.reset();
        ShadowPausedAsyncTask.reset();
    }

    /** Runs the commands the screen started on the bound service or its playlist manager, and
     * delivers their broadcasts, until none is left. */
    private void runCommands() {
        Intent command;
        shadowOf(getMainLooper()).idle();
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            ran.add(command.getAction());
            if (AudioService.class.getName().equals(command.getComponent().getClassName())) {
                // The start id is always 1 here; the Audio153384 test counts ids up instead.
                service.onStartCommand(command, 0, 1);
            } else {
                // A new manager is built for each command, so no instance state carries from one
                // command to the next.
                Robolectric.buildService(Audio153375_PlaylistManager.class, command).create().get().onHandleIntent(command);
            }
            // Idling after each command delivers its broadcasts; if the screen starts more
            // services in response, the loop picks them up too.
            shadowOf(getMainLooper()).idle();
        }
    }

    private void showTrackInfo(int position) {
        // Builds a menu item with group 6 whose item id is the track position, and hands it to the
        // screen's context-menu handler.
        activity.onContextItemSelected(new RoboMenu(activity).add(6, position, 0, "info"));
        shadowOf(getMainLooper()).idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void playsTappedTrackWithControlsFollowing() {
        // First opening: the manager finds no saved list, expands the M3U entry and saves it.
        assertEquals(PM + "LOAD", ran.get(0));
        assertTrue(ran.toString(), ran.contains(PM + "EXPAND"));
        assertTrue(new File(app.getFilesDir(), "Audio153375_playlist.json").exists());
        // The first screen is destroyed and its remaining commands are drained, so the reopened
        // screen has to read the file that was saved.
        controller.pause().stop().destroy();
        runCommands();
        // Cleared so that index 0 refers to the second opening.
        ran.clear();
        openFromHome();
        assertEquals(PM + "LOAD", ran.get(0));
        assertFalse(ran.toString(), ran.contains(PM + "EXPAND"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Robolectric does not lay views out on its own; measuring and laying out at 480x800 makes
        // the recycler bind its rows.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        // Counts attached child views, not adapter items: the three rows that fit into the layout.
        assertEquals(3, recycler.getChildCount());

        // The row at position 1 carries "Placeholder tone 3", as the title assertion below shows.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        runCommands();

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Placeholder tone 3", text(activity.findViewById(R.id.track_title)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:03", text(activity.findViewById(R.id.time_total)));

        // Pause is visible only while playing, so clicking it here also confirms the controls have
        // switched.
        activity.findViewById(R.id.pause).performClick();
        runCommands();

        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Refresh expands again
        ran.clear();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        runCommands();
        assertTrue(ran.toString(), ran.contains(PM + "EXPAND"));
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        // Opens the asset only to read its offset; the transform from setUp turns the descriptor
        // the screen opens into the same "asset@offset" key, so the retriever finds this metadata.
        try (AssetFileDescriptor afd = app.getAssets().openFd("audio/placeholder_2.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        }

        // Position 0 is "Placeholder tone 2", the track whose tags were registered above.
        showTrackInfo(0);

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Placeholder tone 2", text(info.findViewById(R.id.title_text)));
        assertEquals("Tone Maker", text(info.findViewById(R.id.artist_text)));
        // The finished lookup is not kept for a restart.
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        assertFalse(state.containsKey("GettingTrackInfo"));
    }

    @Test
    public void trackInfoFallsBackWhenTheAssetCannotBeOpened() {
        // The adapter item is changed in place, so the lookup at position 1 gets a path with no
        // asset behind it.
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ((PlaylistAdapter) recycler.getAdapter()).getItem(1).uri = "audio/missing.wav";

        showTrackInfo(1);

        // What the list knows is shown, without an error toast.
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Placeholder tone 3", text(info.findViewById(R.id.title_text)));
        assertEquals("Placeholder tones from an M3U playlist, not songs", text(info.findViewById(R.id.description_text)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // Since no toast was shown, the missing asset was handled by falling back to the list's
        // data.
        assertNull(ShadowToast.getLatestToast());

        // The progress dialog without an item to look up closes with a toast.
        activity.showDialog(3);
        // Idling runs the dialog's handling, which ends in the unable-to-get-track-info toast.
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
