package mana.telugu.best.item.songs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio153375Test {

    private Application app;
    private AudioService service;
    private Audio153375 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Asset descriptors are told apart by their offset in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));

        // As a user does: the home screen's third entry opens this screen.
        AndromoDashboardActivity home = Robolectric.setupActivity(AndromoDashboardActivity.class);
        ListView list = home.findViewById(R.id.list);
        list.performItemClick(null, 2, 2);
        activity = Robolectric.buildActivity(Audio153375.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        DataSource.reset();
        ShadowPausedAsyncTask.reset();
    }

    /** Runs the commands the screen started on the bound service, then delivers its broadcasts. */
    private void runCommands() {
        Intent command;
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(command, 0, 1);
        }
        shadowOf(getMainLooper()).idle();
    }

    private void showTrackInfo(int position) {
        activity.onContextItemSelected(new RoboMenu(activity).add(6, position, 0, "info"));
        shadowOf(getMainLooper()).idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void playsTappedTrackWithControlsFollowing() {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A plain list: built at once from the arrays, no playlist manager asked.
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
        }
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        assertEquals(3, recycler.getChildCount());

        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        runCommands();

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Placeholder tone 3", text(activity.findViewById(R.id.track_title)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:03", text(activity.findViewById(R.id.time_total)));

        activity.findViewById(R.id.pause).performClick();
        runCommands();

        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        try (AssetFileDescriptor afd = app.getAssets().openFd("audio/placeholder_2.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        }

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
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ((PlaylistAdapter) recycler.getAdapter()).getItem(1).uri = "audio/missing.wav";

        showTrackInfo(1);

        // What the list knows is shown, without an error toast.
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Placeholder tone 3", text(info.findViewById(R.id.title_text)));
        assertEquals("Placeholder tone 3, not a song", text(info.findViewById(R.id.description_text)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertNull(ShadowToast.getLatestToast());

        // The progress dialog without an item to look up closes with a toast.
        activity.showDialog(3);
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
