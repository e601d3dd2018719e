package com.cytatec.myapp;

final class Audio339824StatusPageCallback implements Loader.LoadCallback {
    @Override
    public final void onLoadResult(LoadResult loadResult) {
        audio.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onLoadError(String html, int type) {
        // Only error types -3 and -1 keep the returned HTML; any other error type is dropped
        // without effect.
        if (type == -3 || type == -1) {
            audio.lastHtml = html;
        }
    }

    final AudioItem item;

    Audio339824StatusPageCallback(Audio339824 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    final Audio339824 audio;
}
