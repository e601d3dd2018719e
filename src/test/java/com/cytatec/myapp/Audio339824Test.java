/*
 * Robolectric tests for the Audio339824 screen, whose recycler lists a tone asset and a live
 * stream. They cover playback from a tapped row, a relaunch and the track info dialog. setUp opens
 * the screen with the player bindable; play() drains started services and passes only play intents
 * to the player; showInfo() waits on the screen's trackInfoTask. serveStatusPage() points row 1's
 * item at a local server so the status page fetch and its failures can be counted, and tearDown
 * stops that server when a test started one.
 */
package com.cytatec.myapp;

import static com.cytatec.myapp.PlayerTestSupport.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio339824 screen where its code differs from Audio325248's: its tracks, and its track info callbacks. */
@RunWith(RobolectricTestRunner.class)
public class Audio339824Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio339824> controller;
    private Audio339824 activity;
    private HttpServer server;
    /**
     * Count of status page requests the server has answered.
     */
    private int requests;

    @Before
    public void setUp() throws Exception {
        // Only the asset needs registered media here; the stream gets its media info in the tests
        // that play it.
        PlayerTestSupport.addAssetMedia("audio/tone_c.ogg");
        service = PlayerTestSupport.bindablePlayer();
        controller = Robolectric.buildActivity(Audio339824.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /** Hands the play intents that the screen started to the player. */
    private void play() {
        // Intents other than the player's play action are taken off the queue and dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getAction().equals(service.getPlayAction())) {
                service.onStartCommand(intent, 0, 1);
                // 100 ms per start gives the shadow player time to prepare.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        return ((ViewGroup) recycler.getChildAt(0)).getChildAt(position);
    }

    private AudioItem item(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Casts the adapter item to AudioItem so tests can read and set its uri.
        return (AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(position);
    }

    /** The track info item of the track's context menu. */
    private void showInfo(int position) throws Exception {
        activity.onContextItemSelected(new RoboMenu(app).add(6, position, 0, R.string.audio_context_menu_track_info));
        // Null when no lookup was started, as after a remembered bad status URL.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Points the live stream's track at a stream server on this machine that answers its status page with the code and page given. */
    private void serveStatusPage(int code, String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is answered, and each hit is counted in requests.
        server.createContext("/7.html", exchange -> {
            requests++;
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The body length is sent in the headers, so the 404 case sends an empty body of
            // length 0.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Moves the stream track onto this server so the info lookup reaches it.
        item(1).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void listsItsTracksAndPlaysTheOneTapped() throws Exception {
        assertEquals(2, ((ViewGroup) row(0).getParent()).getChildCount());
        assertEquals("Tone C", ((TextView) row(0).findViewById(android.R.id.text1)).getText().toString());
        // text2 of a row holds the track's description.
        assertEquals("A live stream.", ((TextView) row(1).findViewById(android.R.id.text2)).getText().toString());
        play();
        assertEquals("Tone C", service.getCurrentItem().title);

        // Gives the stream URI a 60 s duration so the shadow player can prepare it when the row is
        // tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item(1).uri), new ShadowMediaPlayer.MediaInfo(60000, 100));
        row(1).performClick();
        play();
        assertTrue(service.isPlaying());
        assertEquals("Sample radio", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aFreshLaunchKeepsTheTrackThatThisPlaylistIsPlaying() {
        play();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item(1).uri), new ShadowMediaPlayer.MediaInfo(60000, 100));
        row(1).performClick();
        play();
        // A second screen is launched while the stream plays; its own start must not replace the
        // playing track.
        activity = Robolectric.buildActivity(Audio339824.class).setup().get();
        play();
        assertEquals("Sample radio", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void theTimeStopsBlinkingWhenTheScreenIsGone() {
        play();
        PlayerTestSupport.assertTheTimeStaysStillOnceGone(controller);
    }

    @Test
    public void theLiveStreamsInfoShowsItsStatusPage() throws Exception {
        // As the assertions show, 12 becomes the listener count, 9 the unique listeners and 128
        // the bitrate, and the last field, Song A, is added under the title after a blank line.
        serveStatusPage(200, "<html><body>12,1,30,100,9,128,Song A</body></html>");
        showInfo(1);
        assertEquals("Sample radio\n\nSong A", dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        // Only the start and end of the status text are fixed; the lines between are not checked.
        assertTrue(status, status.startsWith("Stream is online\nListeners: 12 (9 unique)\n"));
        assertTrue(status, status.endsWith("\nBitrate: 128 kbps"));
        assertEquals("A live stream.", dialogText(R.id.description_text));
    }

    @Test
    public void aStatusPageThatFailedIsNotFetchedASecondTime() throws Exception {
        serveStatusPage(404, "");
        showInfo(1);
        // The failed URL is remembered on the activity.
        assertEquals(item(1).uri, activity.lastBadStatusUrl);
        assertEquals("Sample radio", dialogText(R.id.title_text));
        // A failed fetch leaves the status text empty while the title still shows.
        assertEquals("", dialogText(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();

        showInfo(1);
        // The remembered URL means no second task and no second request, yet the dialog is shown
        // again.
        assertNull(activity.trackInfoTask);
        assertEquals(1, requests);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Sample radio", dialogText(R.id.title_text));
    }

    @Test
    public void theAssetsInfoShowsItsTagsAndNoPendingTrackGetsAMessage() throws Exception {
        // Tags the asset that row 0 plays.
        PlayerTestSupport.tagAsset("audio/tone_c.ogg", "Band", "Album", "2001");
        showInfo(0);
        assertEquals("Tone C", dialogText(R.id.title_text));
        assertEquals("Band", dialogText(R.id.artist_text));
        assertEquals("Album", dialogText(R.id.album_text));
        assertEquals("2001", dialogText(R.id.year_text));
        assertEquals("One second of E (659 Hz).", dialogText(R.id.description_text));

        // Dialog 3 asked for with no pending track gives a toast with this message.
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedWhileTheInfoIsReadAndTheListIsStillLoadingTheInfoStillShows() throws Exception {
        // Starts the lookup without waiting, so the screen is recreated while it runs.
        activity.onContextItemSelected(new RoboMenu(app).add(6, 0, 0, R.string.audio_context_menu_track_info));
        activity = PlayerTestSupport.recreateWhileTheListLoads(controller, "Audio339824");
        activity.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tone C", dialogText(R.id.title_text));
    }
}
