/*
 * Runs on the IntentService worker thread, which handles queued requests one at a time, to read
 * one saved cache file from app-private storage into a fresh AudioCacheMap. The map is handed to
 * AudioCacheService only after every line has been read. Each request ends with exactly one local
 * broadcast saying how it went.
 */
package com.mivorio.dev455392.app604548;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file (app-internal, named by extra FILENAME) into a new AudioCacheMap, publishes
 * it with AudioCacheService.registerCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public static final String EXTRA_FILENAME = "com.mivorio.dev455392.app604548.extra.FILENAME";

    public static final String BROADCAST_LOADED = "com.mivorio.dev455392.app604548.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev455392.app604548.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.mivorio.dev455392.app604548.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Stays FILE_NOT_FOUND when no regular file has that name, and then nothing is read.
        String result = BROADCAST_FILE_NOT_FOUND;
        if (getFileStreamPath(fileName).isFile()) {
            // With no delete listener, entries evicted while loading a file longer than the
            // capacity still have their audio files deleted, but nothing reports it.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try (InputStream in = openFileInput(fileName)) {
                cache.load(in);
                // Registration comes after the whole file is read, so a half-read map is never
                // published.
                AudioCacheService.registerCache(fileName, cache);
                result = BROADCAST_LOADED;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        // Copying the request's extras gives receivers the FILENAME, so they can tell which load
        // finished.
        Intent broadcastIntent = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
