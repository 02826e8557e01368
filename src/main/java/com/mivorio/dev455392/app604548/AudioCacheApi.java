/*
 * Declares what a client bound to the audio cache service can ask of it: switch the active cache
 * file, look up an entry's item, path, file name or cached state by key, start, cancel or delete
 * downloads, set an entry's state, progress and flag, and merge in a cache file.
 */
package com.mivorio.dev455392.app604548;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on AudioCacheService.
 */
public interface AudioCacheApi {
    void switchFile(String filename);

    CacheItem getCacheItem(String key);

    String getFilePath(String key);

    String getFileName(String key);

    boolean download(String fromUri, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    void cancelDownload(String key);

    boolean deleteCache(String fromUri);

    boolean hasCacheEntry(String key);

    boolean isFileCached(String key);

    String getCacheDirectory();

    void setItemState(String key, CacheItem.CacheState status);

    void setItemProgress(String key, int progress);

    void setItemProgressState(String key, int progress, CacheItem.CacheState status);

    void setItemFlag(String key, boolean flagged);

    void mergeAndDelete(String fileName);
}
