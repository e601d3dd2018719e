/*
 * Runnable that closes the track-info progress dialog on the Audio339824 activity, clears the
 * pending lookup and opens the TRACK_INFO dialog showing only the item's title and description.
 */
package com.cytatec.myapp;

final class Audio339824ShowBasicInfo implements Runnable {
    @Override
    public final void run() {
        // set the variables and update the view(s)
        audio.removeDialog(Audio339824.GETTING_TRACK_INFO);
        audio.trackInfoTask = null;
        audio.pendingTrack = null;
        audio.trackInfoTitle = item.title;
        // No tags are read here, so these fields are blanked to drop values left from an earlier
        // track.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        // show the track info dialog
        audio.showDialog(Audio339824.TRACK_INFO);
    }

    final Audio339824 audio;
    final AudioItem item;

    Audio339824ShowBasicInfo(Audio339824 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
