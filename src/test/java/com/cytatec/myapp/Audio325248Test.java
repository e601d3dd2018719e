/*
 * Runs the Audio325248 screen under Robolectric against a real AudioService from
 * PlayerTestSupport. Robolectric records started services instead of running them. deliver
 * therefore drains every started intent, passes the AudioService ones to onStartCommand and
 * advances the main looper so the player can prepare, and keeps the rest in otherServices. open
 * and click end in deliver; any other action that may start the player has to be followed by
 * deliver before the player is checked.
 */
package com.cytatec.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Audio325248 screen, driven through its views, menus and the real AudioService that it binds. */
@RunWith(RobolectricTestRunner.class)
public class Audio325248Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents for services other than AudioService, in the order they were started, such as the
     * SetRingtoneService request.
     */
    private final List<Intent> otherServices = new ArrayList<>();
    /**
     * Created in setUp, before any screen opens, so a screen's bind finds it.
     */
    private AudioService service;
    private ActivityController<Audio325248> controller;
    private Audio325248 activity;

    @Before
    public void setUp() throws Exception {
        // The tests expect Tone A at row 0 and Tone B at row 1.
        PlayerTestSupport.addAssetMedia("audio/tone_a.ogg", "audio/tone_b.ogg");
        service = PlayerTestSupport.bindablePlayer();
    }

    /** Opens the screen, which plays its first track once bound to the player. */
    private void open() {
        open(null);
    }

    private void open(Intent intent) {
        // setup runs the screen through create, start and resume, so it is showing before deliver
        // runs.
        controller = Robolectric.buildActivity(Audio325248.class, intent).setup();
        activity = controller.get();
        deliver();
    }

    /** Hands the intents that the screen started to the player, as the system would, and lets it prepare. */
    private void deliver() {
        // Runs the work the screen has posted first, so any service it starts from there is
        // already recorded.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Flags 0 and startId 1 stand for a plain first start.
                service.onStartCommand(intent, 0, 1);
                // 100 ms of simulated time lets the player prepare before the next intent or
                // assertion.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } else {
                otherServices.add(intent);
            }
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Rows are read as the children of the recycler's first child view group, indexed by
        // position, so only laid-out rows can be reached.
        return ((ViewGroup) recycler.getChildAt(0)).getChildAt(position);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses the track's row and picks the context menu entry with this title. */
    private void contextMenu(int position, int title) {
        // performLongClick is true only when the long press was handled, here by opening the
        // context menu.
        assertTrue(row(position).performLongClick());
        // The menu is read as the latest AlertDialog, and the entry is found by comparing each
        // list item's text with the string resource.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(app.getString(title))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // Fails the test when no entry matches, rather than returning quietly.
        throw new AssertionError("no entry " + app.getString(title));
    }

    @Test
    public void theDashboardsFirstTileOpensTheScreenWhichListsItsTracksAndPlaysTheFirst() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // Tiles are the children of the dashboard list's first child view group.
        ViewGroup tiles = (ViewGroup) ((ViewGroup) dashboard.findViewById(R.id.dashboard_list)).getChildAt(0);
        tiles.getChildAt(0).findViewById(R.id.item_root).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audio325248.class.getName(), intent.getComponent().getClassName());
        open(intent);
        assertEquals(app.getString(R.string.Audio325248_activity_title), activity.toolbar.getTitle());
        assertEquals("Tone A", text(row(0), android.R.id.text1));
        assertEquals("One second of A (440 Hz).", text(row(0), android.R.id.text2));
        assertEquals("Tone B", text(row(1), android.R.id.text1));
        // Exactly two rows, one for each registered asset.
        assertEquals(2, ((ViewGroup) row(0).getParent()).getChildCount());
        assertTrue(service.isPlaying());
        // The row of the playing first track is the only activated one.
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());
    }

    @Test
    public void aFreshLaunchLeavesAnotherScreensPlaybackAlone() throws Exception {
        PlayerTestSupport.addAssetMedia("audio/tone_c.ogg");
        // Another screen starts its own playlist first, and deliver hands that start to the same
        // player.
        Robolectric.buildActivity(Audio339824.class).setup();
        deliver();
        Playlist other = service.getPlaylist();
        open();
        // assertSame checks that the player still holds that exact playlist object, so this screen
        // did not replace it.
        assertSame(other, service.getPlaylist());
        assertTrue(service.isPlaying());
    }

    @Test
    public void upLeadsBackToTheDashboard() {
        open();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Up starts the dashboard and finishes this screen.
        assertEquals(Dashboard_000.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTappedTrackPlaysAndItsTitleShows() {
        open();
        row(1).performClick();
        // The tap's start request only reaches the player through deliver.
        deliver();
        assertEquals("Tone B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void pausePlayNextAndPrevious() {
        open();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the time blinks.
        View time = activity.findViewById(R.id.time_current);
        // Reads the visibility, then reads it again 500 ms of simulated time later and expects it
        // to have changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", service.getCurrentItem().title);
        // Resuming leaves the time visible.
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals("Tone B", text(activity.getWindow().getDecorView(), R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void theShuffleButtonSwitchesShuffleOnAndOffAndTheChoiceIsKept() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        // finish followed by open builds a new screen, and the shuffle choice has to survive that
        // as the checked menu item.
        activity.finish();
        open();
        // Called by hand so the checked state reflects the player before it is read.
        activity.onPrepareOptionsMenu(activity.toolbar.getMenu());
        assertTrue(activity.toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getPlaybackOrder());
    }

    @Test
    public void theRepeatButtonCyclesOffOneTrackAllTracks() {
        open();
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        // Each press moves one step: OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theShareActionSendsTheListeningText() {
        open();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theTrackInfoEntryShowsTheFilesTags() throws Exception {
        // Tags the second tone's asset so the info dialog has an artist, album and year to show.
        PlayerTestSupport.tagAsset("audio/tone_b.ogg", "Band", "Album", "1999");
        open();
        contextMenu(1, R.string.audio_context_menu_track_info);
        // The tag read runs as a background task. When pendingTask is non-null, the test waits up
        // to 10 seconds for it, then idles so the result reaches the main thread.
        if (activity.pendingTask != null) {
            activity.pendingTask.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone B", text(dialog, R.id.title_text));
        assertEquals("Band", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("One second of C (523 Hz).", text(dialog, R.id.description_text));
        // A file track shows no shoutcast line.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void recreatedWhileTheInfoIsReadAndTheListIsStillLoadingTheInfoStillShows() throws Exception {
        open();
        contextMenu(1, R.string.audio_context_menu_track_info);
        // Recreates the activity while the tags are being read and the list is still loading.
        // pendingTask is read from the new activity.
        activity = PlayerTestSupport.recreateWhileTheListLoads(controller, "Audio325248");
        activity.pendingTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tone B", PlayerTestSupport.dialogText(R.id.title_text));
    }

    @Test
    public void theTimeStopsBlinkingWhenTheScreenIsGone() {
        open();
        click(R.id.pause);
        // Pausing starts the blinking, which has to stop once the screen is destroyed.
        PlayerTestSupport.assertTheTimeStaysStillOnceGone(controller);
    }

    @Test
    public void setAsRingtoneWithThePermissionsGrantedStartsTheRingtoneService() {
        // With both permissions granted and storage mounted, the ringtone entry is expected to
        // start SetRingtoneService.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        contextMenu(1, R.string.audio_context_menu_ringtone);
        deliver();
        // The last non-player service started is taken as the ringtone request.
        Intent intent = otherServices.get(otherServices.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        AudioItem item = intent.getParcelableExtra("com.cytatec.myapp.SetRingtoneService.AUDIO_ITEM");
        assertEquals("Tone B", item.title);
        // 1 is RingtoneManager.TYPE_RINGTONE, the type the ringtone entry sends.
        assertEquals(1, intent.getIntExtra("com.cytatec.myapp.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void nextWithNoPlaylistSaysSo() {
        // The manager is still loading: the screen waits for its broadcast and has no playlist yet.
        app.getSharedPreferences("com.cytatec.myapp.Audio325248.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        open();
        click(R.id.next);
        // The missing playlist shows as a toast.
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
