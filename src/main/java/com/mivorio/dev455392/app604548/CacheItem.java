/*
 * Holds a copy of one cache entry's state, flags, file name, path and stored position. The copying
 * constructor fills each pair of matching fields (cached and pinned, fileName and filename) from a
 * single source value, so both names always agree on a copy.
 */
package com.mivorio.dev455392.app604548;

/**
 * A snapshot of one entry of an AudioCacheMap, handed to the screens by
 * AudioCacheService.getCacheItem. Changes go through the service, not through this object.
 */
public class CacheItem {

    /**
     * Download and playback state of a cached track. READY is the idle state the service sets;
     * NONE is the state of an item that has never been touched.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;

    /** The downloaded flag (AudioCacheMap.setDownloaded); pinned is the same flag. */
    public boolean cached;
    public boolean pinned;

    /** Name of the local file in the cache directory; filename is the same name. */
    public String fileName = "";
    public String filename = "";

    /** Full path of the local file, or "" when the item has no file name. */
    public String filePath = "";

    /** Stored playback position. */
    public int progress;

    public CacheItem() {
    }

    CacheItem(CacheItem other, String filePath) {
        state = other.state;
        // Both flags are taken from other.cached; other.pinned is not read.
        cached = pinned = other.cached;
        fileName = filename = other.fileName;
        this.filePath = filePath;
        progress = other.progress;
    }

    /**
     * Each call returns a new instance in state NONE, with empty names and path and a position of
     * 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
