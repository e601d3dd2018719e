package com.cytatec.myapp;

/**
 * Load callback that keeps the owner and the item being loaded, and passes the result on to the
 * owner.
 */
final class Audio329055StatusPageCallback
    implements Loader.LoadCallback
{
    final Audio329055 owner;
    final AudioItem item;

    Audio329055StatusPageCallback(Audio329055 audio329055, AudioItem audioItem)
    {
        owner = audio329055;
        item = audioItem;
    }

    @Override
    public final void onLoadResult(LoadResult result)
    {
        // The item passed is the one fixed at construction, so the result stays tied to the track
        // it was asked for.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onLoadError(String url, int code)
    {
        // Only HTTP_ERROR and NOT_A_STATUS_PAGE keep the stream address in lastBadStatusUrl; every
        // other code is dropped.
        if (code == Loader.HTTP_ERROR || code == Loader.NOT_A_STATUS_PAGE)
        {
            owner.lastBadStatusUrl = url;
        }
    }
}
