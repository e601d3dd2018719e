/*
 * Robolectric tests for AudioCacheService, which downloads audio from a URI into a storage
 * directory, deletes it, and saves and loads its cache through named files. A local HTTP server
 * answers with a 20000-byte body as audio, or with an HTML page for paths ending in .html. It
 * records the Accept header so tests can tell whether a fetch happened. A receiver collects the
 * service's broadcasts; send() starts an action intent, runStartedServices() runs it and any
 * services it started, and awaitBroadcast() polls for the result.
 */
package com.cytatec.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.cytatec.myapp.CacheItem.CacheState;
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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the app's extra keys, used both in requests and in the broadcasts that answer
     * them.
     */
    private static final String EXTRA = "com.cytatec.myapp.extra.";
    private static final String BROADCAST = "com.cytatec.myapp.AudioCache.broadcast.";
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private HttpServer server;
    private String baseUrl;
    private String acceptHeader;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Storage reads as mounted by default; one test unmounts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Fills a ramp 0, 1, …, 255, 0, … as the byte cast wraps, so a byte-for-byte compare
        // catches a truncated or reordered file.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path is answered: .html paths get a page typed text/html, others the audio bytes
        // typed audio/mpeg.
        server.createContext("/", exchange -> {
            // Set on each request, so null after a reset means no request came.
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html>Not found</html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + action);
        }
        // The category is listed so broadcasts carrying CATEGORY_DEFAULT still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        startCacheService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void startCacheService() {
        // Only create() runs; start commands reach the service through runStartedServices().
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    // Runs every service started so far, as the system would, and delivers their broadcasts.
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // Loops until the queue is empty, so services started while one is handled, such as a
        // saver, also run.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(next.getComponent().getClassName());
            if (type == AudioCacheService.class) {
                // The cache service's own intents go to the instance the tests inspect rather than
                // to a new one.
                service.onStartCommand(next, 0, 1);
            } else {
                // Other services are built fresh, run synchronously and destroyed; the cast to
                // IntentService is why the method suppresses unchecked warnings.
                Robolectric.buildIntentService((Class<IntentService>) type, next).create().handleIntent().destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void send(String action, String extra, String value) throws Exception {
        // Requests use the AudioCache.action. prefix, while results come back under
        // AudioCache.broadcast.
        Intent intent = new Intent("com.cytatec.myapp.AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + extra, value);
        app.startService(intent);
        runStartedServices();
    }

    private String download(String name) throws Exception {
        String uri = baseUrl + name;
        send("DOWNLOAD", "FROM_URI", uri);
        return uri;
    }

    private Intent awaitBroadcast(String action) throws Exception {
        // Up to 500 tries 10 ms apart, about 5 s, idling the main looper each time so posted
        // broadcasts are delivered; received is never cleared, so the first matching intent of the
        // test is returned.
        for (int tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(BROADCAST + action)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action);
    }

    @Test
    public void downloadStoresTheFileAndMarksItDownloaded() throws Exception {
        String uri = download("track.mp3");

        Intent done = awaitBroadcast("DOWNLOADED");
        assertEquals(uri, done.getStringExtra(EXTRA + "FROM_URI"));
        String path = done.getStringExtra(EXTRA + "TO_PATH");
        // The file is stored at the path the service reports for that URI.
        assertEquals(service.getFilePath(uri), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.getItem(uri).downloaded);
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
        assertEquals("audio/*", acceptHeader);
    }

    @Test
    public void secondDownloadWithoutOverwriteAnswersAlreadyInCache() throws Exception {
        String uri = download("track.mp3");
        // Cleared so a second fetch would set it again.
        acceptHeader = null;

        download("track.mp3");

        // Without overwrite the second download answers with the existing path and makes no fetch,
        // and the status becomes READY.
        assertEquals(service.getFilePath(uri), awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheState.READY, service.getStatus(uri));
        assertNull("nothing fetched again", acceptHeader);
    }

    @Test
    public void htmlAnswerGivesErrorAndKeepsNoFile() throws Exception {
        String uri = download("track.html");

        Intent error = awaitBroadcast("ERROR");
        // The error message names the rejected content type.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheState.ERROR, service.getStatus(uri));
        assertFalse(service.getItem(uri).downloaded);
        // No partial file is left in the cache directory.
        assertEquals(0, new File(service.getDirectory()).list().length);
    }

    @Test
    public void noDownloadWithoutUsableStorage() throws Exception {
        // With storage unmounted the download is refused before any request: the URI is not added
        // and no Accept header is recorded.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        String uri = download("track.mp3");

        assertFalse(service.contains(uri));
        assertNull(acceptHeader);
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        String uri = download("track.mp3");
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        send("DELETE", "FROM_URI", uri);

        assertEquals(file.getPath(), awaitBroadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        // Deleting removes the file and clears the downloaded flag but keeps the entry, now READY.
        assertFalse(service.getItem(uri).downloaded);
        assertEquals(CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void savedCacheLoadsBackIntoANewService() throws Exception {
        String uri = download("track.mp3");
        String path = service.getFilePath(uri);
        send("SAVE_CACHE", "FILENAME", "Audio325248_cache.dat");
        assertEquals("Audio325248_cache.dat", awaitBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The first service is destroyed before a new one starts, so the entry can only come from
        // the saved file.
        controller.destroy();

        startCacheService();
        send("LOAD_CACHE", "FILENAME", "Audio325248_cache.dat");

        awaitBroadcast("LOADED");
        assertTrue(service.hasFile(uri));
        assertEquals(path, service.getFilePath(uri));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
    }

    @Test
    public void requestingAnotherCacheSavesTheLoadedOneBeforeLoadingIt() throws Exception {
        // Loads the first cache through the started services before downloading into it.
        service.requestCache("Audio325248_cache.dat");
        runStartedServices();
        String uri = download("track.mp3");

        service.requestCache("Audio329055_cache.dat");
        // Asking for another cache first queues an AudioCacheSaver with the old file name, so the
        // download is written out before the switch.
        Intent save = shadowOf(app).peekNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("Audio325248_cache.dat", save.getStringExtra(EXTRA + "FILENAME"));
        runStartedServices();
        // After the switch the newly loaded cache has no entry for the URI.
        assertFalse("the other cache is loaded", service.contains(uri));

        service.requestCache("Audio325248_cache.dat");
        // Switching back loads the saved file, which still knows the downloaded file.
        runStartedServices();
        assertTrue(service.hasFile(uri));
    }
}
