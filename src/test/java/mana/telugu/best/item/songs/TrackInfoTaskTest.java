/*
 * Runs TrackInfoTask against a loopback HTTP server whose only served path is /7.html, with the
 * page body chosen by each test. The task receives a stream URL ending in /;stream.mp3, so the
 * success case shows it fetches /7.html from that host. Listener callbacks are recorded in arrival
 * order in calls, and the last TrackInfo delivered is kept in result.
 */
package mana.telugu.best.item.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    private String page;
    private final List<String> calls = new ArrayList<>();
    private TrackInfo result;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The page is read when the request arrives, so each test sets page before calling
                // run.
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void run(String url) throws Exception {
        new TrackInfoTask(new TrackInfoTask.Listener() {
            @Override
            public void onError(String url, int errorCode) {
                calls.add("error " + url + " " + errorCode);
            }

            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                calls.add("info");
                result = trackInfo;
            }
        }).execute(url).get();
        // get() waits for the background work, and idling the main looper then delivers the
        // callbacks posted to the main thread, so calls is complete before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsStatisticsAndTitle() throws Exception {
        // Six numbers in order (current listeners, status, peak, max, unique, bitrate), then the
        // title; the title keeps its own comma, so everything after the sixth comma is taken as
        // the title.
        page = "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>";
        run(streamUrl());
        assertEquals("[info]", calls.toString());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.serverStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, live", result.getStreamTitle());
    }

    @Test
    public void pageWithoutDataIsBadResponse() throws Exception {
        page = "<html><body><h1>Welcome</h1></body></html>";
        run(streamUrl());
        // A page without the data gives onError with ERROR_BAD_RESPONSE, followed by onTrackInfo
        // with the shared empty TrackInfo instance.
        assertEquals("[error " + streamUrl() + " " + TrackInfoTask.ERROR_BAD_RESPONSE + ", info]", calls.toString());
        assertSame(TrackInfo.empty(), result);
    }

    @Test
    public void serverDownIsIoError() throws Exception {
        String url = streamUrl();
        // Stopping the server before the run makes the connection fail, which is reported as
        // ERROR_IO and then the empty TrackInfo.
        server.stop(0);
        run(url);
        assertEquals("[error " + url + " " + TrackInfoTask.ERROR_IO + ", info]", calls.toString());
        assertSame(TrackInfo.empty(), result);
    }
}
