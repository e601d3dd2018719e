/*
 * Runnable that closes the owner's track-info progress dialog, then shows a long toast saying the
 * track info could not be fetched.
 */
package com.cytatec.myapp;

import android.widget.Toast;

final class Audio329055TrackInfoFailed
    implements Runnable
{
    final Audio329055 owner;

    Audio329055TrackInfoFailed(Audio329055 audio329055)
    {
        owner = audio329055;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio329055.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
