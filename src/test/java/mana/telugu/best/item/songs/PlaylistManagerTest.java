/*
 * Exercises the four playlist managers (Audio153361, Audio153365, Audio153375 and Audio153384),
 * each with its own action and broadcast prefix, preference file and static current playlist. A
 * test builds an intent with intent(), creates the service with Robolectric and calls
 * onHandleIntent on the test thread, so the work has finished before the assertions run. Results
 * are read from the broadcasts the shadow application has recorded, from the manager's static
 * current playlist and status, and from the JSON file Playlist.PlaylistLoader writes into the
 * app's files directory. The LOAD tests cover a fresh, a stale and a missing file; the EXPAND,
 * CANCEL and SAVE tests check what is broadcast and what ends up on disk.
 */
package mana.telugu.best.item.songs;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**The four playlist managers, started with the intents and extras the screens send.*/
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * All four managers share this extra prefix; only actions and broadcasts carry the set's name.
     */
    private static final String EXTRA = "mana.telugu.best.item.songs.PlaylistManager.extra.";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The action becomes mana.telugu.best.item.songs.<set>.PlaylistManager.action.<action>; a null
     * filename leaves the FILENAME extra out.
     */
    private Intent intent(String set, String action, Class<?> cls, String filename) {
        Intent i = new Intent("mana.telugu.best.item.songs." + set + ".PlaylistManager.action." + action, null, app, cls);
        if (filename != null) i.putExtra(EXTRA + "FILENAME", filename);
        return i;
    }

    /**
     * The most recent broadcast; an empty list throws IndexOutOfBoundsException.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Two asset items with the given playlist id, so a test can tell which playlist was loaded or
     * saved.
     */
    private static Playlist twoTracks(String id) {
        return new Playlist.PlaylistBuilder(id, "Songs").expand(
                new String[] {"audio/placeholder_1.wav", "audio/placeholder_2.wav"},
                new String[] {"Placeholder tone 1", "Placeholder tone 2"},
                new String[] {"d1", "d2"}, new String[] {"asset", "asset"}).build();
    }

    @Test
    public void load_freshFile_broadcastsLoaded() throws Exception {
        // 65 once tested isFinished() where a cancelled load was meant, so a good file never loaded.
        new Playlist.PlaylistLoader(twoTracks("Audio153365/playlist_620618_601399_153365")).write(app, "Audio153365_playlist.json");
        // The static current playlist is cleared, so what getCurrentPlaylist returns afterwards
        // must come from the file.
        Audio153365_PlaylistManager.setCurrentPlaylist(null);
        Intent load = intent("Audio153365", "LOAD", Audio153365_PlaylistManager.class, "Audio153365_playlist.json");
        // A maximum age of 86400000 ms, or 24 hours, which a file written just now is within.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);

        Robolectric.buildService(Audio153365_PlaylistManager.class, load).create().get().onHandleIntent(load);

        assertEquals("mana.telugu.best.item.songs.Audio153365.PlaylistManager.broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        assertEquals("Audio153365_playlist.json", lastBroadcast().getStringExtra(EXTRA + "FILENAME"));
        Playlist loaded = Audio153365_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio153365/playlist_620618_601399_153365", loaded.id);
        assertEquals("audio/placeholder_2.wav", loaded.getUri(1));
        assertEquals(PlaylistStatus.FRESH, Audio153365_PlaylistManager.readStatus(app));
    }

    @Test
    public void load_staleFile_broadcastsNotLoadedStale() throws Exception {
        new Playlist.PlaylistLoader(twoTracks("Audio153361/playlist_620618_601399_153361")).write(app, "Audio153361_playlist.json");
        File file = new File(app.getFilesDir(), "Audio153361_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the stored timestamp back 25 hours: 25 × 3600000 = 90000000 ms, beyond the
        // 86400000 ms allowed below, so the file is STALE.
        json.put("timestamp", System.currentTimeMillis() - 25L * 3600000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Intent load = intent("Audio153361", "LOAD", Audio153361_PlaylistManager.class, "Audio153361_playlist.json");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);

        Robolectric.buildService(Audio153361_PlaylistManager.class, load).create().get().onHandleIntent(load);

        assertEquals("mana.telugu.best.item.songs.Audio153361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void load_noFile_broadcastsNotLoadedNotFound() {
        Intent load = intent("Audio153375", "LOAD", Audio153375_PlaylistManager.class, "Audio153375_playlist.json");
        // The file was never written, and the result is NOT_FOUND.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);

        Robolectric.buildService(Audio153375_PlaylistManager.class, load).create().get().onHandleIntent(load);

        assertEquals("mana.telugu.best.item.songs.Audio153375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expand_m3uArrays_broadcastsExpandedAndSaves() throws Exception {
        // The seed, as Audio153361.expandPlaylist builds it.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.id = "Audio153361/playlist_620618_601399_153361";
        seed.kind = Playlist.PlaylistKind.AUTOMATIC;
        Audio153361_PlaylistManager.setCurrentPlaylist(seed.build());
        Intent expand = intent("Audio153361", "EXPAND", Audio153361_PlaylistManager.class, "Audio153361_playlist.json");
        // The track data comes from four parallel resource arrays, files, titles, descriptions and
        // types, passed by resource id.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio153361_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio153361_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio153361_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio153361_track_types);
        // Saving follows expanding, so PLAYLIST_EXPANDED is second to last and PLAYLIST_SAVED is
        // last.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        Robolectric.buildService(Audio153361_PlaylistManager.class, expand).create().get().onHandleIntent(expand);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent expanded = sent.get(sent.size() - 2);
        assertEquals("mana.telugu.best.item.songs.Audio153361.PlaylistManager.broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals("Audio153361/playlist_620618_601399_153361", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("mana.telugu.best.item.songs.Audio153361.PlaylistManager.broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
        Playlist playlist = Audio153361_PlaylistManager.getCurrentPlaylist();
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) uris.add(playlist.getUri(i));
        assertEquals(Arrays.asList("audio/placeholder_1.wav", "audio/placeholder_2.wav",
                "audio/placeholder_3.wav", "audio/placeholder_4.wav"), uris);
        // The type strings in the resource array become TrackType values; the fourth item is
        // ASSET.
        assertEquals(TrackType.ASSET, playlist.getItem(3).type);
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(app, "Audio153361_playlist.json");
        // Reading the saved file back gives all four expanded items.
        assertEquals(4, saved.read(app).size());
    }

    @Test
    public void expandAfterCancel_reportsTheCancelOnce() throws Exception {
        // The same check is run on each of the four managers, reached by reflection from the set
        // name.
        for (String set : Arrays.asList("Audio153361", "Audio153365", "Audio153375", "Audio153384")) {
            Class<?> cls = Class.forName("mana.telugu.best.item.songs." + set + "_PlaylistManager");
            // setCurrentPlaylist is static, so it is invoked with a null receiver.
            cls.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, twoTracks(set + "/playlist"));
            Intent expand = intent(set, "EXPAND", cls, set + "_playlist.json");
            // buildService needs a Service subclass type, which the raw cast of cls supplies.
            IntentService pm = (IntentService) Robolectric.buildService((Class) cls, expand).create().get();
            // The CANCEL goes through onStartCommand before the EXPAND is handled, so the expand
            // meets a cancel already set.
            pm.onStartCommand(intent(set, "CANCEL", cls, null), 0, 1);
            int before = shadowOf(app).getBroadcastIntents().size();

            // Called by reflection because cls is known only as a Class.
            cls.getDeclaredMethod("onHandleIntent", Intent.class).invoke(pm, expand);

            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // Exactly one broadcast is added, and the set name is the failure message, so a
            // failure shows which manager broke.
            assertEquals(set, before + 1, sent.size());
            assertEquals("mana.telugu.best.item.songs." + set + ".PlaylistManager.broadcast.ERROR", lastBroadcast().getAction());
            assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void save_writesCurrentPlaylist() throws Exception {
        Audio153384_PlaylistManager.setCurrentPlaylist(twoTracks("Audio153384/playlist_620618_601399_153384"));
        Intent save = intent("Audio153384", "SAVE", Audio153384_PlaylistManager.class, "Audio153384_playlist.json");

        Robolectric.buildService(Audio153384_PlaylistManager.class, save).create().get().onHandleIntent(save);

        assertEquals("mana.telugu.best.item.songs.Audio153384.PlaylistManager.broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(app, "Audio153384_playlist.json");
        assertEquals("Audio153384/playlist_620618_601399_153384", saved.read(app).id);
    }

    @Test
    public void save_noFilename_broadcastsErrorSaving() {
        Audio153375_PlaylistManager.setCurrentPlaylist(twoTracks("Audio153375/playlist_620618_601399_153375"));
        // A SAVE with no FILENAME extra ends in ERROR with status ERROR_SAVING.
        Intent save = intent("Audio153375", "SAVE", Audio153375_PlaylistManager.class, null);

        Robolectric.buildService(Audio153375_PlaylistManager.class, save).create().get().onHandleIntent(save);

        assertEquals("mana.telugu.best.item.songs.Audio153375.PlaylistManager.broadcast.ERROR", lastBroadcast().getAction());
        assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void persistedStatus_answersLoadingAndSavingChecks() {
        // Each stored status, with what the screens' checks answered at that moment.
        final List<String> seen = new ArrayList<String>();
        // Runs on each write to the manager's preferences and notes the status together with both
        // of the screens' checks at that moment.
        SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                seen.add(Audio153384_PlaylistManager.getStatus(app) + " " + Audio153384_PlaylistManager.isLoadingOrExpanding(app)
                        + " " + Audio153384_PlaylistManager.isSavingOrExpanding(app));
            }
        };
        // SharedPreferences holds change listeners weakly, so the local variable keeps this one
        // alive while the test runs.
        app.getSharedPreferences("mana.telugu.best.item.songs.Audio153384.PlaylistManager", 0).registerOnSharedPreferenceChangeListener(listener);
        Audio153384_PlaylistManager.setCurrentPlaylist(twoTracks("Audio153384/playlist_620618_601399_153384"));
        Intent save = intent("Audio153384", "SAVE", Audio153384_PlaylistManager.class, "Audio153384_playlist.json");
        Intent load = intent("Audio153384", "LOAD", Audio153384_PlaylistManager.class, "Audio153384_playlist.json");
        // A single service instance runs SAVE and then LOAD, in that order.
        Audio153384_PlaylistManager pm = Robolectric.buildService(Audio153384_PlaylistManager.class, save).create().get();

        pm.onHandleIntent(save);
        pm.onHandleIntent(load);

        // The save stores SAVING then SAVED, and the load stores LOADING then FRESH; each check
        // answers true only while its own step is in progress.
        assertEquals(Arrays.asList("SAVING false true", "SAVED false false", "LOADING true false", "FRESH false false"), seen);
    }
}
