/*
 * Drives the Audio153365 screen, opened from row 1 of the home list, with one real AudioService
 * instance both bound and fed the started commands. Every media source gets a 3000 ms duration,
 * and the screen is opened in setUp, so each test starts with its startup commands already run and
 * logged in ran. The tests cover the first and later loading of the list, playing and refreshing,
 * and the track info dialog for a live stream, a missing asset and a null item. The media player
 * shadow's static state is reset after each test.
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
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio153365Test {

    /**
     * Playlist manager intent actions are this prefix plus LOAD or EXPAND.
     */
    private static final String PM = "mana.telugu.best.item.songs.Audio153365.PlaylistManager.action.";

    private Application app;
    private AudioService service;
    private ActivityController<Audio153365> controller;
    private Audio153365 activity;
    /** Actions of the services the screen started, in the order they ran. */
    private final List<String> ran = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The provider answers for any data source, so tracks need no per-asset keys here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        openScreen();
    }

    private void openScreen() {
        // Opened from the home screen's list, as a new user would
        AndromoDashboardActivity home =
                Robolectric.buildActivity(AndromoDashboardActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, 1, 1);
        controller = Robolectric.buildActivity(Audio153365.class, shadowOf(home).getNextStartedActivity()).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        // Clears the media info provider so it does not carry over into other tests.
        ShadowMediaPlayer.resetStaticState();
    }

    /** Hands the commands the screen started to the real service or its playlist manager, and runs
     * posted work, until none is left. */
    private void idle() {
        Intent command;
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until no started intent is left; AudioService commands go to the shared instance
        // and any other command is handled synchronously by a fresh playlist manager.
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            ran.add(command.getAction());
            if (AudioService.class.getName().equals(command.getComponent().getClassName())) {
                service.onStartCommand(command, 0, 1);
            } else {
                Robolectric.buildService(Audio153365_PlaylistManager.class, command).create().get().onHandleIntent(command);
            }
            // A handled command may post work or start further services, so the looper is drained
            // before the next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is still showing when its text is read.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void expandedListOnFirstOpeningSavedListNextTimeAndTappedTrackPlays() {
        // First opening: the manager finds no saved list, expands the M3U entry and saves it
        assertEquals(PM + "LOAD", ran.get(0));
        assertTrue(ran.toString(), ran.contains(PM + "EXPAND"));
        // Expanding saves the list to this file in the app's files directory, which the next
        // opening loads.
        assertTrue(new File(app.getFilesDir(), "Audio153365_playlist.json").exists());
        controller.pause().stop().destroy();
        idle();
        ran.clear();
        openScreen();
        assertEquals(PM + "LOAD", ran.get(0));
        assertFalse(ran.toString(), ran.contains(PM + "EXPAND"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        // A stale start position is left in the service to prove the tap ignores it.
        service.startPosition = 1500;
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        // Row 1 of the three-row list is "Placeholder tone 3".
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
        // Refresh expands again
        ran.clear();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        idle();
        assertTrue(ran.toString(), ran.contains(PM + "EXPAND"));
    }

    @Test
    public void streamTrackInfoShowsUniqueListeners() throws Exception {
        // Local server on a free loopback port answering only /7.html.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The fifth field, unique listeners, is 3, and the first, current listeners, is 5.
            byte[] body = "<html><body>5,1,9,50,3,128,Now Song</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // pendingItem is set directly, and dialog id 3 shows track info for it.
            activity.pendingItem = new AudioItem("Radio", "A stream", "http://127.0.0.1:"
                    + server.getAddress().getPort() + "/stream", TrackType.STREAM);
            activity.showDialog(3);
            // The lookup runs off the main thread; up to 250 polls of 20 ms (about 5 s) wait for
            // showingTrackInfo, and the server is stopped in finally even on failure.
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
        // An asset that cannot be opened still gets a dialog with the item's own title and
        // description.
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
