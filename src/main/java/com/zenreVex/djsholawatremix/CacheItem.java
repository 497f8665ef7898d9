package com.zenreVex.djsholawatremix;

/**
 * One entry of an AudioCacheMap: the state of a track, whether it is kept for offline play
 * (pinned), the name of its file in the cache folder and the last playback position.
 */
public class CacheItem {
    public enum CacheState {
        CANCELLED,
        DOWNLOADED,
        DOWNLOADING,
        ERROR,
        NONE,
        PAUSED,
        PLAYING,
        QUEUED,
        READY,
        STOPPED,
        STREAMING
    }

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    /** Name of the downloaded file inside the cache folder, "" when there is none. */
    public String fileName = "";
    public int progress;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        state = other.state;
        pinned = other.pinned;
        fileName = other.fileName;
        progress = other.progress;
    }

    /**
     * @return a new item with state NONE, not pinned and no file
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
