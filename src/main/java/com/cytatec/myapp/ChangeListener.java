/*
 * Receives a track's new cache state each time setStatus changes it.
 */
package com.cytatec.myapp;

import com.cytatec.myapp.CacheItem.CacheState;

public interface ChangeListener {
    void onStatusChanged(String uri, CacheState status);
}
