/*
 * Runs on the IntentService's worker thread. It flattens the AudioCacheMap from the intent's
 * AUDIO_CACHE extra with writeToParcel and writes the raw bytes to FILENAME, replacing any older
 * file. AudioCacheLoader reads them back through the map's CREATOR.
 */
package com.cytatec.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to FILENAME in the app's files folder, then broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cytatec.myapp.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.cytatec.myapp.extra.AUDIO_CACHE");
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                // marshall gives the parcel's bytes as they stand, and AudioCacheLoader restores
                // them with unmarshall.
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        // The action ends in SAVED or ERROR, depending on whether the write threw an IOException.
        Intent broadcast = new Intent("com.cytatec.myapp.AudioCacheSaver.broadcast." + result);
        broadcast.putExtra("com.cytatec.myapp.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
