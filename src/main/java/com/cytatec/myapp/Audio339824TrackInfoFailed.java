package com.cytatec.myapp;

import android.widget.Toast;

final class Audio339824TrackInfoFailed implements Runnable {
    @Override
    public final void run() {
        // Dialog 3 is removed first so that it does not stay open behind the failure toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio339824 audio;

    Audio339824TrackInfoFailed(Audio339824 audio) {
        this.audio = audio;
    }
}
