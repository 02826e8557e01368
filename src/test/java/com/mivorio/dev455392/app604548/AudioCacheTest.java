/*
 * Tests AudioCacheService end to end against a small HTTP server on the loopback address, with
 * FileDownloader and the loader, saver and updater workers it starts. setUp starts the server with
 * four endpoints, registers a receiver that collects the cache's local broadcasts, then creates
 * the service and reaches its instance through onBind. A test sends DOWNLOAD or DELETE intents
 * with send, or calls the bound service directly. runStartedServices then takes each intent the
 * service queued with startService and runs that worker's onHandleIntent on the test thread, in
 * queue order. Work the code runs on its own background threads is polled with await, and two
 * latches hold the slow endpoint mid-transfer while a cancel arrives.
 */
package com.mivorio.dev455392.app604548;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev455392.app604548.CacheItem.CacheState;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService with FileDownloader and the cache workers, against an HTTP
 * server on 127.0.0.1. The services are driven as the system would: intents to onStartCommand,
 * bound calls through LocalBinder, and the workers it starts run from the started-service queue.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String PKG = "com.mivorio.dev455392.app604548";
    /**
     * Body served by /track.mp3, 100 KiB; the downloaded cache file must match it byte for byte.
     */
    private static final byte[] AUDIO = new byte[100 * 1024];
    /**
     * Declared length of /slow.mp3, 6 MiB; the handler sends 1 MiB, then waits, then sends the
     * other 5 MiB (6291456 - 1048576 bytes), so a download of it is still open when it is
     * cancelled.
     */
    private static final int SLOW_LENGTH = 6 * 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by recorder and searched by received, so it only holds what idling
     * the looper has delivered.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Queued started-service intents that match none of the four workers, such as the autoplay
     * PendingIntent's target; they are kept here and not run.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Counted down by the slow handler once its first MiB is flushed, so the cancel test knows the
     * download is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Lets the slow handler write the rest of its body; tearDown releases it too, so the handler
     * never sits out its ten-second wait after a test ends early.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Set on a server pool thread and read by the test only after the download has finished.
     */
    private String acceptHeader;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A null is registered for every cache file name the tests use, so no test starts with a
        // map left behind by another one.
        for (String name : new String[]{"audio_cache.dat", "other.dat", "Audio433447_cache.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        // Port 0 lets the system choose a free port, which url reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool keeps the blocked /slow.mp3 handler from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            answer(exchange, "audio/mpeg", AUDIO);
        });
        // Answers 302 with a relative Location and no body (length -1), so the download test also
        // covers following a redirect.
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/track.mp3");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // An HTML answer, which the error test expects the cache to refuse.
        server.createContext("/page", exchange -> answer(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SLOW_LENGTH);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[1024 * 1024]);
                body.flush();
                slowStarted.countDown();
                slowRelease.await(10, TimeUnit.SECONDS);
                body.write(new byte[SLOW_LENGTH - 1024 * 1024]);
            } catch (IOException | InterruptedException e) {
                // the client went away after its abort
            }
        });
        server.start();
        // Only these four full actions reach recorder; filter adds the package prefix to each.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter(
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.LOADED",
                "FileDownloader.broadcast.CANCELLED"));
        // Only created, never started: the tests reach the instance through the binder, and each
        // send delivers an intent to onStartCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bind(controller.get());
    }

    @After
    public void tearDown() {
        // The slow handler is released before the service and server stop, so no server thread
        // stays blocked on the latch.
        slowRelease.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(AudioCacheService created) {
        // onBind returns a LocalBinder whose serviceRef yields the bound service instance.
        return ((LocalBinder<AudioCacheService>) created.onBind(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class))).serviceRef.get();
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // The exact body length is declared, so the answer carries a Content-Length header.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(PKG + "." + action);
        }
        // IntentFilter matching rejects an intent that has a category the filter lacks, so the
        // default category is added for intents that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The intent a screen sends to AudioCacheService (action DOWNLOAD or DELETE). */
    private void send(String action, String uri) {
        Intent intent = new Intent(PKG + ".AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(PKG + ".extra.FROM_URI", uri);
        // Every call uses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((PKG + "." + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Runs the services the cache service started, one after another, as the system would. */
    private void runStartedServices() {
        // Idling first delivers what the service posted before the queue is read.
        shadowMainLooper().idle();
        Intent next;
        // Each call removes the oldest queued intent; the loop keeps going while workers queue
        // more, for example the downloader handing its result on to a cache worker.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent() != null ? next.getComponent().getClassName() : "";
            if (name.equals(FileDownloader.class.getName())) {
                // onHandleIntent is called directly on the test thread, so the work is finished
                // before the next intent is taken.
                Robolectric.buildService(FileDownloader.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, next).create().get().onHandleIntent(next);
            } else {
                otherStarts.add(next);
            }
            // Delivers the broadcasts and callbacks the worker posted before the next worker runs.
            shadowMainLooper().idle();
        }
    }

    /** Waits, at most ten seconds, for work on the real code's background threads. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give the ten seconds; each round idles the main looper so that posts
        // from background threads reach the receiver.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowMainLooper().idle();
        }
    }

    private String downloadTrack() {
        String uri = url("/track.mp3");
        send("DOWNLOAD", uri);
        runStartedServices();
        return uri;
    }

    @Test
    public void downloadStoresAudioAnswerInCacheDirectoryAndSendsAutoplay() throws Exception {
        // The download starts at /moved, so the stored bytes come from the redirect target.
        String uri = url("/moved");
        Intent intent = new Intent(PKG + ".AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(PKG + ".extra.FROM_URI", uri);
        intent.putExtra(PKG + ".extra.AUTOPLAY", true);
        // The autoplay PendingIntent names a service class, so firing it queues a started-service
        // intent that runStartedServices puts into otherStarts.
        intent.putExtra(PKG + ".extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0,
                new Intent("test.PLAY").setClassName(app, PKG + ".AudioService"), 0));
        controller.withIntent(intent).startCommand(0, 1);
        // QUEUED right after the start command, before any worker has run.
        assertEquals(CacheState.QUEUED, service.getCacheItem(uri).state);

        runStartedServices();

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        File file = new File(service.getFilePath(uri));
        // The file sits directly in the cache directory, not in a subfolder.
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals(file.getPath(), item.filePath);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", acceptHeader);
        // Exactly one non-worker start, the autoplay intent, so it fired once.
        assertEquals(1, otherStarts.size());
        assertEquals("test.PLAY", otherStarts.get(0).getAction());

        // Asked again, the cached track is answered at once and no download notification stays.
        send("DOWNLOAD", uri);
        // The second DOWNLOAD is handled inside onStartCommand itself, with no worker run in
        // between.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInErrorWithoutFile() {
        String uri = url("/page");
        send("DOWNLOAD", uri);
        runStartedServices();

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheState.ERROR, item.state);
        assertFalse(item.cached);
        // The refused answer leaves no file at the path the service would have used.
        assertFalse(new File(service.getFilePath(uri)).exists());
        // The ERROR broadcast's FILE extra carries the refused content type.
        assertTrue(received("AudioCache.broadcast.ERROR").get(0)
                .getStringExtra(PKG + ".extra.FILE").contains("text/html"));
    }

    @Test
    public void cancelEndsInCancelledAndKeepsNoFile() throws Exception {
        String uri = url("/slow.mp3");
        send("DOWNLOAD", uri);
        // The DOWNLOAD intent is taken off the queue and later delivered through onStartCommand,
        // so it runs on the downloader's own thread and the test thread stays free to send a
        // cancel.
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        // A cancel that names another download cancels nothing and is not run as a download.
        String other = url("/track.mp3");
        // The other URI is made a queued item, so cancelling it is a cancel of a real entry.
        service.setItemState(other, CacheState.QUEUED);
        service.cancelDownload(other);
        // Delivery order is the cancel for the other URI (start id 1), then the download (2), then
        // the cancel for this URI (3).
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.get().onStartCommand(download, 0, 2);
        // Waits until the first MiB has been sent, so the cancel lands mid-transfer.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        service.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        downloader.get().onStartCommand(cancel, 0, 3);
        downloader.destroy();   // the system ends the service after its stopSelf
        // Lets the server handler finish; its write fails once the client has aborted.
        slowRelease.countDown();
        // The abort finishes on the downloader's background thread, so the result is polled rather
        // than read at once.
        await("the aborted download", () -> received("FileDownloader.broadcast.CANCELLED").size() == 2);

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheState.CANCELLED, item.state);
        assertFalse(item.cached);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertEquals(CacheState.QUEUED, service.getCacheItem(other).state);
        // A cancelled download is not reported as an error.
        assertTrue(received("AudioCache.broadcast.ERROR").isEmpty());
    }

    @Test
    public void deleteRemovesFileOrReportsFailure() throws Exception {
        String uri = downloadTrack();
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        send("DELETE", uri);
        // Deletion is reported asynchronously, so the DELETED broadcast is awaited.
        await("DELETED", () -> received("AudioCache.broadcast.DELETED").size() == 1);
        assertFalse(file.exists());
        assertFalse(service.isFileCached(uri));
        // After a delete the item goes back to READY, not to its state before the download.
        assertEquals(CacheState.READY, service.getCacheItem(uri).state);

        // A path that cannot be deleted (a directory with a file in it) is reported.
        service.setItemFlag(uri, true);
        // A directory with an entry in it makes File.delete return false at that path.
        assertTrue(new File(file, "child").mkdirs());
        send("DELETE", uri);
        await("ERROR", () -> received("AudioCache.broadcast.ERROR").size() == 1);
        assertEquals("Unable to delete file " + file.getPath(),
                received("AudioCache.broadcast.ERROR").get(0).getStringExtra(PKG + ".extra.ERROR_MESSAGE"));
        // A failed delete leaves the cached flag set.
        assertTrue(service.isFileCached(uri));

        // A file already gone only clears the flag.
        assertTrue(new File(file, "child").delete() && file.delete());
        // No await here: a file already gone is handled within the start command.
        send("DELETE", uri);
        assertFalse(service.isFileCached(uri));
        assertEquals(CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void cacheFileWrittenBySwitchFileLoadsBack() throws Exception {
        // Switching to a cache file queues a loader worker, which runStartedServices runs.
        service.switchFile("audio_cache.dat");
        runStartedServices();
        String uri = downloadTrack();
        String fileName = service.getFileName(uri);
        // Switching away queues a saver for the old file, and the in-memory map then no longer has
        // the URI.
        service.switchFile("other.dat");   // saves audio_cache.dat
        runStartedServices();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        assertFalse(service.hasCacheEntry(uri));

        // A new service in a new process: nothing in memory, the file is read back.
        controller.destroy();
        // The registry entry is cleared again, so the new service has to read the file and cannot
        // pick up the saved map from memory.
        AudioCacheService.registerCache("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bind(controller.get());
        service.switchFile("audio_cache.dat");
        runStartedServices();

        // One LOADED broadcast over the whole test, though the service switched files three times.
        assertEquals(1, received("AudioCache.broadcast.LOADED").size());
        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(fileName, item.fileName);
    }

    @Test
    public void mergeAndDeleteFoldsOldFileIntoCurrentAndDeletesIt() throws Exception {
        try (FileOutputStream out = app.openFileOutput("Audio433447_cache.dat", Context.MODE_PRIVATE)) {
            // One tab-separated entry: URI, state, a flag, file name and a number that is later
            // read back as progress.
            out.write("http://old/track.mp3\tDOWNLOADED\ttrue\told.mp3\t1500\n".getBytes("UTF-8"));
        }
        service.switchFile("audio_cache.dat");
        runStartedServices();
        // An entry held only in memory, which the merge must keep.
        service.setItemState("http://new/track.mp3", CacheState.QUEUED);

        service.mergeAndDelete("Audio433447_cache.dat");
        runStartedServices();

        assertEquals(CacheState.DOWNLOADED, service.getCacheItem("http://old/track.mp3").state);
        assertEquals(1500, service.getCacheItem("http://old/track.mp3").progress);
        assertEquals(CacheState.QUEUED, service.getCacheItem("http://new/track.mp3").state);
        // Merging removes the old file's map from the registry.
        assertNull(AudioCacheService.getCache("Audio433447_cache.dat"));
        // The old file is deleted off the test thread, so its removal is polled.
        await("the old file's deletion", () -> !app.getFileStreamPath("Audio433447_cache.dat").exists());
        service.mergeAndDelete("Audio433447_cache.dat");   // flagged as gone: no second load
        // The second merge queues no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void updaterRecordsDownloadInCacheFileNoLongerCurrent() throws Exception {
        service.switchFile("audio_cache.dat");
        runStartedServices();
        String uri = url("/track.mp3");
        send("DOWNLOAD", uri);
        // The download intent is held back so the current cache file can change before it runs.
        Intent download = shadowOf(app).getNextStartedService();
        service.switchFile("other.dat");
        runStartedServices();
        // The download finishes after audio_cache.dat has been saved and switched away from.
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        runStartedServices();   // the downloader's result goes to AudioCacheUpdater

        // A fresh map read straight from the saved file shows what the updater wrote to disk.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        saved.load(app.openFileInput("audio_cache.dat"));
        assertEquals(CacheState.DOWNLOADED, saved.getState(uri));
        assertTrue(saved.isCached(uri));
        assertTrue(new File(saved.getFilePath(uri)).exists());
        // The map registered under the old name was updated as well.
        assertNotNull(AudioCacheService.getCache("audio_cache.dat"));
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isCached(uri));
    }
}
