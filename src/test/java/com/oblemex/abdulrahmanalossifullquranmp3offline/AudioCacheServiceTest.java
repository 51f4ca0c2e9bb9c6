/*
 * Checks the audio cache from outside: a LocalBroadcastManager receiver appends every cache
 * broadcast to received, and tests read outcomes from those broadcasts and from getPath, isCached
 * and getItem. Each test triggers work by a direct bound call or a started intent, then calls
 * await(), which loops step() until the wanted broadcast has arrived a given number of times. The
 * local server serves 20000 zero bytes in two halves, answers /missing.mp3 with 404, and holds
 * /slow.mp3 between its halves until release is counted down, so a download can be caught while it
 * is still running.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives AudioCacheService through its intents and bound calls against an HTTP server on
 * 127.0.0.1. Robolectric only records the services that are started, so await() starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, broadcast and extra name, so P + "extra.FROM_URI" is the full
     * extra key.
     */
    private static final String P = "com.oblemex.abdulrahmanalossifullquranmp3offline.";
    /**
     * Body of every served track; the handler writes it as two 10000-byte halves so the slow path
     * can stop between them, and tests compare the cached file against all 20000 bytes.
     */
    private static final byte[] TRACK = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order; count() and last() scan it, and it is never
     * cleared within a test.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Controllers keyed by class name, so step() sends each started intent to the existing
     * instance instead of building a second one; setUp seeds it with the service under test.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Holds /slow.mp3 after its first half; the cancel test counts it down after cancelling, and
     * tearDown does too so no server thread keeps waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Increasing start id shared by start(), step() and the SAVE_CACHE intent, so every
     * startCommand gets a new one.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                // Length -1 means no body, so the client sees only the 404 that
                // failedDownloadsAreReported expects in the error message.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Announces all 20000 bytes up front, so a client that gets only the first half
                // has not yet received the whole track.
                exchange.sendResponseHeaders(200, TRACK.length);
                OutputStream body = exchange.getResponseBody();
                body.write(TRACK, 0, 10000);
                // Pushes the first half out before the slow path blocks, so the client is
                // mid-download while the handler waits.
                body.flush();
                if (path.equals("/slow.mp3")) {
                    try {
                        // Waits at most 10 seconds, so a test that never releases it still lets
                        // the response finish.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and falls through to write the second half
                        // anyway.
                        Thread.currentThread().interrupt();
                    }
                }
                body.write(TRACK, 10000, 10000);
            }
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Only these six broadcasts are recorded; anything else the service sends never reaches
        // received.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Intents that carry CATEGORY_DEFAULT only match a filter that lists it, so this keeps
        // such broadcasts from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // create() runs onCreate once; this same instance takes the direct calls and, through
        // services, the started intents.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        services.put(AudioCacheService.class.getName(), controller);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Counts recorded broadcasts with the action; with extra null all of them count, otherwise
     * only those whose string extra P + "extra." + extra equals value, so count("STATUS_CHANGE",
     * "STATUS", "QUEUED") counts only the QUEUED status changes.
     */
    private int count(String action, String extra, String value) {
        int n = 0;
        for (Intent intent : received) {
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())
                    && (extra == null || value.equals(intent.getStringExtra(P + "extra." + extra)))) {
                n++;
            }
        }
        return n;
    }

    /**
     * Keeps overwriting found, so the result is the latest broadcast of the action, or null when
     * none arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Runs the main looper and starts the next service asked for, as the system would; false
     * when none was asked for.
     */
    private boolean step() throws Exception {
        // Idling first delivers posted work, such as queued local broadcasts, before the next
        // start request is taken.
        shadowOf(getMainLooper()).idle();
        // One start request per call, so looping callers deliver them one at a time in the order
        // they were made.
        Intent next = shadowOf(app).getNextStartedService();
        if (next == null) {
            return false;
        }
        String name = next.getComponent().getClassName();
        ServiceController<? extends Service> started = services.get(name);
        if (started == null) {
            // A class seen for the first time is built and created once, then kept for later
            // intents.
            started = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            services.put(name, started);
        }
        started.withIntent(next).startCommand(0, ++startId);
        return true;
    }

    /**
     * Steps until the service has sent the broadcast n times.
     */
    private void await(int n, String action, String extra, String value) throws Exception {
        // Deadline of ten seconds; the assertion fails with the awaited action instead of looping
        // forever.
        long end = System.currentTimeMillis() + 10000;
        while (count(action, extra, value) < n) {
            assertTrue("waiting for " + action, System.currentTimeMillis() < end);
            if (!step()) {
                // Nothing to start yet, so sleep 10 ms to let other threads, the server's at
                // least, progress before polling again.
                Thread.sleep(10);
            }
        }
    }

    /**
     * Delivers the action straight to the service under test with the URI, AUTOPLAY and a
     * PendingIntent broadcasting "play", which the download test expects to be sent once the track
     * is cached.
     */
    private void start(String action, String uri) {
        controller.withIntent(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)))
                .startCommand(0, ++startId);
    }

    /**
     * Full successful path: the cached file equals TRACK byte for byte, the service reports it
     * DOWNLOADED at that path, QUEUED and DOWNLOADING were each broadcast exactly once, the
     * autoplay intent was sent and foreground was dropped.
     */
    @Test
    public void downloadIntentCachesTheTrackReportsItAndPlays() throws Exception {
        String uri = url("track.mp3");
        start("DOWNLOAD", uri);
        await(1, "DOWNLOADED", "FROM_URI", uri);

        String path = last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, service.getPath(uri));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertEquals(1, count("STATUS_CHANGE", "STATUS", "QUEUED"));
        assertEquals(1, count("STATUS_CHANGE", "STATUS", "DOWNLOADING"));
        // The system broadcast list must begin with the autoplay "play" intent passed by start().
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        String uri = url("track.mp3");
        assertTrue(service.download(uri));
        await(1, "DOWNLOADED", "FROM_URI", uri);
        String path = service.getPath(uri);

        start("DELETE", uri);
        await(1, "DELETED", "FROM_URI", uri);
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = url("slow.mp3");
        assertTrue(service.download(uri));
        await(1, "STATUS_CHANGE", "STATUS", "DOWNLOADING");

        service.cancelDownload(uri);
        // The cancel must lead to a start request that step() finds and delivers before the server
        // is released.
        assertTrue(step());
        // Only now may the stalled response finish, so the download cannot complete before the
        // cancel has been delivered.
        release.countDown();
        await(1, "STATUS_CHANGE", "STATUS", "CANCELLED");
        // A null extra counts every DOWNLOADED broadcast, so none at all may have been sent.
        assertEquals(0, count("DOWNLOADED", null, null));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsAreReported() throws Exception {
        String uri = url("missing.mp3");
        assertTrue(service.download(uri));
        await(1, "ERROR", "FILE", uri);
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Without a network nothing starts, and no download notification is left behind.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network download() refuses at once and returns false.
        assertFalse(service.download(url("track.mp3")));
        // No start request was recorded, so nothing was queued for the download.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mapSurvivesSaveAndLoad() throws Exception {
        String uri = url("track.mp3");
        // Named before the download so the save at the end of the download already goes to this
        // file.
        service.setCacheFilename("test_cache.dat");
        assertTrue(service.download(uri));
        await(1, "DOWNLOADED", "FROM_URI", uri);
        // The end of the last download saves the map; SAVE_CACHE saves it again.
        await(1, "SAVED", "FILENAME", "test_cache.dat");
        String path = service.getPath(uri);
        // Set after the first save, so the 1234 read back after reloading can only come from the
        // SAVE_CACHE save below.
        service.setPlaybackPosition(uri, 1234);
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class))
                .startCommand(0, ++startId);
        // Two SAVED broadcasts in all: the automatic one and the one SAVE_CACHE asked for.
        await(2, "SAVED", "FILENAME", "test_cache.dat");
        controller.destroy();

        // A new service reads the map back from its file.
        AudioCacheService.registerMap("test_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Replaces the destroyed controller, so step() sends later starts to the new instance.
        services.put(AudioCacheService.class.getName(), controller);
        AudioCacheService loaded = controller.get();
        loaded.setCacheFilename("test_cache.dat");
        // LOADED may need stepping to arrive, so await runs the looper and started services until
        // it does.
        await(1, "LOADED", "FILENAME", "test_cache.dat");
        assertTrue(loaded.isCached(uri));
        assertEquals(path, loaded.getPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getItem(uri).state);
        assertEquals(1234, loaded.getItem(uri).position);
    }
}
