/*
 * Tests, under Robolectric, the code that reads now-playing data: Loader fetches a stream server's
 * status page and parses its comma-separated fields, while AssetInfoTask and RemoteInfoTask read
 * tags through MediaMetadataRetriever. Each test starts a task, waits for its background work with
 * finish, then idles the main looper so the callback runs before the assertions. Stream tests
 * serve a page from a local HttpServer kept in a field that stopServer shuts after each test. Tag
 * tests register data with Robolectric's retriever shadow, keyed by the same source the task
 * opens.
 */
package com.cytatec.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    private HttpServer server;

    /** Serves the page as the status page of a stream server on 127.0.0.1; gives the stream's address. */
    private String serveStatusPage(int status, String page) throws IOException {
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back when the stream address is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer answers paths outside this context with 404, so a 200 result means the loader
        // asked for /7.html on the stream's host and port, not for the stream path.
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs the task to its end, then lets the main thread hand its result to the callback. */
    private static void finish(BackgroundTask<?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        // Robolectric's main looper is paused, so a result posted to it waits until idle();
        // asserting before this would see nothing delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what a Loader tells its LoadCallback, in order. */
    private static List<Object> load(String url) throws Exception {
        // Errors are stored as "url code" strings beside LoadResult objects, so one list checks
        // both callbacks and their order.
        List<Object> calls = new ArrayList<>();
        Loader loader = new Loader(new Loader.LoadCallback() {
            @Override
            public void onLoadResult(LoadResult result) {
                calls.add(result);
            }

            @Override
            public void onLoadError(String url, int code) {
                calls.add(url + " " + code);
            }
        });
        loader.execute(url);
        finish(loader);
        return calls;
    }

    @Test
    public void loaderReadsTheStreamStatusPage() throws Exception {
        // Seven comma-separated fields: 3 current, 1 status, 9 peak, 100 max, 2 unique, 128
        // bitrate, then the title. The title keeps its own comma, so only the first six commas
        // split fields.
        String url = serveStatusPage(200, "<html><body>3,1,9,100,2,128,Band - Song, live</body></html>");
        // A one-slot array holds the result because the lambda may only capture effectively final
        // locals.
        Object[] delivered = new Object[1];
        Loader loader = new Loader(result -> delivered[0] = result);
        loader.execute(url);
        finish(loader);
        LoadResult result = (LoadResult) delivered[0];
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(9, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band - Song, live", result.getSongTitle());
    }

    @Test
    public void pageThatIsNotAStatusPageGivesItsCodeAndTheEmptyResult() throws Exception {
        String url = serveStatusPage(200, "<html><body>It works!</body></html>");
        // The error callback comes first with -1, then the empty result; comparing with
        // LoadResult.empty() relies on LoadResult's equals.
        assertEquals(Arrays.asList(url + " -1", LoadResult.empty()), load(url));
    }

    @Test
    public void failedRequestsGiveTheirCodesAndTheEmptyResult() throws Exception {
        String url = serveStatusPage(404, "Not found");
        // A 404 reply gives code -3.
        assertEquals(Arrays.asList(url + " -3", LoadResult.empty()), load(url));
        // With the server stopped the connection itself fails, which gives -2 instead.
        server.stop(0);
        assertEquals(Arrays.asList(url + " -2", LoadResult.empty()), load(url));
    }

    @Test
    public void assetInfoTaskReadsTheAssetsTags() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_a.ogg");
        // The shadow finds metadata by this descriptor, offset and length, so the task must open
        // the asset with the same three values for the tags to be seen.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        TrackInfo[] delivered = new TrackInfo[1];
        // The cast fixes the lambda's target type for the constructor.
        AssetInfoTask task = new AssetInfoTask((TrackInfoCallback) trackInfo -> delivered[0] = trackInfo);
        task.execute(file);
        finish(task);
        assertEquals("Song", delivered[0].title);
        assertEquals("Band", delivered[0].artist);
        assertEquals("Album", delivered[0].album);
        assertEquals("1999", delivered[0].year);
    }

    @Test
    public void unreadableTrackGivesNoTrackInfo() throws Exception {
        String url = "http://localhost/missing.mp3";
        // setDataSource with this URL and an empty header map now throws; the entry matches only
        // if the task sets the source the same way.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<>()), new IllegalArgumentException());
        // A non-null placeholder lets assertNull tell a callback given null apart from one never
        // called.
        Object[] delivered = {"not delivered"};
        RemoteInfoTask task = new RemoteInfoTask(result -> delivered[0] = result);
        task.execute(url);
        finish(task);
        assertNull(delivered[0]);
    }
}
