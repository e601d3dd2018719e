/*
 * Runs the playlist manager intent services one intent at a time on the test thread and records
 * the broadcasts they send. The tests cover a save/load round trip, each way a load can fail,
 * expanding a playlist-file track list into assets, reading M3U lists over a local HTTP server
 * with cancellation, and parcelling an AudioItem. Each manager holds its current playlist in
 * static state, which tests set through setCurrentPlaylist before sending and read through
 * getCurrentPlaylist afterwards. Broadcasts reach the receiver only when the main looper runs, so
 * send idles it after each intent, and received ends up in sending order.
 */
package com.cytatec.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers as the screens start them, and the track data that they read. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key the managers take and put, including the STATUS extra of their
     * broadcasts.
     */
    private static final String PM = "com.cytatec.myapp.PlaylistManager.extra.";
    private Application app;
    /** "ACTION STATUS" of each broadcast received, STATUS when the broadcast has one. */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // One filter listens for all five broadcast actions of both screens; each action is the
        // package, the screen, ".PlaylistManager.broadcast." and the action name.
        IntentFilter filter = new IntentFilter();
        for (String screen : new String[]{"Audio325248", "Audio329055"}) {
            for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction("com.cytatec.myapp." + screen + ".PlaylistManager.broadcast." + action);
            }
        }
        // A filter matches only if it lists every category the intent carries, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(PM + "STATUS");
                // Keeps only the text after the last dot of the action; for example
                // "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" is recorded as
                // "PLAYLIST_NOT_LOADED STALE".
                received.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private void send(Class<? extends IntentService> manager, String action, Intent extras) {
        // The screen comes from the class name: "Audio325248_PlaylistManager" gives "Audio325248",
        // so a SAVE is sent as "<package>.Audio325248.PlaylistManager.action.SAVE".
        String screen = manager.getSimpleName().replace("_PlaylistManager", "");
        Intent intent = new Intent("com.cytatec.myapp." + screen + ".PlaylistManager.action." + action, null, app, manager);
        intent.putExtras(extras);
        // handleIntent runs the service's work on the test thread, so it is finished on return;
        // idling then delivers the queued broadcasts to the receiver.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Extras naming the file for SAVE, LOAD or EXPAND; file("") is used to check a load with an
     * empty name.
     */
    private static Intent file(String filename) {
        return new Intent().putExtra(PM + "FILENAME", filename);
    }

    /**
     * A playlist from the four parallel resource arrays of the Audio325248 screen, one array each
     * for files, titles, descriptions and types.
     */
    private Playlist audio325248Playlist() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio325248/playlist";
        return builder.fromResources(app, R.array.Audio325248_track_files, R.array.Audio325248_track_titles,
                R.array.Audio325248_track_descriptions, R.array.Audio325248_track_types).build();
    }

    @Test
    public void saveThenLoadGivesBackTheSamePlaylist() {
        Playlist saved = audio325248Playlist();
        // A non-default repeat mode and position make the round trip prove that both are saved
        // along with the tracks.
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(1);
        Audio325248_PlaylistManager.setCurrentPlaylist(saved);
        send(Audio325248_PlaylistManager.class, "SAVE", file("list.json"));
        // Clearing the static playlist before LOAD means the playlist read back must be a new
        // object, which assertNotSame checks.
        Audio325248_PlaylistManager.setCurrentPlaylist(null);
        send(Audio325248_PlaylistManager.class, "LOAD", file("list.json"));

        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), received);
        Playlist loaded = Audio325248_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        // After a successful load the manager's stored status must read FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio325248_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadReportsStaleMissingBrokenAndUnnamedFiles() throws Exception {
        Audio325248_PlaylistManager.setCurrentPlaylist(audio325248Playlist());
        send(Audio325248_PlaylistManager.class, "SAVE", file("list.json"));
        // The file is at least 20 ms old when loaded with a 10 ms maximum age, so the load must
        // report STALE instead of loading it.
        Thread.sleep(20);
        send(Audio325248_PlaylistManager.class, "LOAD", file("list.json").putExtra(PM + "MAX_AGE_MILLISECS", 10L));
        // A missing name gives NOT_FOUND; a truncated JSON file gives ERROR_LOADING; an empty name
        // gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        send(Audio325248_PlaylistManager.class, "LOAD", file("missing.json"));
        try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "broken.json"))) {
            out.write("{\"header\":".getBytes(StandardCharsets.UTF_8));
        }
        send(Audio325248_PlaylistManager.class, "LOAD", file("broken.json"));
        send(Audio325248_PlaylistManager.class, "LOAD", file(""));

        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
                "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"), received);
    }

    @Test
    public void expandBuildsAudio329055FromItsPlaylistFileAndSavesIt() throws Exception {
        // Only Audio329055's type and file arrays call for expansion; Audio325248's are used as
        // they are.
        assertTrue(Playlist.isExpandable(app, R.array.Audio329055_track_types, R.array.Audio329055_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio325248_track_types, R.array.Audio325248_track_files));
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio329055/playlist";
        // The playlist starts empty with only its name; EXPAND must fill in the tracks from the
        // resource arrays named in the extras.
        Audio329055_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent extras = file("Audio329055_playlist.json").putExtra(PM + "SAVE_AFTER_EXPANDING", true)
                .putExtra(PM + "FILES_RES_ID", R.array.Audio329055_track_files)
                .putExtra(PM + "TITLES_RES_ID", R.array.Audio329055_track_titles)
                .putExtra(PM + "DESCRIPTIONS_RES_ID", R.array.Audio329055_track_descriptions)
                .putExtra(PM + "TRACK_TYPES_RES_ID", R.array.Audio329055_track_types);
        // With SAVE_AFTER_EXPANDING set, the expanded broadcast must come before the saved one,
        // and the named file must then exist in the files directory.
        send(Audio329055_PlaylistManager.class, "EXPAND", extras);

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
        Playlist expanded = Audio329055_PlaylistManager.getCurrentPlaylist();
        // The expanded playlist keeps the builder's name as its id.
        assertEquals("Audio329055/playlist", expanded.id);
        assertEquals(2, expanded.size());
        assertEquals("Tone C", expanded.getItem(1).title);
        // Each of the two resulting tracks must be an asset whose track URI opens as an asset file
        // descriptor.
        for (int i = 0; i < 2; i++) {
            assertTrue(expanded.getItem(i).isAsset());
            app.getAssets().openFd(expanded.getTrackUri(i)).close();
        }
        assertTrue(new File(app.getFilesDir(), "Audio329055_playlist.json").exists());
    }

    @Test
    public void expandReadsPlaylistFilesOverHttpAndStopsWhenCancelled() throws Exception {
        // Port 0 lets the system pick a free port, read back when the base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One-element arrays let the handler lambda change state, since locals it captures must be
        // effectively final.
        final Playlist.Builder[] cancelling = new Playlist.Builder[1];
        final int[] requests = new int[1];
        server.createContext("/", exchange -> {
            // Counts requests, and once a builder is set the first request cancels it, so a later
            // list URL must never be fetched.
            requests[0]++;
            if (cancelling[0] != null) {
                cancelling[0].cancel();
            }
            // One relative entry with an EXTINF title and one absolute URL; only paths ending in
            // ".m3u" get 200, any other path gets 404 with the same body.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Near\nnear.mp3\nhttp://127.0.0.1:9/far.mp3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith(".m3u") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
        String[] one = {"x"};
        try {
            Playlist listed = new Playlist.Builder("id", "name").addTracks(new String[]{base + "a.m3u"}, one, one, new String[]{"PLAYLIST"}).build();
            assertEquals(2, listed.size());
            // The relative entry is resolved against the list's URL, giving base + "near.mp3"
            // titled "Near"; the absolute URL is kept as is and must be cacheable.
            assertEquals(base + "near.mp3", listed.getTrackUri(0));
            assertEquals("Near", listed.getItem(0).title);
            assertEquals("http://127.0.0.1:9/far.mp3", listed.getTrackUri(1));
            assertTrue(listed.getItem(1).isCacheable());

            // A list URL answered with 404 makes build return null.
            assertNull(new Playlist.Builder("id", "name").addTracks(new String[]{base + "missing"}, one, one, new String[]{"PLAYLIST"}).build());

            cancelling[0] = new Playlist.Builder("id", "name");
            requests[0] = 0;
            String[] two = {"x", "y"};
            // Cancelled while the first list is being fetched, build must return null after just
            // one request, and the second list is never asked for.
            assertNull(cancelling[0].addTracks(new String[]{base + "a.m3u", base + "b.m3u"}, two, two, new String[]{"PLAYLIST", "PLAYLIST"}).build());
            assertTrue(cancelling[0].isCancelled());
            assertEquals(1, requests[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void audioItemCrossesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/live", "Radio", "Live", SourceType.STREAM);
        item.artist = "Someone";
        Parcel parcel = Parcel.obtain();
        // Write, then rewind to position 0 before reading; otherwise the read would start past the
        // written data.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        // The copy must be the same item, keep its artist, and its STREAM type must report live.
        assertTrue(copy.isSameAs(item));
        assertEquals("Someone", copy.artist);
        assertTrue(copy.type.isLive());
        // Returns the parcel to the pool; it must not be used after this.
        parcel.recycle();
    }
}
