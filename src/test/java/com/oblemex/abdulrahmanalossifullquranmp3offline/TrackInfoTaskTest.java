/*
 * Checks the three background tasks that fetch track details. AssetInfoTask and RemoteInfoTask
 * read tags through MediaMetadataRetriever. MetadataTask reads a stream's status page from a local
 * HttpServer. Every callback appends to the shared results list in the order the tasks finish, so
 * each test asserts by index. finish waits for a task's background work and then idles the main
 * looper, so its callback has run before the next step.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Gives a real, empty file that a descriptor can be opened on.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String statusPage;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port on the loopback address. Only /7.html is served, so the stream
        // test succeeds only if MetadataTask fetches that page from the stream's host and port;
        // /stream itself gets no page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // statusPage is read on every request, so a test can change it between tasks.
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the task to its callback, which AsyncTask posts to the main looper. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Waits at most ten seconds and rethrows any failure of the background work.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tags are keyed by data source, so a task sees them only if it sets exactly the same source.
     */
    private static void declareTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quran");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2010");
    }

    private void assertTags(Object result) {
        TrackInfo info = (TrackInfo) result;
        assertEquals("Reciter", info.artist);
        assertEquals("Quran", info.album);
        assertEquals("2010", info.year);
    }

    @Test
    public void assetAndRemoteFilesGiveTheirTags() throws Exception {
        // Robolectric's retriever reads no audio: it answers with the tags declared for a source.
        File file = folder.newFile("001.mp3");
        // Spans the whole file from offset 0. The source declared next is built from the same
        // descriptor, offset and length, so it matches the one the task sets.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        declareTags(DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length()));
        AssetInfoTask assetTask = new AssetInfoTask(results::add);
        assetTask.execute(asset);
        finish(assetTask);
        assertTags(results.get(0));

        // Nothing is served at this path; the URL serves only as the key for the declared tags.
        String remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/001.mp3";
        declareTags(DataSource.toDataSource(remote));
        RemoteInfoTask remoteTask = new RemoteInfoTask(results::add);
        remoteTask.execute(remote);
        finish(remoteTask);
        assertTags(results.get(1));

        // A file that can't be read gives null, and the dialog still opens.
        String unreadable = remote + "x";
        // Setting this source throws, so the task reads nothing and reports null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
        RemoteInfoTask failingTask = new RemoteInfoTask(results::add);
        failingTask.execute(unreadable);
        finish(failingTask);
        assertNull(results.get(2));
    }

    private MetadataTask streamTask() {
        // Both callbacks feed the same list. An error is recorded as "url code", which lets the
        // order of error and result be checked.
        return new MetadataTask(new MetadataTask.DownloadCallback() {
            @Override
            public void onStreamInfo(StreamInfo info) {
                results.add(info);
            }

            @Override
            public void onError(String url, int error) {
                results.add(url + " " + error);
            }
        });
    }

    @Test
    public void streamMetadataComesFromTheStatusPageOrIsEmpty() throws Exception {
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // The first six comma-separated fields map in turn to current listeners, status, peak,
        // max, unique listeners and bitrate. Everything after the sixth comma stays as the title,
        // so "Surah Al-Fatiha, verse 1" keeps its own comma.
        statusPage = "<html><body>12,1,30,100,9,128,Surah Al-Fatiha, verse 1</body></html>";
        MetadataTask task = streamTask();
        task.execute(stream);
        finish(task);
        StreamInfo info = (StreamInfo) results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Surah Al-Fatiha, verse 1", info.getSongTitle());
        // A successful read produces one callback and no error.
        assertEquals(1, results.size());

        // No status page (-3), then a server that can't be reached (-1): both end in the empty result.
        statusPage = "<html><body>Not found</body></html>";
        MetadataTask notStatus = streamTask();
        notStatus.execute(stream);
        finish(notStatus);
        // A port is bound and then closed, so nothing listens on it and the connection is refused.
        ServerSocket closed = new ServerSocket(0, 0, server.getAddress().getAddress());
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        closed.close();
        MetadataTask failing = streamTask();
        failing.execute(unreachable);
        finish(failing);
        // Each failure gives two entries, the error and then an empty result, which is why the
        // indices run 1 to 4.
        assertEquals(stream + " -3", results.get(1));
        // assertSame shows that the failure hands back the one shared empty instance, not a new
        // object.
        assertSame(StreamInfo.empty(), results.get(2));
        assertEquals(unreachable + " -1", results.get(3));
        assertSame(StreamInfo.empty(), results.get(4));
    }
}
