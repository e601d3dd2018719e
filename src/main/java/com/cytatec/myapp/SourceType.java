package com.cytatec.myapp;

/**
 * Where a track comes from: an app asset, a remote file (http), a live stream, or a playlist
 * file (.m3u) that expands into tracks. The names are the values of the track_types arrays.
 */
public enum SourceType {
    /**
     * Names are stored and matched by valueOf, so renaming breaks saved values.
     */
    ASSET, REMOTE, STREAM, PLAYLIST;

    public boolean isLive() {
        return this == STREAM;
    }
}
