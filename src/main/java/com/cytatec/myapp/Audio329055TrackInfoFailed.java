package com.cytatec.myapp;

import android.widget.Toast;

final class Audio329055TrackInfoFailed
    implements Runnable
{
    final Audio329055 owner;

    Audio329055TrackInfoFailed(Audio329055 audio329055)
    {
        super();
        owner = audio329055;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
