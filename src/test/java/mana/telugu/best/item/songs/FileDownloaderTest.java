/*
 * Runs FileDownloader, an IntentService, against an HttpServer bound to a free loopback port.
 * Three paths serve the same 30000-byte body, under an audio or an HTML content type; the slow
 * path sends half, then blocks on the release latch until a test or tearDown counts it down. Jobs
 * are intents holding source URL, target path, Accept header and rejected MIME types, and results
 * are read from the broadcasts the service sends, through the sent, await and idle helpers of
 * AudioCacheServiceTest. requests counts incoming hits, so a test can show that nothing was
 * fetched.
 */
package mana.telugu.best.item.songs;

import static mana.telugu.best.item.songs.AudioCacheServiceTest.await;
import static mana.telugu.best.item.songs.AudioCacheServiceTest.idle;
import static mana.telugu.best.item.songs.AudioCacheServiceTest.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**FileDownloader's own jobs, against a local server.*/
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Prefix of the downloader's own actions and broadcasts.
     */
    static final String DL = "mana.telugu.best.item.songs.FileDownloader.";
    static final String EXTRA = "mana.telugu.best.item.songs.extra.";
    /**
     * Shared across tests and refilled with 7s in each setUp; every path serves all of it.
     */
    static final byte[] BODY = new byte[30000];

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh latch that has not yet
     * been released.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * A cached pool lets a blocked slow handler wait without holding up other requests.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    private File dir;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(BODY, (byte) 7);
        dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Port 0 lets the system choose a free port; backlog 0 keeps the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> answer(ex, "audio/mpeg", false));
        server.createContext("/a.html", ex -> answer(ex, "text/html", false));
        server.createContext("/slow.mp3", ex -> answer(ex, "audio/mpeg", true));
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Release before stopping, so a slow handler still waiting ends at once rather than after
        // up to 10 s.
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
    }

    private void answer(HttpExchange ex, String type, boolean slow) throws IOException {
        requests.incrementAndGet();
        ex.getResponseHeaders().set("Content-Type", type);
        // The Content-Length is always the full 30000 bytes, which gives the downloader a total to
        // report.
        ex.sendResponseHeaders(200, BODY.length);
        OutputStream out = ex.getResponseBody();
        try {
            // Sends and flushes the first 15000 bytes, so the client has progress to report before
            // any pause.
            out.write(BODY, 0, BODY.length / 2);
            out.flush();
            if (slow) release.await(10, TimeUnit.SECONDS);
            out.write(BODY, BODY.length / 2, BODY.length / 2);
        } catch (InterruptedException e) {
            // shutdownNow interrupts waiting handlers; the flag is set again so the thread still
            // shows it.
            Thread.currentThread().interrupt();
        } finally {
            out.close();
        }
    }

    private Intent job(String uri, File to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "TO_PATH", to.getPath());
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        // text/html is the one rejected type, which the /a.html path triggers.
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<String>(Arrays.asList("text/html")));
        return intent;
    }

    private void run(Intent intent) {
        // onHandleIntent runs the job to the end on the test thread, not on the IntentService
        // worker.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    @Test
    public void downloadReportsProgressUpToTheContentLength() throws IOException {
        File to = new File(dir, "a.mp3");
        run(job(base + "/a.mp3", to));

        assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
        List<Intent> progress = sent(DL + "broadcast.PROGRESS");
        // The last PROGRESS broadcast must report 30000 bytes received out of a 30000-byte total.
        assertTrue(progress.size() > 1);
        Intent last = progress.get(progress.size() - 1);
        assertEquals(BODY.length, last.getLongExtra(EXTRA + "PROGRESS_BYTES", -1));
        assertEquals(BODY.length, last.getLongExtra(EXTRA + "TOTAL_BYTES", -1));
        assertEquals(to.getPath(), sent(DL + "broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aFolderAsTargetTakesTheFileNameFromTheUrl() throws IOException {
        // The target is a folder, so the file is written under it with the URL's last segment,
        // a.mp3.
        run(job(base + "/a.mp3", dir));

        assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "a.mp3").toPath()));
    }

    @Test
    public void withOverwriteOffAnExistingFileIsReportedNotFetched() throws IOException {
        File to = new File(dir, "a.mp3");
        Files.write(to.toPath(), new byte[] {1, 2, 3});

        // The existing 3-byte file must stay as it is, no request may reach the server, and
        // DOWNLOADED still carries the AUTOPLAY flag.
        run(job(base + "/a.mp3", to).putExtra(EXTRA + "OVERWRITE", false).putExtra(EXTRA + "AUTOPLAY", true));

        assertEquals(0, requests.get());
        assertEquals(3, to.length());
        assertTrue(sent(DL + "broadcast.DOWNLOADING").isEmpty());
        assertTrue(sent(DL + "broadcast.DOWNLOADED").get(0).getBooleanExtra(EXTRA + "AUTOPLAY", false));
    }

    @Test
    public void unacceptableContentTypeEndsInErrorWithoutFile() {
        File to = new File(dir, "a.html");
        run(job(base + "/a.html", to));

        // The ERROR broadcast names the URL that failed, and no partial file is left.
        assertEquals(base + "/a.html", sent(DL + "broadcast.ERROR").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(sent(DL + "broadcast.DOWNLOADED").isEmpty());
        assertFalse(to.exists());
    }

    @Test
    public void aCancelIsNotQueuedAsADownload() throws Exception {
        File to = new File(dir, "a.mp3");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, job(base + "/a.mp3", to)).create();
        // A CANCEL for another URL goes straight to onStartCommand with start id 1, before the
        // real job is delivered with start id 2.
        controller.get().onStartCommand(new Intent(DL + "action.CANCEL").putExtra(EXTRA + "FROM_URI", base + "/other.mp3"), 0, 1);
        controller.startCommand(0, 2);

        // The job still completes and raises no ERROR, which shows the CANCEL intent was not run
        // as a download.
        await(() -> !sent(DL + "broadcast.DOWNLOADED").isEmpty());
        assertTrue(sent(DL + "broadcast.ERROR").isEmpty());
    }

    @Test
    public void cancelStopsOnlyTheDownloadOfItsUrl() throws Exception {
        File to = new File(dir, "slow.mp3");
        String uri = base + "/slow.mp3";
        // startCommand hands the job to the IntentService's worker thread.
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, job(uri, to)).create().startCommand(0, 1);
        // The first half has arrived, and the slow handler is now blocked on the latch.
        await(() -> !sent(DL + "broadcast.PROGRESS").isEmpty());

        Intent cancel = new Intent(DL + "action.CANCEL").putExtra(EXTRA + "FROM_URI", base + "/other.mp3");
        // A CANCEL for a different URL leaves the running download alone and sends no CANCELLED.
        controller.get().onStartCommand(cancel, 0, 2);
        assertTrue(sent(DL + "broadcast.CANCELLED").isEmpty());

        controller.get().onStartCommand(new Intent(cancel).putExtra(EXTRA + "FROM_URI", uri), 0, 3);
        // A CANCEL for the running URL is answered from onStartCommand on the test thread, before
        // the worker reacts.
        assertEquals(uri, sent(DL + "broadcast.CANCELLED").get(0).getStringExtra(EXTRA + "FROM_URI"));

        // The system destroys the stopped service; the worker ends at its next progress call.
        controller.destroy();
        // Lets the server send the second half, so the worker's read returns and reaches its next
        // progress call.
        release.countDown();
        // The worker sends a second CANCELLED of its own, for two in all.
        await(() -> sent(DL + "broadcast.CANCELLED").size() == 2);
        // The partly written file is deleted, and neither DOWNLOADED nor ERROR is sent.
        assertFalse(to.exists());
        assertTrue(sent(DL + "broadcast.DOWNLOADED").isEmpty());
        assertTrue(sent(DL + "broadcast.ERROR").isEmpty());
    }
}
