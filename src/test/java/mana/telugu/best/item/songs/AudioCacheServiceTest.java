/*
 * Tests AudioCacheService as the app drives it, through intents or direct calls, against a local
 * HttpServer on a free loopback port. The server sends SONG from three paths: as audio, as HTML,
 * and slowly, holding back the second half until the release latch is counted down. The jobs the
 * service starts (FileDownloader, AudioCacheSaver, AudioCacheLoader) are taken from the shadow
 * application's started-service queue by runNext, checked against the expected class and run
 * synchronously. The one exception is the cancel test, which lets the downloader run on its own
 * worker thread. Results are read back from the recorded broadcasts with sent and statuses. The
 * order is always: start or call the service, run each job it queued, then idle so its broadcasts
 * arrive before asserting.
 */
package mana.telugu.best.item.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**AudioCacheService started by intents as the app starts it; the services it starts in turn
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader) are run by the test, against a local server.*/
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix for the cache actions ("action.") and broadcasts ("broadcast.").
     */
    static final String CACHE = "mana.telugu.best.item.songs.AudioCache.";
    static final String EXTRA = "mana.telugu.best.item.songs.extra.";
    /**
     * Only its length is checked: 20000 bytes, sent in two halves of 10000.
     */
    static final byte[] SONG = new byte[20000];

    /**
     * Counted down in tearDown as well, so a held slow answer never outlives its test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Handlers run on their own threads, so a held slow answer blocks no other request.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws IOException {
        // Robolectric reports external storage as "removed" unless told otherwise.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> answer(ex, "audio/mpeg", false));
        server.createContext("/page.mp3", ex -> answer(ex, "text/html; charset=UTF-8", false));
        server.createContext("/slow.mp3", ex -> answer(ex, "audio/mpeg", true));
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
    }

    /**Sends SONG; a slow answer holds its second half until release.*/
    private void answer(HttpExchange ex, String type, boolean slow) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The full length is announced up front, so the client expects 20000 bytes even while the
        // second half is held.
        ex.sendResponseHeaders(200, SONG.length);
        OutputStream out = ex.getResponseBody();
        try {
            out.write(SONG, 0, SONG.length / 2);
            // Flushing makes the first half reach the downloader before the wait, so it can reach
            // DOWNLOADING.
            out.flush();
            // Waits at most 10 s; the result is ignored, so after a timeout the second half is
            // still sent.
            if (slow) release.await(10, TimeUnit.SECONDS);
            out.write(SONG, SONG.length / 2, SONG.length / 2);
        } catch (InterruptedException e) {
            // shutdownNow interrupts handler threads; the flag is restored and the second half is
            // skipped.
            Thread.currentThread().interrupt();
        } finally {
            out.close();
        }
    }

    static Intent command(String action, String extra, String value) {
        // For example "DOWNLOAD" gives CACHE + "action.DOWNLOAD", carrying one string extra under
        // EXTRA + extra.
        Intent intent = new Intent(CACHE + "action." + action);
        intent.putExtra(EXTRA + extra, value);
        return intent;
    }

    /**The unbound fallback the screens send: DOWNLOAD + FROM_URI + AUTOPLAY, no OVERWRITE.*/
    static Intent download(String uri, boolean autoplay) {
        return command("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", autoplay);
    }

    private ServiceController<AudioCacheService> start(Intent intent) {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**Runs the main looper until done holds, for at most 10 s.*/
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms; the final assertion fails the test if done never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static List<Intent> sent(String action) {
        List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        List<Intent> found = new ArrayList<Intent>();
        // The list is locked while it is copied, because the downloader's worker thread in the
        // cancel test can broadcast at the same time.
        synchronized (all) {
            for (Intent i : all) if (action.equals(i.getAction())) found.add(i);
        }
        return found;
    }

    private List<String> statuses(String uri) {
        List<String> names = new ArrayList<String>();
        for (Intent i : sent(CACHE + "broadcast.STATUS_CHANGE")) {
            // Keeps only the status changes whose FILE extra is this uri, in the order they were
            // sent.
            if (uri.equals(i.getStringExtra(EXTRA + "FILE"))) names.add(i.getStringExtra(EXTRA + "STATUS"));
        }
        return names;
    }

    /**Takes the next service the app started, checks its class and runs its work here.*/
    private Intent runNext(Class<?> expected) {
        Intent i = shadowOf(app).getNextStartedService();
        // Fails here if the service started a different job than expected, or started them in
        // another order.
        assertEquals(expected.getName(), i.getComponent().getClassName());
        if (expected == FileDownloader.class) {
            Robolectric.buildService(FileDownloader.class, i).create().get().onHandleIntent(i);
        } else if (expected == AudioCacheSaver.class) {
            Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
        } else {
            Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
        }
        // Delivers the job's broadcasts, so the cache service has updated its state before the
        // caller asserts.
        idle();
        return i;
    }

    private AudioCacheService downloadSong(String uri) {
        // Autoplay is true so that the DOWNLOADED and ALREADY_IN_CACHE broadcasts can be checked
        // for it.
        AudioCacheService service = start(download(uri, true)).get();
        runNext(FileDownloader.class);
        return service;
    }

    @Test
    public void downloadFetchesIntoCacheDirAndBroadcastsEachStep() {
        String uri = base + "/song.mp3";
        AudioCacheService service = downloadSong(uri);

        File file = new File(service.getFilePath(uri));
        // The cached file is named after the last path segment of the uri, inside the service's
        // cache directory.
        assertEquals(new File(service.getCacheDirPath(), "song.mp3"), file);
        assertEquals(SONG.length, file.length());
        assertTrue(service.isCached(uri));
        assertEquals(file.getPath(), sent(CACHE + "broadcast.DOWNLOADING").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(sent(CACHE + "broadcast.DOWNLOADED").get(0).getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // Each step is broadcast once, in order, for this uri.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
    }

    @Test
    public void secondDownloadOfCachedFileAnswersAlreadyInCache() {
        String uri = base + "/song.mp3";
        AudioCacheService service = downloadSong(uri);

        // Start id 2, since the service is still running from the first command.
        service.onStartCommand(download(uri, true), 0, 2);

        // A cached file whose file exists starts no new download job.
        assertNull(shadowOf(app).getNextStartedService());
        Intent answer = sent(CACHE + "broadcast.ALREADY_IN_CACHE").get(0);
        assertEquals(service.getFilePath(uri), answer.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(answer.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
    }

    @Test
    public void htmlAnswerEndsInError() {
        String uri = base + "/page.mp3";
        AudioCacheService service = downloadSong(uri);

        // The server answers with a text/html content type, and the download ends in ERROR with no
        // file left behind.
        assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
        assertEquals(1, sent(CACHE + "broadcast.ERROR").size());
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cancelEndsInCancelled() throws Exception {
        final String uri = base + "/slow.mp3";
        final AudioCacheService service = start(download(uri, false)).get();
        // The downloader works on its own thread, as an IntentService does.
        Intent job = shadowOf(app).getNextStartedService();
        // startCommand rather than onHandleIntent, so the download runs on the IntentService's
        // worker thread while the test goes on.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, job).create().startCommand(0, 1);
        // The slow answer holds the second half, so the download is stuck in DOWNLOADING when
        // cancelled.
        await(() -> service.getStatus(uri) == CacheItem.Status.DOWNLOADING);

        // Cancelling starts a command for the downloader, which the test delivers to the running
        // instance with start id 2.
        service.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.get().onStartCommand(cancel, 0, 2);
        idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getStatus(uri));

        // stopSelf() lets the system destroy the downloader; its worker then sees the flag.
        downloader.destroy();
        // Releasing the held half lets the worker read on and come to its end.
        release.countDown();
        // Waits until FileDownloader has broadcast CANCELLED twice, so the worker has finished
        // before the file is checked.
        await(() -> sent("mana.telugu.best.item.songs.FileDownloader.broadcast.CANCELLED").size() == 2);
        assertEquals(CacheItem.Status.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(sent(CACHE + "broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteRemovesFileAndBroadcastsDeleted() throws Exception {
        String uri = base + "/song.mp3";
        final AudioCacheService service = downloadSong(uri);
        File file = new File(service.getFilePath(uri));

        service.onStartCommand(command("DELETE", "FROM_URI", uri), 0, 2);
        // Deleting is not finished on return, so the test waits for the DELETED broadcast.
        await(() -> !sent(CACHE + "broadcast.DELETED").isEmpty());

        assertFalse(file.exists());
        assertEquals(file.getPath(), sent(CACHE + "broadcast.DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isCached(uri));
        // After the delete the item is not cached, and its status is READY.
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
    }

    @Test
    public void saveAndLoadCacheLetANewInstanceKnowWhatIsCached() {
        String uri = base + "/song.mp3";
        ServiceController<AudioCacheService> first = start(download(uri, false));
        runNext(FileDownloader.class);
        String path = first.get().getFilePath(uri);

        // Saving runs as an AudioCacheSaver job under the given file name, confirmed by one SAVED
        // broadcast.
        first.get().onStartCommand(command("SAVE_CACHE", "FILENAME", "Audio153361_cache.dat"), 0, 2);
        runNext(AudioCacheSaver.class);
        assertEquals(1, sent(CACHE + "broadcast.SAVED").size());
        // The first instance is gone, so the second can only know the uri from the saved file.
        first.destroy();

        AudioCacheService second = start(command("LOAD_CACHE", "FILENAME", "Audio153361_cache.dat")).get();
        runNext(AudioCacheLoader.class);

        assertEquals("Audio153361_cache.dat", sent(CACHE + "broadcast.LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(second.isCached(uri));
        // The loaded map keeps the same path, so the file downloaded by the first instance is
        // found.
        assertEquals(path, second.getFilePath(uri));
    }

    @Test
    public void switchCacheSavesTheCurrentMapThenLoadsTheOther() {
        String uri = base + "/song.mp3";
        // A START with an empty file name gives a service with no cache file yet.
        AudioCacheService service = start(command("START", "FILENAME", "")).get();
        service.switchCache("Audio153361_cache.dat");
        runNext(AudioCacheLoader.class);          // no file yet: an empty map
        // Called directly with both flags false; it queues a FileDownloader job like the intent
        // does.
        service.download(uri, false, false);
        runNext(FileDownloader.class);

        service.switchCache("Audio153365_cache.dat");
        // Switching first saves the current map under the old name, then loads the other file.
        assertEquals("Audio153361_cache.dat", runNext(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
        runNext(AudioCacheLoader.class);
        // The other file has no entry for the uri.
        assertFalse(service.contains(uri));

        service.switchCache("Audio153361_cache.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        // Switching back loads the map saved at the first switch, which still has the download.
        assertTrue(service.isCached(uri));
        // The loaded map has the service's listener again.
        service.setStatus(uri, CacheItem.Status.PLAYING);
        // A status set after loading is broadcast, which shows the loaded map reports to the
        // service.
        assertEquals("PLAYING", statuses(uri).get(statuses(uri).size() - 1));
    }

    @Test
    public void boundClientGetsTheServiceThroughServiceBinder() {
        Intent bind = new Intent(app, AudioCacheService.class);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, bind).create();

        // onBind returns a ServiceBinder whose serviceReference leads to the service instance.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(bind);
        AudioCacheService service = (AudioCacheService) binder.serviceReference.get();
        assertSame(controller.get(), service);

        // Returns true when the download was queued; running the job then caches the file.
        assertTrue(service.download(base + "/song.mp3", false, false));
        runNext(FileDownloader.class);
        assertTrue(service.isCached(base + "/song.mp3"));
    }

    @Test
    public void downloadRules() throws IOException {
        String uri = base + "/song.mp3";
        AudioCacheService service = downloadSong(uri);

        // A cached item whose file is gone is fetched again.
        assertTrue(new File(service.getFilePath(uri)).delete());
        // With the file gone, the same command queues a new download instead of answering
        // ALREADY_IN_CACHE.
        service.onStartCommand(download(uri, false), 0, 2);
        assertTrue(sent(CACHE + "broadcast.ALREADY_IN_CACHE").isEmpty());
        runNext(FileDownloader.class);
        assertTrue(new File(service.getFilePath(uri)).exists());

        // Without writable storage nothing is queued or started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Returns false, adds no entry and starts no job.
        assertFalse(service.download(base + "/other.mp3", false, false));
        assertFalse(service.contains(base + "/other.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        // Deleting is refused as well while storage is read-only.
        assertFalse(service.deleteCachedFile(uri));
    }

    @Test
    public void cacheFileRules() {
        // The map crosses to the saver parcelled on a device.
        AudioCacheMap map = new AudioCacheMap();
        // Every field is set, so the copy shows each one survived the parcel.
        map.setStatus("http://h/a.mp3", CacheItem.Status.DOWNLOADED);
        map.setPath("http://h/a.mp3", "/x/a.mp3");
        map.setDownloaded("http://h/a.mp3", true);
        map.setProgress("http://h/a.mp3", 1500);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isCached("http://h/a.mp3"));
        assertEquals(1500, copy.getItem("http://h/a.mp3").progress);
        assertEquals(CacheItem.Status.DOWNLOADED, copy.getStatus("http://h/a.mp3"));

        // Loading a file not written yet gives an empty map and makes it the service's file,
        // so the service saves to it when destroyed.
        ServiceController<AudioCacheService> controller = start(command("LOAD_CACHE", "FILENAME", "new_cache.dat"));
        // The file does not exist, yet the loader still broadcasts LOADED once.
        runNext(AudioCacheLoader.class);
        assertEquals(1, sent(CACHE + "broadcast.LOADED").size());
        // Destroying the service starts a saver job, whose FILENAME extra is the name that was
        // loaded.
        controller.destroy();
        assertEquals("new_cache.dat", shadowOf(app).getNextStartedService().getStringExtra(EXTRA + "FILENAME"));
    }
}
