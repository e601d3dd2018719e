package com.cytatec.myapp;

/** Receives the TrackInfo of an AssetInfoTask or RemoteInfoTask, or null when there is none. */
public interface TrackInfoCallback extends BackgroundTask.Callback {
    void onTrackInfoLoaded(TrackInfo trackInfo);

    @Override
    default void onComplete(Object result) {
        // A result that is not a TrackInfo throws ClassCastException; null passes through.
        onTrackInfoLoaded((TrackInfo) result);
    }
}
