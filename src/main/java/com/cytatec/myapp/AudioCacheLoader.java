package com.cytatec.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to FILENAME in the app's files folder and
 * broadcasts it with LOADED (an empty map when there is no file yet), or ERROR; both carry FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This is the same extra key AudioCacheSaver reads, so both name the same file.
        String filename = intent.getStringExtra("com.cytatec.myapp.extra.FILENAME");
        Intent broadcast = new Intent("com.cytatec.myapp.AudioCacheLoader.broadcast.LOADED");
        broadcast.putExtra("com.cytatec.myapp.extra.FILENAME", filename);
        // The name is resolved inside the app's private files folder, where openFileOutput in the
        // saver writes.
        File file = getFileStreamPath(filename);
        Parcel parcel = Parcel.obtain();
        try {
            AudioCacheMap cache = new AudioCacheMap();
            if (file.exists()) {
                // The whole file is read into memory, because unmarshall needs every byte at once.
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the position at the end, so it must be rewound before reading.
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            }
            // When the file does not exist yet, this is a new empty map with the default folder.
            broadcast.putExtra("com.cytatec.myapp.extra.AUDIO_CACHE", cache);
        } catch (IOException | RuntimeException e) {
            // A damaged file fails in the parcel as a RuntimeException.
            broadcast.setAction("com.cytatec.myapp.AudioCacheLoader.broadcast.ERROR");
        } finally {
            // The parcel is recycled on every path, including errors.
            parcel.recycle();
        }
        sendBroadcast(broadcast);
    }
}
