/*
 * Reads an asset's tags off the main thread from the one open AssetFileDescriptor it is given, and
 * the BackgroundTask base hands the TrackInfo, or null, to the Callback.
 */
package com.cytatec.myapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset into a TrackInfo, or delivers null when it can't; closes the asset. */
public class AssetInfoTask extends BackgroundTask<AssetFileDescriptor> {

    public AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length confine the retriever to this asset's bytes within the
            // descriptor's file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release and close run whether the read worked or not; an IOException from close is
            // only printed, and the result already chosen still goes out.
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
