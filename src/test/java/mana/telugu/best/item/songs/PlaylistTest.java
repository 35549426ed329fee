/*
 * Robolectric tests of Playlist: stepping with next and previous under each repeat mode, shuffled
 * orders of play, index lookups, the file round trip through PlaylistLoader, AudioItem parcelling,
 * and PlaylistBuilder.expand turning an M3U entry into its tracks. Most tests start from tracks,
 * which builds n asset items. playOrder then steps through them with manual next calls and records
 * the index after each step, and range and sorted give the lists those orders are compared with.
 * The M3U tests fetch their lists from a loopback HttpServer that is stopped in a finally block.
 */
package mana.telugu.best.item.songs;

import android.app.Application;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**The rules the playlist managers and screens rest on.*/
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds n asset items with uris audio/placeholder_0.wav onward and sets repeatMode on the
     * field after build; the result has no current item yet, as indexChecks shows.
     */
    private static Playlist tracks(int n, Playlist.RepeatMode mode) {
        String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "audio/placeholder_" + i + ".wav";
            titles[i] = "Placeholder tone " + i;
            descriptions[i] = "d" + i;
            types[i] = "asset";
        }
        Playlist p = new Playlist.PlaylistBuilder("test/playlist", "Test").expand(files, titles, descriptions, types).build();
        p.repeatMode = mode;
        return p;
    }

    @Test
    public void repeatOff_stopsAtBothEnds() {
        Playlist p = tracks(3, Playlist.RepeatMode.OFF);
        // With no current item the first next selects index 0, so these three calls land on 0, 1
        // and then 2, the last track.
        p.next(Playlist.AdvanceReason.MANUAL);
        p.next(Playlist.AdvanceReason.MANUAL);
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, p.getCurrentIndex());
        assertNull(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertNull(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void repeatOneTrack_repeatsOnCompletionButManualMovesOn() {
        Playlist p = tracks(3, Playlist.RepeatMode.ONE_TRACK);
        p.setCurrentIndex(1);
        // Under ONE_TRACK a COMPLETED advance returns the same item and keeps index 1, while a
        // MANUAL advance still moves on to index 2.
        assertSame(p.getItem(1), p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, p.getCurrentIndex());
        assertSame(p.getItem(2), p.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void repeatAllTracks_wrapsBothWays() {
        Playlist p = tracks(3, Playlist.RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(2);
        // Repeat all wraps both ways: next takes 2 to 0, and previous takes 0 back to 2.
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    /** The indices next visits from the current track on, as many as there are tracks. */
    private static List<Integer> playOrder(Playlist p) {
        List<Integer> played = new ArrayList<Integer>();
        // Stops early when next returns null, so under repeat off the list can hold fewer than
        // size entries; with 12 tracks and repeat all it holds exactly 12.
        for (int i = 0; i < p.size() && p.next(Playlist.AdvanceReason.MANUAL) != null; i++) {
            played.add(p.getCurrentIndex());
        }
        return played;
    }

    private static List<Integer> range(int from, int to) {
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = from; i < to; i++) indices.add(i);
        return indices;
    }

    @Test
    public void shuffle_makesAnOrderOfPlayFromTheCurrentTrackWhileTheItemsKeepTheirOrder() {
        Playlist p = tracks(12, Playlist.RepeatMode.ALL_TRACKS);
        List<String> listOrder = uris(p);
        p.setCurrentIndex(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling leaves the item list and the current index untouched and only builds the order
        // that next follows from index 4.
        p.shuffle();
        assertEquals(listOrder, uris(p));
        assertEquals(4, p.getCurrentIndex());

        List<Integer> played = playOrder(p);
        // Every other track once, then repeat-all wraps to where the order started
        assertEquals(4, (int) played.get(11));
        assertEquals(range(0, 12), sorted(played));
        assertNotEquals(range(5, 12), played.subList(0, 7));
        // previous walks back along the shuffled order, so from index 4 it reaches played[10] and
        // then played[9], not the list neighbours 3 and 2.
        p.previous();
        assertEquals((int) played.get(10), p.getCurrentIndex());
        p.previous();
        assertEquals((int) played.get(9), p.getCurrentIndex());

        // Orders of play are compared, not the items' order
        Playlist same = tracks(12, Playlist.RepeatMode.ALL_TRACKS);
        // hasSameShuffle compares orders of play: an unshuffled playlist differs from p, and a
        // separately shuffled one differs too.
        assertFalse(same.hasSameShuffle(p));
        same.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        same.shuffle();
        assertFalse(same.hasSameShuffle(p));
        assertTrue(p.hasSameShuffle(p));
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Once p is back to SEQUENTIAL it matches a fresh unshuffled playlist of the same items
        // even though that one's repeat mode is OFF, so repeat mode is not part of the comparison.
        assertTrue(tracks(12, Playlist.RepeatMode.OFF).hasSameShuffle(p));
    }

    private static List<Integer> sorted(List<Integer> indices) {
        List<Integer> all = new ArrayList<Integer>(indices);
        Collections.sort(all);
        return all;
    }

    @Test
    public void shuffleModeWithoutAnOrder_makesOneWhenFirstNeeded() throws IOException {
        // As a playlist read back from its file with Shuffle on: no order of play yet
        Application app = RuntimeEnvironment.getApplication();
        Playlist written = tracks(12, Playlist.RepeatMode.OFF);
        written.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        new Playlist.PlaylistLoader(written).write(app, "test.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "test.json");
        Playlist p = loader.read(app);

        List<Integer> played = playOrder(p);
        assertEquals(range(0, 12), sorted(played));
        // The reloaded playlist covers all 12 indices once in an order other than 0 to 11, so an
        // order of play was built on the first next rather than falling back to list order.
        assertNotEquals(range(0, 12), played);
        // Repeat off stops at the end of the order
        assertNull(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals((int) played.get(11), p.getCurrentIndex());
    }

    private static List<String> uris(Playlist p) {
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < p.size(); i++) uris.add(p.getUri(i));
        return uris;
    }

    @Test
    public void indexChecks() {
        Playlist p = tracks(3, Playlist.RepeatMode.OFF);
        assertFalse(p.isValidIndex(-1));
        assertFalse(p.isValidIndex(3));
        // An out-of-range index gives null from getItem rather than an exception, and a fresh
        // playlist has no current item.
        assertNull(p.getItem(3));
        assertNull(p.getCurrentItem());
        assertEquals(1, p.indexOfUri("audio/placeholder_1.wav"));
        assertEquals(-1, p.indexOfUri("audio/none.wav"));
        assertEquals(-1, p.indexOf(AudioItem.empty()));
        // indexOf finds an item taken from a separately built playlist, so lookup does not depend
        // on object identity; the empty item is found nowhere.
        assertEquals(2, p.indexOf(tracks(3, Playlist.RepeatMode.OFF).getItem(2)));
    }

    @Test
    public void playlistFile_roundTrip() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test/playlist", "Test");
        builder.author = "a";
        builder.language = "te";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // One asset and one remote entry, so the read-back types can be told apart; the artist is
        // set after build to check that a field outside the builder's arrays is written too.
        Playlist p = builder.expand(new String[] {"audio/placeholder_1.wav", "http://example.invalid/x.mp3"},
                new String[] {"One", "Two"}, new String[] {"d1", "d2"}, new String[] {"asset", "remote"}).build();
        p.getItem(1).artist = "artist";
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).write(app, "test.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "test.json");
        Playlist read = loader.read(app);

        // The loader's timestamp must fall between the time taken just before writing and the time
        // after reading.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(read.matches(p) && read.hasSameShuffle(p));
        assertEquals("Test", read.name);
        assertEquals("a", read.author);
        assertEquals("te", read.language);
        assertNull(read.category);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(TrackType.REMOTE, read.getItem(1).type);
        assertEquals("artist", read.getItem(1).artist);
        assertEquals("d2", read.getItem(1).description);
    }

    @Test
    public void audioItem_parcelRoundTrip() {
        AudioItem item = new AudioItem("One", "d1", "https://example.invalid/1.mp3", TrackType.STREAM);
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel must be rewound to its start before reading, or createFromParcel would begin
        // at the end of the written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.matches(item));
        assertEquals("One", copy.title);
        assertEquals("2020", copy.year);
        assertNull(copy.album);
        assertTrue(copy.type.isLiveStream());
    }

    private static HttpServer serveM3u(final String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                boolean found = exchange.getRequestURI().getPath().equals("/list.m3u");
                // Only /list.m3u is served; any other path gets 404, and the length -1 tells
                // HttpServer to send no body.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
                OutputStream out = exchange.getResponseBody();
                if (found) out.write(bytes);
                out.close();
            }
        });
        server.start();
        return server;
    }

    @Test
    public void expand_m3uOverHttp_replacesEntryByItsTracks() throws IOException {
        // A header, one titled http entry, a blank line, a comment and a bare relative path: only
        // the two track lines become items, so with the asset before them the playlist has 3.
        HttpServer server = serveM3u("#EXTM3U\n#EXTINF:-1,Remote one\nhttp://127.0.0.1/one.mp3\n\n# note\naudio/placeholder_3.wav\n");
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            Playlist p = new Playlist.PlaylistBuilder("test/playlist", "Test").expand(
                    new String[] {"audio/placeholder_1.wav", url}, new String[] {"One", "List"},
                    new String[] {"d1", "list description"}, new String[] {"asset", " M3U "}).build();

            assertEquals(3, p.size());
            AudioItem remote = p.getItem(1);
            assertEquals("Remote one", remote.title);
            assertEquals("http://127.0.0.1/one.mp3", remote.uri);
            assertEquals(TrackType.REMOTE, remote.type);
            // A titled entry takes its EXTINF title and the list entry's description; the untitled
            // relative path takes the list entry's title, List, and is typed as an asset.
            assertEquals("list description", remote.description);
            assertEquals(TrackType.ASSET, p.getItem(2).type);
            assertEquals("List", p.getItem(2).title);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void expand_missingM3u_buildsNoPlaylist() throws IOException {
        HttpServer server = serveM3u("");
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.m3u";
            // The server answers 404 for missing.m3u, and a list that cannot be fetched makes
            // build return null rather than a playlist without that entry.
            assertNull(new Playlist.PlaylistBuilder("test/playlist", "Test").expand(
                    new String[] {url}, new String[] {"List"}, new String[] {"d"}, new String[] {"m3u"}).build());
        } finally {
            server.stop(0);
        }
    }
}
