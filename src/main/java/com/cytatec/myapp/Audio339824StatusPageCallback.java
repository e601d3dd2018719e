package com.cytatec.myapp;

/**
 * Passes a status page result for one item to the owner's showTrackInfo. Errors at most record the
 * address.
 */
final class Audio339824StatusPageCallback implements Loader.LoadCallback {
    @Override
    public final void onLoadResult(LoadResult loadResult) {
        audio.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onLoadError(String url, int code) {
        // Only an error status or a page that is not a status page records the stream's address,
        // so that its status page is not asked for again. A failed request is not recorded.
        if (code == Loader.HTTP_ERROR || code == Loader.NOT_A_STATUS_PAGE) {
            audio.lastBadStatusUrl = url;
        }
    }

    final AudioItem item;

    Audio339824StatusPageCallback(Audio339824 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    final Audio339824 audio;
}
