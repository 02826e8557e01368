/*
 * Answers the cache feature's questions from constants. Every flag is true, and the action,
 * offline and verification checks all follow isCacheEnabled, so changing that one method switches
 * all three together. Storage readiness is the only value read at runtime.
 */
package com.mivorio.dev455392.app604548;

import android.os.Environment;

/**
 * Settings of the audio cache. The app has no settings screen for them, so they are fixed
 * defaults; only the storage state is read from the device.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** The cache directory lives on external storage, which must be mounted and writable. */
    public static boolean isStorageReady() {
        // Only the MEDIA_MOUNTED state counts; a read-only mount or removed storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Items left QUEUED (a download asked for but not started) are downloaded again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /** Cached files may be used offline; when false, the screens treat every cached file as missing. */
    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isCacheActionsAllowed() {
        return isCacheEnabled();
    }

    public static boolean isOfflineCacheAllowed() {
        return isCacheEnabled();
    }

    /** The screens check that cached files still exist on disk. */
    public static boolean shouldVerifyFiles() {
        return isCacheEnabled();
    }
}
