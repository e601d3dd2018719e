package com.cytatec.myapp;

/**
 * Fills the owner's track info from the item alone, with no tags, and clears the pending task and
 * item.
 */
final class Audio329055ShowBasicInfo
    implements Runnable
{
    final Audio329055 owner;
    final AudioItem item;

    Audio329055ShowBasicInfo(Audio329055 audio329055, AudioItem audioItem)
    {
        owner = audio329055;
        item = audioItem;
    }

    /**
     * Shows the same dialog as the track info callback, but with only the item's title and
     * description filled in.
     */
    @Override
    public final void run()
    {
        // The progress dialog is removed before the info dialog is shown, so the two are never up
        // together.
        owner.removeDialog(Audio329055.DIALOG_GETTING_TRACK_INFO);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are emptied so nothing from an earlier track shows.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio329055.DIALOG_TRACK_INFO);
    }
}
