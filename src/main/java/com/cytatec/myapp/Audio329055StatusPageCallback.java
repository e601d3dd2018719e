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

    Audio329055StatusPageCallback(Audio329055 audio329055, AudioItem audiodata)
    {
        super();
        owner = audio329055;
        item = audiodata;
    }

    @Override
    public final void onLoadResult(LoadResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml; every other code is dropped.
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
            return;
        } else
        {
            return;
        }
    }
}
