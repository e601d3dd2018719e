package com.cytatec.myapp;

import android.widget.Toast;

/**
 * Ends a failed lookup with a long toast. trackInfoTask and pendingTrack keep their values.
 */
final class Audio339824TrackInfoFailed implements Runnable {
    @Override
    public final void run() {
        // The progress dialog is removed first so it does not stay open behind the failure toast.
        audio.removeDialog(Audio339824.GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio339824 audio;

    Audio339824TrackInfoFailed(Audio339824 audio) {
        this.audio = audio;
    }
}
