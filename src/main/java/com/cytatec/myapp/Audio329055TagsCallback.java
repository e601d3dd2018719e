package com.cytatec.myapp;

/**
 * Receives the tags read for one item and shows them in the owner's track info dialog.
 */
final class Audio329055TagsCallback
    implements TrackInfoCallback
{
    final Audio329055 owner;
    final AudioItem item;

    Audio329055TagsCallback(Audio329055 audio329055, AudioItem audioItem)
    {
        owner = audio329055;
        item = audioItem;
    }

    /**
     * Fills the track info fields and swaps the progress dialog for the info dialog. A null
     * trackinfo leaves artist, album and year as empty strings.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        owner.removeDialog(Audio329055.DIALOG_GETTING_TRACK_INFO);
        // The task is dropped before any field is written, marking the lookup finished.
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Tags carry no Shoutcast text, so that field is always cleared.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // pendingItem is cleared only after every field is set, just before the dialog opens.
        owner.pendingItem = null;
        owner.showDialog(Audio329055.DIALOG_TRACK_INFO);
    }
}
