/*
 * Runs as a foreground IntentService that writes the in-memory map registered under a given cache
 * file name back to that private file. The notification it shows while working is built by a
 * helper that AudioCacheUpdater also uses. Requests run one after another on the worker thread,
 * and each ends with one local broadcast.
 */
package com.mivorio.dev455392.app604548;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under extra FILENAME to that app-internal
 * file and broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public static final String EXTRA_FILENAME = "com.mivorio.dev455392.app604548.extra.FILENAME";

    public static final String BROADCAST_SAVED = "com.mivorio.dev455392.app604548.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev455392.app604548.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the cache workers show while they run, on AudioCacheService's channel. */
    static Notification workerNotification(Context context) {
        // The channel id must match the channel AudioCacheService sets up, or the notification has
        // no channel to post to.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground in onCreate covers every queued request. AudioCacheUpdater uses the
        // same notification id.
        startForeground(R.id.audio_cache_worker_notification, workerNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A null result means no map is registered under that name; the result stays ERROR and
        // nothing is written.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = BROADCAST_ERROR;
        if (cache != null) {
            // MODE_PRIVATE replaces the whole file with the current contents of the map.
            try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                cache.save(out);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The request's extras, including FILENAME, travel with the broadcast so receivers can
        // match it.
        Intent broadcastIntent = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
