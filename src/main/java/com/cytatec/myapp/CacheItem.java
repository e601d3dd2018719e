package com.cytatec.myapp;

/**
 * One track's entry in the audio cache: its file, whether that file was downloaded, its status
 * and its progress.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public String filePath = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A new item on each call, so changing one never changes another empty item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
