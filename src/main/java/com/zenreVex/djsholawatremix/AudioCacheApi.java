package com.zenreVex.djsholawatremix;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService.
 */
public interface AudioCacheApi {
    void setItemFlag(String uri, boolean flag);

    void setItemStatus(String uri, CacheItem.CacheState status);

    void updateProgress(String uri, int progress);

    CacheItem getCacheItem(String uri);

    boolean hasItem(String uri);

    boolean isInCache(String uri);

    /**
     * @param uri a web address in the cache, or the file name of a CacheItem
     * @return the full path of the cached file
     */
    String getCachePath(String uri);

    void setCurrentFile(String filename);

    void mergeAndDelete(String filename);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String uri);

    void cancelDownload(String uri);

    boolean deleteCached(String uri);
}
