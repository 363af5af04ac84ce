package com.drarivex.diamondplatnumzsongs;

import static com.drarivex.diamondplatnumzsongs.AudioCacheService.*;
import static com.drarivex.diamondplatnumzsongs.Launcher.runServicesUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads through AudioCacheService from a song server of the test's own on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Filled from Random(1) in setUp, so the bytes are the same every run, and a download spans
     * about 37 of FileDownloader's 8192-byte reads.
     */
    private final byte[] song = new byte[300000];
    /**
     * Hit count per request path, so a test can tell whether and how often a URL was fetched.
     */
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    /**
     * Holds /slow responses midway until it is counted down or 10 seconds pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final Application application = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private Recorder broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(song);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            // With the charset parameter, a refused type arrives as text/html; charset=utf-8.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/missing") ? -1 : song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(song, 0, 100000);
                    // Flushed so the client receives a third of the song and reports progress
                    // while the rest is held.
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(song, 100000, song.length - 100000);
                } else if (!path.startsWith("/missing")) {
                    out.write(song);
                }
            } catch (Exception e) {
                // the downloader hung up
            }
        });
        server.start();
        broadcasts = Recorder.listen(BROADCAST_STATUS_CHANGE, BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED,
                BROADCAST_ALREADY_IN_CACHE, BROADCAST_ERROR, BROADCAST_SAVED, "com.drarivex.diamondplatnumzsongs.AudioCacheUpdater.broadcast.SAVED",
                FileDownloader.BROADCAST_PREFIX + "DOWNLOADED", FileDownloader.BROADCAST_PREFIX + "ERROR");
        // A fresh bound service per test, with the recorder already listening.
        service = AudioCacheServiceTest.bind();
    }

    @After
    public void tearDown() {
        // Counted down before stopping so no handler thread stays blocked on the latch.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void runUntilStatus(final String key, final CacheItem.Status status) throws Exception {
        // Waits on the item's status, not on a broadcast.
        runServicesUntil(() -> service.getItem(key).status == status);
    }

    @Test
    public void downloadsASongByteForByteWithItsProgressShownAndItsAutoplaySent() throws Exception {
        String from = url("song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(application, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // With autoplay requested, the PendingIntent is sent once the song is in; it is the first
        // broadcast the application sends.
        service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, from)
                .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay), 0, 1);
        // The foreground notification appears as soon as the download is started, before any
        // queued work runs.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runUntilStatus(from, CacheItem.Status.DOWNLOADED);

        assertArrayEquals(song, Files.readAllBytes(new File(service.getPath(from)).toPath()));
        assertTrue(service.isCached(from));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), broadcasts.extras(BROADCAST_STATUS_CHANGE, EXTRA_STATUS));
        assertNotNull(broadcasts.last(BROADCAST_DOWNLOADING));
        assertEquals(service.getPath(from), broadcasts.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertTrue("the notification goes once nothing downloads", shadowOf(service).isForegroundStopped());
        assertNull(notifications().getNotification(R.id.audio_download_notification));
        assertEquals("autoplay", shadowOf(application).getBroadcastIntents().get(0).getAction());

        // A cached song returns true yet starts no service, and ALREADY_IN_CACHE arrives once the
        // main looper idles.
        assertTrue(service.download(from));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(service.getPath(from), broadcasts.last(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertTrue("a song already in the cache takes no download slot", shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(application).getNextStartedService());
        String firstPath = service.getPath(from);
        // This call fetches again although the song is cached: the server sees a second request,
        // and the bytes land at a different path.
        service.download(from, true, false, null);
        runUntilStatus(from, CacheItem.Status.DOWNLOADED);
        assertEquals(2, (int) requests.get("/song.mp3"));
        assertNotEquals(firstPath, service.getPath(from));
        assertArrayEquals(song, Files.readAllBytes(new File(service.getPath(from)).toPath()));
    }

    @Test
    public void cancelStopsARunningAndAQueuedDownloadAndLeavesNoFile() throws Exception {
        String running = url("slow.mp3");
        String queued = url("queued.mp3");
        service.download(running);
        service.download(queued);
        // Progress above 0 means the first 100000 bytes arrived while /slow holds the rest.
        runServicesUntil(() -> notifications().getNotification(R.id.audio_download_notification) != null
                && notifications().getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification progress = notifications().getNotification(R.id.audio_download_notification);
        // The notification's maximum is the Content-Length, 300000.
        assertEquals(song.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(running).status);
        // Downloads run one at a time, so the second one waits as QUEUED.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(queued).status);
        service.cancelDownload(running);
        service.cancelDownload(queued);
        // Lets both cancels be delivered while the running read is still blocked; releasing the
        // latch then lets that read return, so the cancel takes effect at the next buffer.
        runServicesUntil(() -> true);
        release.countDown();
        runServicesUntil(() -> service.getItem(running).status == CacheItem.Status.CANCELLED
                && service.getItem(queued).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getPath(running)).exists());
        assertFalse(new File(service.getPath(queued)).exists());
        // The queued song was cancelled before its turn, so the server never saw its path.
        assertNull(requests.get("/queued.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aWebPageAnHttpErrorAndNoNetworkEndTheDownload() throws Exception {
        String page = url("page.html");
        String missing = url("missing.mp3");
        service.download(page);
        runUntilStatus(page, CacheItem.Status.ERROR);
        // The page is refused by its content type and leaves no file.
        assertTrue(broadcasts.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(new File(service.getPath(page)).exists());
        service.download(missing);
        runUntilStatus(missing, CacheItem.Status.ERROR);
        // A 404 ends in ERROR whose message carries the code.
        assertTrue(broadcasts.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Without an active network, download returns false and starts nothing, not even the
        // foreground notification.
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AudioCacheService offline = AudioCacheServiceTest.bind();
        assertFalse(offline.download(url("song.mp3")));
        assertNull(shadowOf(application).getNextStartedService());
        assertNull("no download, no foreground", shadowOf(offline).getLastForegroundNotification());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String from = url("slow.mp3");
        // The download belongs to the cache file current when it starts, other here.
        service.changeCacheFile("other");
        service.download(from);
        service.changeCacheFile("current");
        runServicesUntil(() -> broadcasts.last(BROADCAST_SAVED) != null);  // "other" is saved while the song downloads
        release.countDown();
        // This SAVED broadcast follows the finished download being written into other, which is
        // read back from disk below.
        runServicesUntil(() -> broadcasts.last("com.drarivex.diamondplatnumzsongs.AudioCacheUpdater.broadcast.SAVED") != null);
        AudioCacheMap other = AudioCacheLoader.read(application, "other");
        assertTrue(other.isCached(from));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(from));
        assertArrayEquals(song, Files.readAllBytes(new File(other.getPath(from)).toPath()));
    }

    @Test
    public void songsQueuedTogetherWithTheSameLastSegmentGetFilesOfTheirOwn() throws Exception {
        String first = url("music/kilele.mp3");
        // Both URLs end in kilele.mp3 yet must get separate files.
        String second = url("live/kilele.mp3");
        service.download(first);
        service.download(second);
        // Foreground stops only once both downloads have finished.
        runServicesUntil(() -> shadowOf(service).isForegroundStopped());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(first).status);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(second).status);
        assertNotEquals(service.getPath(first), service.getPath(second));
    }

    @Test
    public void theFirstCacheFileKeepsWhatWasInMemoryAndTheDownloadThatRuns() throws Exception {
        String before = url("kabla.mp3");
        String from = url("mapema.mp3");
        // Set before any cache file is chosen; it must survive the first changeCacheFile.
        service.setItemSizeAndStatus(before, 5, CacheItem.Status.DOWNLOADED);
        service.download(from);
        service.changeCacheFile("bar-moja.cache");
        runServicesUntil(() -> broadcasts.last(FileDownloader.BROADCAST_PREFIX + "DOWNLOADED") != null);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(before).status);
        assertTrue(service.isCached(from));
        assertEquals(service.getPath(from), broadcasts.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadThatFailsAfterTheCacheFileChangedGivesItsSlotBack() throws Exception {
        String page = url("ukurasa.html");
        service.changeCacheFile("bar-mbali.cache");
        // Fails on its content type after the cache file has changed away from the one it started
        // under.
        service.download(page);
        service.changeCacheFile("bar-nyumbani.cache");
        runServicesUntil(() -> broadcasts.last(FileDownloader.BROADCAST_PREFIX + "ERROR") != null);
        // Its slot is freed: foreground ends, and a new download of the same page starts a
        // service.
        assertTrue("the notification goes", shadowOf(service).isForegroundStopped());
        assertTrue(service.download(page));
        assertNotNull("a new download starts", shadowOf(application).getNextStartedService());
    }
}
