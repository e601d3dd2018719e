/*
 * An IntentService that handles one request at a time on its worker thread. onHandleIntent reads
 * the track, folder and sound type from the intent; store opens the source through open, copies it
 * into public storage through copy and registers it with MediaStore. The resulting content Uri
 * then becomes the system default for that type. An IOException or RuntimeException at any step
 * changes the RINGTONE_SET broadcast into ERROR, so each request ends in one of the two actions.
 */
package com.cytatec.myapp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset of AUDIO_FOLDER, a local file, or one downloaded from its address) into
 * the shared ringtones, notifications or alarms storage, adds it to MediaStore and makes it the
 * default sound of RINGTONE_TYPE. Then broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE are extras read by onHandleIntent; RINGTONE_SET
     * and ERROR are the actions of the result broadcast.
     */
    static final String AUDIO_ITEM = "com.cytatec.myapp.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.cytatec.myapp.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.cytatec.myapp.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.cytatec.myapp.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.cytatec.myapp.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // Falls back to a ringtone when the sender gives no type; store files any type other than
        // ringtone or notification as an alarm.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = RINGTONE_SET;
        try {
            Uri uri = store(item, intent.getStringExtra(AUDIO_FOLDER), type);
            // A SecurityException here, as when the app may not write system settings, is a
            // RuntimeException and so reports ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = ERROR;
        }
        sendBroadcast(new Intent(action));
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are looked up under the folder when one is given; for example, folder "audio"
            // and uri "tone_a.ogg" open "audio/tone_a.ogg". A null or empty folder uses the uri
            // alone as the asset path.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        // Remote items are read straight from their URL; anything else is opened as a local file
        // path.
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    /** Copies the track into the storage of its sound type and gives its MediaStore address. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        InputStream in = open(item, folder);
        try {
            // The last path segment serves as both the display name and the input for guessing the
            // MIME type; for example, "audio/tone_b.ogg" gives "tone_b.ogg".
            // guessContentTypeFromName gives null for an extension it does not know.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // For the ringtone, notification and alarm types, exactly one of these three flags is
            // true; IS_MUSIC false marks the entry as not a music track.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From Android 10, MediaStore places the file under RELATIVE_PATH itself, and the
            // bytes are written through the returned content Uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(uri));
                return uri;
            }
            // Before Android 10 the file is written in place and MediaStore is given its path.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // Creates the public folder when the device does not have it yet.
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // A track set before has a row for this path already, and MediaStore takes no second one.
            Uri media = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            getContentResolver().delete(media, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            return getContentResolver().insert(media, values);
        } finally {
            // Closes the source whichever branch returned or threw; copy closes the output stream
            // on its own.
            in.close();
        }
    }

    /**
     * Streams 8 KB at a time until read reports the end, then closes out even if a read or write
     * fails. in stays open for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
