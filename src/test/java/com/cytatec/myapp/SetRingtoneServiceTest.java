/*
 * Runs SetRingtoneService on the test thread with an AudioItem, an asset folder and a ringtone
 * type. It then checks the last broadcast action, the default sound that RingtoneManager reports,
 * and the media row and bytes written. The shadow content resolver stands in for the media store:
 * the test registers a stream at the URI it expects the new row to get and compares what lands
 * there with the asset.
 */
package com.cytatec.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as the screens do, and gives the action it broadcast. */
    private String setAsSound(AudioItem item, String folder, int type) {
        // The item, folder and type go in under the service's own extra keys, as the screens send
        // them.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.cytatec.myapp.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.cytatec.myapp.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.cytatec.myapp.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // All broadcasts sent so far; the last one is taken as this run's result, and an empty
        // list would make get throw.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void assetBecomesTheDefaultRingtone() throws Exception {
        // The first row in the external audio table is expected at id 1; the stream registered
        // there captures the copied file.
        Uri stored = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(stored, copy);

        // File "tone_a.ogg" in folder "audio" must be read from the asset "audio/tone_a.ogg", the
        // bytes compared at the end.
        String sent = setAsSound(new AudioItem("tone_a.ogg", "Tone A", "", SourceType.ASSET), "audio", RingtoneManager.TYPE_RINGTONE);

        assertEquals("com.cytatec.myapp.SetRingtoneService.RINGTONE_SET", sent);
        assertEquals(stored, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // For TYPE_RINGTONE the row is placed under "Ringtones" and flagged IS_RINGTONE.
        assertEquals("Ringtones", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(Boolean.TRUE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        try (InputStream asset = app.getAssets().open("audio/tone_a.ogg")) {
            assertArrayEquals(asset.readAllBytes(), copy.toByteArray());
        }
    }

    @Test
    public void trackWhoseFileIsMissingGivesAnError() {
        // With no folder, the asset "missing.ogg" cannot be opened; the service must broadcast
        // ERROR and leave the alarm default unset.
        String sent = setAsSound(new AudioItem("missing.ogg", "Missing", "", SourceType.ASSET), null, RingtoneManager.TYPE_ALARM);

        assertEquals("com.cytatec.myapp.SetRingtoneService.ERROR", sent);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
