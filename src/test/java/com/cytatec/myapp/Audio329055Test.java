/*
 * Robolectric tests that drive the Audio329055 screen through its playlist manager, the bindable
 * player service and its track info dialog. Robolectric only queues started services, so deliver()
 * runs each manager intent by hand and holds play intents back. play() later hands those held
 * intents to the player with time to prepare, so tests call deliver() and then play() after each
 * action that starts services. Row helpers read the recycler's first child group, whose children
 * are the track rows.
 */
package com.cytatec.myapp;

import static com.cytatec.myapp.PlayerTestSupport.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Audio329055 screen where its code differs from Audio325248's: an expandable playlist, and its track info callbacks. */
@RunWith(RobolectricTestRunner.class)
public class Audio329055Test {
    /**
     * Prefix of the manager's extra keys, so PM + "MAX_AGE_MILLISECS" is the full extra name.
     */
    private static final String PM = "com.cytatec.myapp.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio329055> controller;
    private Audio329055 activity;
    /**
     * Play intents held back by deliver() until play() passes them to the player.
     */
    private final List<Intent> toPlayer = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Makes both tone assets playable before any screen opens.
        PlayerTestSupport.addAssetMedia("audio/tone_b.ogg", "audio/tone_c.ogg");
        service = PlayerTestSupport.bindablePlayer();
    }

    private void open() {
        // setup() runs the activity up to resumed, so the LOAD intent is already queued when this
        // returns; the first test peeks at it right after.
        controller = Robolectric.buildActivity(Audio329055.class).setup();
        activity = controller.get();
    }

    /** Runs the manager's intents that the screen started, as the system would; gives their actions. */
    private String deliver() {
        StringBuilder actions = new StringBuilder();
        // Loops until the queue is empty, so intents queued while an earlier one is handled run in
        // the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(Audio329055_PlaylistManager.class.getName())) {
                // Keeps only the text after the last dot of the action, so the result reads like
                // "LOAD EXPAND".
                actions.append(actions.length() > 0 ? " " : "").append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // Runs the intent service synchronously on the test thread.
                Robolectric.buildIntentService(Audio329055_PlaylistManager.class, intent).create().handleIntent();
            } else if (intent.getAction().equals(service.getPlayAction())) {
                toPlayer.add(intent);
            }
            // Idling after each intent lets broadcasts posted to the main looper reach the screen
            // before the next intent runs; intents that match neither branch are dropped.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions.toString();
    }

    /** Hands the play intents that the screen started to the player. */
    private void play() {
        for (Intent intent : toPlayer) {
            // 100 ms of looper time after each start gives the shadow player time to prepare and
            // start the track.
            service.onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        toPlayer.clear();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Track rows are children of the recycler's first child, so position 0 is the first track
        // row.
        return ((ViewGroup) recycler.getChildAt(0)).getChildAt(position);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(android.R.id.text1)).getText().toString();
    }

    /** The track info item of the track's context menu. */
    private void showInfo(int position) throws Exception {
        // The menu item id is set to the track position.
        activity.onContextItemSelected(new RoboMenu(app).add(6, position, 0, R.string.audio_context_menu_track_info));
        // A lookup may start no background task, leaving pendingTask null; otherwise wait up to 10
        // s before idling so the result reaches the dialog.
        if (activity.pendingTask != null) {
            activity.pendingTask.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensByLoadingItsPlaylistThenExpandingItWhenNoSavedFileIsFresh() {
        open();
        // Peeking leaves the intent queued, so deliver() still runs it afterwards.
        Intent load = shadowOf(app).peekNextStartedService();
        // 86400000 ms is 24 hours.
        assertEquals(86400000L, load.getLongExtra(PM + "MAX_AGE_MILLISECS", 0));
        assertEquals("LOAD EXPAND", deliver());
        assertEquals("Tone B", rowTitle(0));
        assertEquals("Tone C", rowTitle(1));
        // Two children in the row group means the expanded playlist holds exactly the two tracks.
        assertEquals(2, ((ViewGroup) row(0).getParent()).getChildCount());
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndKeepsThePlayingTrack() {
        open();
        deliver();
        // Makes track 1 the playing track before the refresh.
        row(1).performClick();
        deliver();
        play();
        Playlist first = Audio329055_PlaylistManager.getCurrentPlaylist();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(R.array.Audio329055_track_files, expand.getIntExtra(PM + "FILES_RES_ID", 0));
        assertEquals("EXPAND", deliver());
        Playlist again = Audio329055_PlaylistManager.getCurrentPlaylist();
        // The refresh builds a new playlist object, yet the adapter shows its items and the player
        // stays on index 1.
        assertNotSame(first, again);
        assertSame(again.getItem(1), ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(1));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aTrackPlaysWhenItsRowIsTapped() {
        open();
        deliver();
        play();
        assertEquals("Tone B", service.getCurrentItem().title);
        row(1).performClick();
        deliver();
        play();
        assertTrue(service.isPlaying());
        assertEquals("Tone C", service.getCurrentItem().title);
        assertEquals("Tone C", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void infoDialogShowsArtistAlbumAndYearFromTheFilesTags() throws Exception {
        // Sets artist, album and year tags on the asset that row 0 plays.
        PlayerTestSupport.tagAsset("audio/tone_b.ogg", "Band", "Album", "1999");
        open();
        deliver();
        showInfo(0);
        assertEquals("Tone B", dialogText(R.id.title_text));
        assertEquals("Band", dialogText(R.id.artist_text));
        assertEquals("Album", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        // The description is expected even though it is not among the tags set above.
        assertEquals("Two tones from a playlist file.", dialogText(R.id.description_text));
    }

    @Test
    public void recreatedWhileTheInfoIsReadAndTheListIsStillLoadingTheInfoStillShows() throws Exception {
        open();
        deliver();
        // Starts the lookup without waiting on it, so the recreation below happens while it runs.
        activity.onContextItemSelected(new RoboMenu(app).add(6, 0, 0, R.string.audio_context_menu_track_info));
        // The next line waits on the new activity's pendingTask, so the recreated screen is
        // expected to hold the running lookup.
        activity = PlayerTestSupport.recreateWhileTheListLoads(controller, "Audio329055");
        activity.pendingTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tone B", dialogText(R.id.title_text));
    }

    @Test
    public void theTimeStopsBlinkingWhenTheScreenIsGone() {
        open();
        deliver();
        play();
        PlayerTestSupport.assertTheTimeStaysStillOnceGone(controller);
    }

    /** A fresh saved playlist is loaded, not expanded: here a live stream and an asset that is missing. */
    private void openSavedPlaylist(String streamUri) throws Exception {
        // A saved playlist whose first entry is a STREAM and whose second points at an asset that
        // was never registered.
        Playlist saved = new Playlist.Builder("Audio329055/playlist_806936_702461_329055", "saved").addTracks(
                new String[]{streamUri, "audio/missing.ogg"}, new String[]{"Radio", "Lost"},
                new String[]{"Live", "Gone"}, new String[]{"STREAM", "ASSET"}).build();
        // Written before opening, so the screen's LOAD finds this file and only LOAD and SAVE run,
        // with no EXPAND.
        new Playlist.PlaylistFile(saved).write(app, "Audio329055_playlist.json");
        open();
        assertEquals("LOAD SAVE", deliver());
        assertEquals("Radio", rowTitle(0));
    }

    @Test
    public void aStatusPageThatFailedIsNotFetchedASecondTime() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the stream URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int[] requests = new int[1];
        server.createContext("/", exchange -> {
            requests[0]++;
            // A length of -1 sends the 404 with no body; each request is counted so the test can
            // check none is repeated.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            openSavedPlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
            // Row 0 is the stream, so its info lookup asks this server for a page and gets the
            // 404.
            showInfo(0);
            assertEquals("Radio", dialogText(R.id.title_text));
            Dialog first = ShadowDialog.getLatestDialog();
            first.dismiss();
            showInfo(0);
            // The remembered failure means the second request starts no task and makes no new
            // request, and the first dialog shows again with the playlist's description.
            assertNull(activity.pendingTask);
            assertEquals(1, requests[0]);
            assertTrue(first.isShowing());
            assertEquals("Live", dialogText(R.id.description_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedStillGetsItsDialogAndNoPendingTrackGetsAMessage() throws Exception {
        // No server is started in this test; only row 1, the unregistered asset, is inspected.
        openSavedPlaylist("http://127.0.0.1:9/;stream.mp3");
        showInfo(1);
        assertEquals("Lost", dialogText(R.id.title_text));
        assertEquals("Gone", dialogText(R.id.description_text));
        // No track stays pending once its dialog has been shown.
        assertNull(activity.pendingItem);

        // Asking for dialog 3 directly, with no pending track, is expected to show a toast instead
        // of a dialog.
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
