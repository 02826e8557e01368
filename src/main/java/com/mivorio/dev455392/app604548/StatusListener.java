/*
 * Callback carrying the changed item's key and new cache state.
 */
package com.mivorio.dev455392.app604548;

/**
 * Told by an AudioCacheMap whenever one of its items changes.
 */
public interface StatusListener {
    void onStatusChanged(String itemKey, CacheItem.CacheState state);
}
