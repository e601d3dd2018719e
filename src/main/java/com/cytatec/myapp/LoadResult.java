package com.cytatec.myapp;

/** The values of a stream server's status page. */
public class LoadResult {
    /**
     * Every caller shares this instance, so its fields must stay unchanged, or every empty result
     * would change with them.
     */
    private static final LoadResult EMPTY = new LoadResult();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /** The one result that stands for "no status": callers compare it by identity. */
    public static LoadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
