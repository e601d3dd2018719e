package com.cytatec.myapp;

/**
 * Fills the owner's track info from the tags read for one item and opens the info dialog.
 */
final class Audio339824TagsCallback implements TrackInfoCallback {

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(Audio339824.GETTING_TRACK_INFO);
        // The progress dialog is removed and the dialog reset before new values are written, so no
        // stale fields from an earlier track remain.
        audio.trackInfoTask = null;

        // store the track info, or empty values if there is none
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // Tag values go in as TrackInfo gives them; only a null result is replaced by empty
            // strings.
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            // A null result still opens the dialog, with artist, album and year as empty strings
            // and only the item's title and description.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Tags carry no Shoutcast text, so that field is always cleared.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The flag is set before showDialog(TRACK_INFO), so the dialog sees showingTrackInfo
        // already true when it is shown.
        audio.showingTrackInfo = true;

        // show the track info dialog
        audio.pendingTrack = null;
        audio.showDialog(Audio339824.TRACK_INFO);
    }

    final Audio339824 audio;
    final AudioItem item;

    Audio339824TagsCallback(Audio339824 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
