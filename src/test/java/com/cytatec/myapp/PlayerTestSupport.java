package com.cytatec.myapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Setup that the player tests share: the assets' media, and an AudioService that a screen can bind. */
final class PlayerTestSupport {
    /**
     * Holds only static helpers.
     */
    private PlayerTestSupport() {
    }

    /** An asset reaches the player and the tag reader as a descriptor into the app's package; its offset names it. */
    private static DataSource assetSource(String asset) throws IOException {
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(asset)) {
            // The descriptor is closed on return; the source is built from its fd, offset and
            // length.
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /** Gives each asset one second of media. */
    static void addAssetMedia(String... assets) throws IOException {
        // Each openFd gives a new descriptor, so sources are keyed on the offset alone, and the
        // service's own descriptor for an asset matches the one registered here; set before any
        // source is built.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : assets) {
            // 1000 ms long, 100 ms to prepare.
            ShadowMediaPlayer.addMediaInfo(assetSource(asset), new ShadowMediaPlayer.MediaInfo(1000, 100));
        }
    }

    /** Gives the asset's file these tags. */
    static void tagAsset(String asset, String artist, String album, String year) throws IOException {
        DataSource source = assetSource(asset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** The player, handed to the screen that binds it; the test keeps it, since the binder holds it weakly. */
    static AudioService bindablePlayer() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent("com.cytatec.myapp.audio.action.START", null, app, AudioService.class);
        AudioService service = Robolectric.buildService(AudioService.class, start).create().get();
        // A screen's bindService for AudioService then receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(start));
        return service;
    }

    /**
     * Recreates the screen while its playlist manager is still loading, so that it has no playlist yet, and
     * shows the progress dialog again as the system does.
     */
    static <T extends Activity> T recreateWhileTheListLoads(ActivityController<T> controller, String screen) {
        // commit() writes at once, so the recreated screen reads LOADING as it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.cytatec.myapp." + screen + ".PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        T activity = controller.recreate().get();
        activity.showDialog(3);
        return activity;
    }

    /** Destroys the screen; its time text must then stay as it was. */
    static void assertTheTimeStaysStillOnceGone(ActivityController<?> controller) {
        View time = controller.get().findViewById(R.id.time_current);
        controller.pause().stop().destroy();
        // Read at destroy time; half a second of the main looper later it must be unchanged, so
        // nothing may still update it once the screen is gone.
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shown, time.getVisibility());
    }

    /** The text of the latest dialog's view; "" while that view is hidden. */
    static String dialogText(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // INVISIBLE and GONE both count as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
