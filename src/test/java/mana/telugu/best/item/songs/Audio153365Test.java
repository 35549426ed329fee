package mana.telugu.best.item.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio153365Test {

    private Application app;
    private AudioService service;
    private Audio153365 activity;

    @Before
    public void openScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        // Opened from the home screen's list, as a new user would
        AndromoDashboardActivity home =
                Robolectric.buildActivity(AndromoDashboardActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, 1, 1);
        activity = Robolectric.buildActivity(Audio153365.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.resetStaticState();
    }

    /** Hands the commands the screen started to the real service, then runs posted work. */
    private void idle() {
        Intent command;
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(command.getComponent().getClassName())) {
                service.onStartCommand(command, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedTrackPlaysAndControlsFollow() {
        service.startPosition = 1500;
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();

        assertTrue(service.isPlaying());
        assertEquals("Placeholder tone 3", service.getCurrentItem().title);
        // A tap starts the track from the top, whatever start position was left in the service
        assertTrue(service.getCurrentPosition() < 1500);
        assertEquals(service.getNowPlayingText(),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void streamTrackInfoShowsUniqueListeners() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>5,1,9,50,3,128,Now Song</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            activity.pendingItem = new AudioItem("Radio", "A stream", "http://127.0.0.1:"
                    + server.getAddress().getPort() + "/stream", TrackType.STREAM);
            activity.showDialog(3);
            for (int i = 0; i < 250 && !activity.showingTrackInfo; i++) {
                Thread.sleep(20);
                idle();
            }
        } finally {
            server.stop(0);
        }
        assertTrue(dialogText(R.id.shoutcast_text)
                .contains(app.getString(R.string.metadata_current_listeners, 5, 3)));
    }

    @Test
    public void trackInfoFailuresAreShown() {
        // An asset that cannot be opened shows its title and description
        activity.pendingItem = new AudioItem("Lost tone", "Not in the assets",
                "audio/missing.wav", TrackType.ASSET);
        activity.showDialog(3);
        idle();
        assertEquals("Lost tone", dialogText(R.id.title_text));
        assertEquals("Not in the assets", dialogText(R.id.description_text));

        // Nothing pending: the progress dialog closes with a message
        activity.pendingItem = null;
        activity.showDialog(3);
        idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
