/*
 * Marks one track as downloaded in a named cache file, then writes that file back. It prefers the
 * map registered with AudioCacheService, so in-memory state is kept. When none is registered, it
 * builds a temporary map from the file, or starts empty if no file exists. Runs in the foreground
 * on the IntentService worker thread, and each request with the right action ends with one local
 * broadcast.
 */
package com.mivorio.dev455392.app604548;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev455392.app604548.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download (extras KEY = the track's URI, PATH = its file) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one: in its registered map if there is one, else
 * in the file's contents, and writes the file. Broadcasts SAVED or ERROR with the request's
 * extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev455392.app604548.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev455392.app604548.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev455392.app604548.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev455392.app604548.extra.PATH";

    public static final String BROADCAST_SAVED = "com.mivorio.dev455392.app604548.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev455392.app604548.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_worker_notification, AudioCacheSaver.workerNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = BROADCAST_ERROR;
        try {
            // A registered map is changed in place, so its other users see the download at once.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // This map is never registered; the change survives only in the file written
                // below.
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (getFileStreamPath(fileName).isFile()) {
                    try (InputStream in = openFileInput(fileName)) {
                        cache.load(in);
                    }
                }
            }
            // Only the last path segment is stored, because paths are rebuilt against
            // getDirectory() by getFilePath.
            cache.setFileName(key, new File(path).getName());
            // Each setter calls changed on its own. If the key is new and the map is full, the
            // oldest entry is evicted and its file deleted.
            cache.setDownloaded(key, true);
            cache.setState(key, CacheState.DOWNLOADED);
            // The whole file is rewritten from the map, including entries this request did not
            // touch.
            try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                cache.save(out);
            }
            result = BROADCAST_SAVED;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Receivers get KEY, PATH and the cache file name back, to match the reply to their
        // request.
        Intent broadcastIntent = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
