package com.zenreVex.djsholawatremix;

/**
 * Told about every change of an item in an AudioCacheMap, with the item's state after the change.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
