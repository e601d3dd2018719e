/*
 * Declares the audio cache's operations by track uri. In AudioCacheMap's implementation, getters
 * answer for unknown uris without adding them, setters add the entry, and setStatus alone notifies
 * the ChangeListener.
 */
package com.cytatec.myapp;

import com.cytatec.myapp.CacheItem.CacheState;

/**
 * The audio cache as its users see it, keyed by track uri.
 */
public interface CacheTask {
    CacheItem getItem(String uri);

    String getDirectory();

    boolean contains(String uri);

    boolean hasFile(String uri);

    CacheState getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String createFilePath(String uri);

    void setListener(ChangeListener listener);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheState status);

    void setStatus(String uri, CacheState status);

    void setFilePath(String uri, String filePath);

    void setDownloaded(String uri, boolean value);
}
