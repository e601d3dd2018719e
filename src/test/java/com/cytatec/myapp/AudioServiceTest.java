/*
 * Robolectric tests for AudioService, the player the screens bind to, plus ProgressTicker and
 * TimeFormat. They cover playback control through start intents, moving through a playlist,
 * end-of-track repeat handling, remote, live and local sources, and error reporting. setUp creates
 * the service, takes the instance behind its binder and records each broadcast as one short string
 * in events, so a test checks the order of states, titles and errors. send() delivers an action
 * straight to onStartCommand, and idle() advances the main looper so the shadow player can prepare
 * and play.
 */
package com.cytatec.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.cytatec.myapp.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per broadcast, in the order received.
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        PlayerTestSupport.addAssetMedia("audio/tone_a.ogg", "audio/tone_b.ogg");
        // The screens' filter.
        IntentFilter filter = new IntentFilter("com.cytatec.myapp.broadcast.STATE_CHANGED");
        for (String action : new String[]{"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.cytatec.myapp.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops the broadcast prefix so a broadcast with no extras records as its bare
                // action, for example TRACK_CHANGED.
                String action = intent.getAction().substring("com.cytatec.myapp.broadcast.".length());
                String state = intent.getStringExtra(EXTRA + "STATE");
                String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                String error = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // A state wins over now-playing text, then an error, then a seek position; a
                // position broadcast at 300 ms records "at 300".
                events.add(state != null ? state : text != null ? text : error != null ? "ERROR " + error
                        : action.equals("POSITION_CHANGED") ? "at " + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1) : action);
            }
        }, filter);
        // Bound as the screens bind it.
        Intent start = new Intent("com.cytatec.myapp.audio.action.START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The service under test is the one reached through its binder, as a screen gets it.
        service = (AudioService) ((BinderWrapper) created.onBind(start)).serviceRef.get();
    }

    private Playlist assetPlaylist() {
        // Built from the Audio325248 resource arrays; indexes 0 and 1 play as Tone A and Tone B.
        return new Playlist.Builder("Audio325248", "Audio325248").fromResources(app, R.array.Audio325248_track_files,
                R.array.Audio325248_track_titles, R.array.Audio325248_track_descriptions, R.array.Audio325248_track_types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        // Called directly, so the command runs at once instead of being queued.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void play(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        // Player type 0 matches the START intent in setUp, and restoring is turned off before each
        // play.
        service.playerType = 0;
        service.setRestoring(false);
        send(service.getPlayAction(), index);
        // 100 ms of looper time lets the shadow player prepare and reach Playing.
        idle(100);
    }

    @Test
    public void playsAnAssetTrackFromThePlayActionThenPausesResumesSeeksAndStops() {
        Playlist playlist = assetPlaylist();
        play(playlist, 1);
        // A play broadcasts Preparing, then the track change, then the title as now-playing text,
        // then Playing.
        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "Tone B", "Playing"), events);
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertEquals("Tone B", service.getNowPlayingTitle());
        // Tone B is 1000 ms long.
        assertEquals(1000, service.getDuration());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        events.clear();
        send(service.getPauseAction(), 0);
        // Play after pause resumes; index 1 is the track already loaded.
        send(service.getPlayAction(), 1);
        service.seekTo(300);
        idle(0);
        assertEquals(300, service.getPosition());
        send(service.getStopAction(), 0);
        assertEquals(Arrays.asList("Paused", "Playing", "at 300", "Stopped"), events);
        assertFalse(service.hasTrack());
        // After stop there is no track, and position and duration both read -1.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylistAndNextStaysOnTheLastTrack() {
        Playlist playlist = assetPlaylist();
        play(playlist, 0);
        send(service.getNextAction(), 0);
        idle(100);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Tone B", service.getNowPlayingTitle());
        assertTrue(service.isPlaying());
        events.clear();
        send(service.getNextAction(), 0);
        // Next on the last track sends no broadcast.
        assertTrue(events.isEmpty());
        send(service.getPrevAction(), 0);
        idle(100);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Tone A", service.getNowPlayingTitle());
    }

    @Test
    public void theEndOfATrackMovesOnAsTheRepeatModeSays() {
        Playlist playlist = assetPlaylist();
        play(playlist, 1);
        // Tone B's 1000 ms play to the end, and under the starting repeat mode the service stops.
        idle(1000);
        assertTrue(service.isStopped());
        assertEquals("Stopped", events.get(events.size() - 1));

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(playlist, 1);
        events.clear();
        // 1150 ms covers the 1000 ms track plus its new preparation, so ONE_TRACK replays the same
        // track.
        idle(1150);
        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "Tone B", "Playing"), events);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(1150);
        // Under ALL_TRACKS the end of the last track, index 1, wraps to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playsRemoteLiveAndLocalSources() {
        String remote = "http://127.0.0.1:8000/track.mp3";
        String live = "http://127.0.0.1:8000/live";
        String local = app.getFilesDir() + "/cached.ogg";
        // Each URI gets a duration so the shadow player can prepare it; no server is contacted.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote), new MediaInfo(2000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), new MediaInfo(600000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new MediaInfo(3000, 100));
        Playlist playlist = new Playlist.Builder("sources", "sources").addTracks(new String[]{remote, live, local},
                new String[]{"Remote", "", "Local"}, new String[]{"", "", ""}, new String[]{"REMOTE", "STREAM", "REMOTE"}).build();
        play(playlist, 0);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(2000, service.getDuration());
        play(playlist, 1);
        assertTrue(service.isPlaying() && service.isStreaming());
        // With an empty title the URI itself becomes the now-playing title.
        assertEquals(live, service.getNowPlayingTitle());
        play(playlist, 2);
        // A file path typed REMOTE still plays as not streaming.
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals(3000, service.getDuration());
    }

    @Test
    public void aSourceThatCannotBePlayedSendsAnError() {
        String broken = "http://127.0.0.1:8000/broken.mp3";
        String failing = "http://127.0.0.1:8000/failing.mp3";
        // Preparing this source throws, so the track stops and the error follows right after its
        // title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreachable"));
        MediaInfo failingInfo = new MediaInfo(2000, 100);
        // Schedules a player error 500 ms into the track, after it has reached Playing.
        failingInfo.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(failing), failingInfo);
        Playlist playlist = new Playlist.Builder("errors", "errors").addTracks(new String[]{broken, failing},
                new String[]{"Broken", "Failing"}, new String[]{"", ""}, new String[]{"REMOTE", "REMOTE"}).build();
        play(playlist, 0);
        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "Broken", "Stopped", "ERROR Unable to play Broken"), events);
        events.clear();
        play(playlist, 1);
        idle(500);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "Failing", "Playing", "Stopped", "ERROR Unable to play Failing"), events);
    }

    @Test
    public void tickerRepeatsItsTaskOnceHoweverOftenItIsStartedAndTimesReadAsMinutesAndSeconds() {
        int[] runs = {0};
        ProgressTicker ticker = new ProgressTicker(() -> runs[0]++);
        // Started twice; the count below shows the second start adds no second schedule.
        ticker.start();
        ticker.start();
        idle(1200);
        // 3 runs in 1200 ms, and after stop 2000 ms more add none.
        assertEquals(3, runs[0]);
        ticker.stop();
        idle(2000);
        assertEquals(3, runs[0]);
        // 999 ms is under a second and shows 0:00; 3665000 ms is 3665 s, so 61 min 5 s, and
        // minutes are not folded into hours.
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("61:05", TimeFormat.format(3665000));
    }
}
