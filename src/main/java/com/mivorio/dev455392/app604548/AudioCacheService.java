/*
 * Runs an Android service that keeps one in-memory AudioCacheMap for the active cache filename and
 * drives worker services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) by
 * sending them intents and handling their local broadcasts. A download() call raises a foreground
 * notification, bumps activeOperations and records the URI in pendingDownloads; the downloader's
 * DOWNLOADED, CANCELLED and ERROR broadcasts update item states and lower the count, and at zero a
 * save runs if lastChangeTime is newer than lastSaveTime. savingFileName and loadingFileName block
 * duplicate save or load requests and filter stale worker broadcasts, while queuedFileName is
 * loaded once a save ends. A static registry maps filenames to cache maps so switches and merge
 * loads can find them again. Every outcome is re-broadcast under AudioCache.broadcast actions.
 */
package com.mivorio.dev455392.app604548;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev455392.app604548.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Orchestration service that coordinates audio cache operations.
 * Works with these worker services:
 * - AudioCacheLoader: loads cache from disk
 * - AudioCacheSaver: saves cache to disk
 * - AudioCacheUpdater: updates a cache that is not the current one
 * - FileDownloader: downloads files from URIs
 * 
 * Maintains a single in-memory cache map for the current cache file.
 * Broadcasts cache status changes locally.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Set in onCreate and used for every incoming receiver and every outgoing broadcast, so the
     * broadcast helpers depend on onCreate having run first.
     */
    LocalBroadcastManager localBroadcastManager;

    // Filename of currently active cache
    private String currentFileName = "";
    
    // Track which worker operations are active
    private String savingFileName;
    /**
     * Name of the file AudioCacheLoader is currently loading, or empty when idle. startLoading
     * refuses a second request for the same name, and loader CANCELLED, FILE_NOT_FOUND and ERROR
     * broadcasts are only acted on when their FILENAME matches this value.
     */
    private String loadingFileName;
    /**
     * Filename to load once the running save finishes. The saver receiver starts loading it after
     * SAVED, CANCELLED or ERROR and then empties it, and startLoading also empties it when it
     * starts that same name.
     */
    private String queuedFileName = "";
    
    /**
     * Stamped by statusRelay on each item status change and after each successful load.
     * hasUnsavedChanges compares it against lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when AudioCacheSaver reports SAVED for the name in savingFileName. Example: a
     * change at 1000 ms and a save at 900 ms count as unsaved, while a save recorded at 1200 ms
     * counts as clean.
     */
    private long lastSaveTime;
    
    // Pending downloads (cache items awaiting download)
    private Set<String> pendingDownloads;
    
    // External listener for status changes
    private StatusListener externalListener;

    /**
     * Size argument passed to every AudioCacheMap constructor called in this service, which is
     * always 1024.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Registry of audio caches by filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    
    /**
     * Registers or removes a cache map under a filename. A null or empty name is ignored, the map
     * is created on first use, and a null cache removes the entry, because ConcurrentHashMap
     * rejects null values.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            cacheMaps.put(filename, cache);
        } else {
            cacheMaps.remove(filename);
        }
    }
    
    /**
     * Returns null for a null or empty name, or before anything has been registered. Otherwise it
     * returns whatever map is stored under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() == 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }
    
    /**
     * Reads the boolean "notfound_" + filename from the private preferences file
     * "AudioCacheService", defaulting to false. An empty name is never flagged. mergeAndDelete
     * uses this to skip files that were already merged or were missing.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) {
            return false;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return false;
        }
        return sharedPreferences.getBoolean("notfound_" + filename, false);
    }
    
    /**
     * Sets the "notfound_" flag for a filename. apply() writes asynchronously. The flag is set
     * after a merge-and-delete load succeeds or reports FILE_NOT_FOUND, so the same file is not
     * requested for merging again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }
    
    /**
     * Hands each binding client a new LocalBinder built around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Prepares the notification channel, makes sure a current cache exists and relays item status,
     * and registers one local receiver for each worker. Each receiver registration is guarded by a
     * null check, so a receiver that is already registered is not registered a second time.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();

        // Set up broadcast manager for local communication
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) 
                getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Create notification channel for API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            // This channel id must equal the one passed to NotificationCompat.Builder in
            // getNotificationBuilder, or foreground notifications on API 26+ would have no
            // channel.
            String audioCacheTag = "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel audioCacheChannel = new NotificationChannel(audioCacheTag, name, importance);
            // Low importance with no badge, lights or vibration, hidden on the lock screen, so
            // progress updates stay quiet.
            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioCacheChannel);
        }

        // Create cache connected to broadcast status
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // The field initializer already builds a map, so this only replaces a map that is null
            // or equals AudioCacheMap.EMPTY.
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
        }
        // Every map that becomes current gets statusRelay attached. Without it, item state changes
        // would neither stamp lastChangeTime nor be broadcast.
        currentCache.statusListener = statusRelay;
        
        // Create receiver for FileDownloader broadcasts
        if (downloaderReceiver == null) {
            // Covers the five FileDownloader outcomes that FileDownloaderReceiver distinguishes.
            IntentFilter downloaderIntentFilter = new IntentFilter("com.mivorio.dev455392.app604548.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.mivorio.dev455392.app604548.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.mivorio.dev455392.app604548.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.mivorio.dev455392.app604548.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.mivorio.dev455392.app604548.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }
        
        // Create receiver for AudioCacheSaver broadcasts
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.mivorio.dev455392.app604548.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.mivorio.dev455392.app604548.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.mivorio.dev455392.app604548.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
            // The empty string marks that no save is in progress; startSaving and the saver
            // receiver compare against it.
            savingFileName = "";
        }
        
        // Create receiver for AudioCacheLoader broadcasts
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.mivorio.dev455392.app604548.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.mivorio.dev455392.app604548.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.mivorio.dev455392.app604548.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.mivorio.dev455392.app604548.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
            // The empty string marks that no load is in progress, for startLoading and the loader
            // receiver.
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.mivorio.dev455392.app604548.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.mivorio.dev455392.app604548.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.mivorio.dev455392.app604548.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }
    
    /**
     * Turns FileDownloader broadcasts into cache state changes. A broadcast counts for the current
     * cache when its AUDIO_CACHE_FILENAME equals currentFileName, or, failing that, when
     * currentCache holds an entry for the URI. A result that arrives after a switch of files can
     * therefore still update the new map if it knows the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handle downloader status updates and relay to AudioCacheService state.
            String action = intent.getAction();
            String audioCacheFilename =
                    intent.getStringExtra("com.mivorio.dev455392.app604548.extra.AUDIO_CACHE_FILENAME");
            // Only a non-null name equal to currentFileName sets this. Results for downloads
            // started under another cache file leave it false.
            boolean inCurrentCache = false;
            if (audioCacheFilename != null && audioCacheFilename.equals(currentFileName)) {
                inCurrentCache = true;
            }
            if ("com.mivorio.dev455392.app604548.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Ignores the start of a download that belongs to another cache file and is
                // unknown to the current map.
                if (!inCurrentCache && !currentCache.hasEntry(fromUri)) {
                    return;
                }
                final String toPath = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.TO_PATH");
                currentCache.setState(fromUri, CacheState.DOWNLOADING);
                // The URI is recorded as pending here as well as in download(). The ArraySet keeps
                // only one copy, so repeated DOWNLOADING broadcasts do not duplicate it.
                addPendingDownload(fromUri);
                broadcastDownloading(fromUri, toPath);
            }
            if ("com.mivorio.dev455392.app604548.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // File has been successfully downloaded
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (inCurrentCache || currentCache.hasEntry(fromUri)) {
                    // This is computed before the URI is removed from pendingDownloads below.
                    // Computed afterwards, it would be false for tracked downloads from other
                    // files, and activeOperations would never drop.
                    boolean isCurrent = (inCurrentCache || isPendingDownload(fromUri));
                    final String toPath = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.TO_PATH");

                    // Update current cache with downloaded file
                    currentCache.setDownloaded(fromUri, true);
                    currentCache.setState(fromUri, CacheState.DOWNLOADED);
                    // Fires the caller's PendingIntent when the download was requested with
                    // autoplay. A cancelled PendingIntent is skipped without error.
                    if (intent.getBooleanExtra("com.mivorio.dev455392.app604548.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app604548.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore if caller cancelled autoplay intent
                            }
                        }
                    }
                    
                    // The set is reset to null once empty, so isPendingDownload stays cheap and
                    // addPendingDownload builds a fresh set next time.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // Only tracked downloads lower the counter. Example: two queued downloads give
                    // activeOperations 2; the first DOWNLOADED leaves 1 and keeps the
                    // notification, and the second reaches 0, saves if changed, and removes the
                    // foreground notification.
                    if (isCurrent) {
                        activeOperations--;
                        if (activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // When the broadcast names another cache file, the result is forwarded to
                // AudioCacheUpdater as SET_DOWNLOADED so that file's cache records it. This runs
                // even when the current map also had the entry, so both caches may be updated.
                if (!inCurrentCache) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.TO_PATH");
                    if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && toPath != null && !toPath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.mivorio.dev455392.app604548.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All original extras, autoplay included, are copied first, then the
                            // filename, KEY and PATH extras are set explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.mivorio.dev455392.app604548.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updaterIntent.putExtra("com.mivorio.dev455392.app604548.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.mivorio.dev455392.app604548.extra.PATH", toPath);
                        // It is started with startForegroundService, which under Android rules
                        // expects the updater to call startForeground promptly.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                return;
            }

            // Refreshes the shared foreground notification with byte progress and the target
            // file's name. A URI unknown to the current cache and from another file is ignored.
            if ("com.mivorio.dev455392.app604548.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update notification with download progress
                String key = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (!inCurrentCache && !currentCache.hasEntry(key)) {
                    return;
                }
                long completed = intent.getLongExtra("com.mivorio.dev455392.app604548.extra.PROGRESS_BYTES", 0L);
                long total = intent.getLongExtra("com.mivorio.dev455392.app604548.extra.TOTAL_BYTES", 0L);
                String targetPath =
                        intent.getStringExtra("com.mivorio.dev455392.app604548.extra.TO_PATH");
                // Keeps only the text after the last '/' or, when there is none, after the last
                // backslash. Example: "/data/cache/a.mp3" shows as "a.mp3", and a null path shows
                // as empty text.
                String displayPath = "";
                if (targetPath != null) {
                    displayPath = targetPath;
                    int lastSeparatorIndex = displayPath.lastIndexOf('/');
                    if (lastSeparatorIndex < 0) {
                        lastSeparatorIndex = displayPath.lastIndexOf('\\');
                    }
                    if (lastSeparatorIndex >= 0) {
                        displayPath = displayPath.substring(lastSeparatorIndex + 1);
                    }
                }
                // Progress comes from TOTAL_BYTES and PROGRESS_BYTES cast to int. When both extras
                // are missing they default to 0, and setProgress(0, 0, false) shows no progress
                // bar.
                Notification notification = getNotificationBuilder()
                        .setContentText(displayPath)
                        .setProgress((int) total, (int) completed, false)
                        .build();
                // Uses the same id as startForeground, so this updates the foreground notification
                // in place instead of adding a new one.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }

            // Sets the item to CANCELLED and releases the tracked operation. Unlike DOWNLOADED, no
            // AudioCache broadcast is sent apart from the status change relayed by statusRelay.
            if ("com.mivorio.dev455392.app604548.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Handle download cancellation
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (inCurrentCache || currentCache.hasEntry(fromUri)) {
                    currentCache.setState(fromUri, CacheState.CANCELLED);
                    if (inCurrentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeOperations--;
                        if (activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // Sets the item to ERROR and re-broadcasts the failure. A non-empty ERROR_MESSAGE goes
            // out in the FILE extra; otherwise broadcastError sends an empty FILE.
            // broadcastErrorMessage, by contrast, uses separate ERROR_MESSAGE and FILE extras.
            if ("com.mivorio.dev455392.app604548.FileDownloader.broadcast.ERROR".equals(action)) {
                // Handle download error
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (inCurrentCache || currentCache.hasEntry(fromUri)) {
                    currentCache.setState(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The message is sent in the file extra
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev455392.app604548.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev455392.app604548.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Pending removal and the counter decrement follow the same rules as in the
                    // CANCELLED branch, so a failed download also ends the foreground state when
                    // it was the last one.
                    if (inCurrentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeOperations--;
                        if (activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles save outcomes only when their FILENAME equals savingFileName, so results for other
     * names are ignored. All three outcomes clear savingFileName and start any queued load. Only
     * SAVED moves lastSaveTime, so after a cancel or error hasUnsavedChanges stays true and the
     * next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handle save completion/cancellation/error
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app604548.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The time is taken when the broadcast is received, not when the save began.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // startLoading already empties queuedFileName when it starts this name.
                        // The assignment after it also empties it when startLoading skipped the
                        // request because the same name was already loading.
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev455392.app604548.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev455392.app604548.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes. A MERGE_AND_DELETE load folds the named file's map into the active
     * cache. A normal LOADED is accepted only for currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handle load completion/cancellation/error
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app604548.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev455392.app604548.extra.MERGE_AND_DELETE", false);
                    boolean loaded = false;
                    // Merging only proceeds for a file other than the current one whose map is
                    // found in the registry. The loaded map takes this service's listeners,
                    // absorbs currentCache's entries, becomes current, and is registered under
                    // currentFileName. The source file is then deleted, flagged not-found, and
                    // dropped from the registry.
                    if (mergeAndDelete) {
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap loadedCache = getCache(fileName);
                            if (loadedCache != null) {
                                loadedCache.deleteListener = cacheDeleteListener;
                                loadedCache.statusListener = statusRelay;
                                if (loadedCache != currentCache && currentCache != null) {
                                    loadedCache.mergeFrom(currentCache);
                                }
                                currentCache = loadedCache;
                                // The merged map is registered under the current name before the
                                // merged file's entry is removed below, so the registry always has
                                // a map for currentFileName.
                                registerCache(currentFileName, currentCache);
                                File cacheFile = getFileStreamPath(fileName);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The delete runs in the background and its result is ignored.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean deleted) {
                                        }
                                    }).execute(new String[]{cacheFilePath});
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                loaded = true;
                            }
                        }
                        // A merge that found no registered map or targeted the current file
                        // broadcasts nothing and leaves lastChangeTime unchanged.
                        if (loaded) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }
                    if (fileName.equals(currentFileName)) {
                        // currentFileName already equals fileName here. switchToFile therefore
                        // adopts the registered map, merging in the previous in-memory entries
                        // when the two maps differ. If no map is registered, it installs an empty
                        // map, and its startLoading call is skipped because loadingFileName still
                        // holds this name.
                        switchToFile(fileName, true);

                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // loadingFileName is cleared only after a LOADED for the current file. A
                        // LOADED for any other name leaves it unchanged.
                        loadingFileName = "";
                    }
                }
                return;
            }
            // Reports a cancelled load only when it is the load in progress.
            if ("com.mivorio.dev455392.app604548.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.mivorio.dev455392.app604548.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.FILENAME");
                // For a merge request, a missing file is flagged so mergeAndDelete will not ask
                // for it again. For a normal load, it is reported as a generic error.
                if (intent.getBooleanExtra("com.mivorio.dev455392.app604548.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.mivorio.dev455392.app604548.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.FILENAME");
                // Merge-load errors are dropped silently and the file is not flagged, so a later
                // mergeAndDelete may request it again.
                if (intent.getBooleanExtra("com.mivorio.dev455392.app604548.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results of SET_DOWNLOADED requests forwarded to AudioCacheUpdater for other cache
     * files. The counter is lowered only when the key is still pending. When the current map also
     * had the entry, the downloader receiver has already removed the key, so that operation is
     * never counted down twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app604548.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.PATH");
                if (intent.getBooleanExtra("com.mivorio.dev455392.app604548.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app604548.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore if caller cancelled autoplay intent
                        }
                    }
                }
                // A pending key here means the download was started for this service, but its
                // result arrived for a file no longer current and unknown to the current map.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeOperations--;
                    if (activeOperations <= 0) {
                        activeOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return;
                }
                // Downloads not tracked here are still announced, so listeners learn that the
                // other cache now holds the file.
                broadcastDownloaded(key, path);
                return;
            }
            
            // A cancelled or failed update only releases a tracked operation and sends no
            // broadcast.
            if ("com.mivorio.dev455392.app604548.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeOperations--;
                    if (activeOperations <= 0) {
                        activeOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            
            if ("com.mivorio.dev455392.app604548.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeOperations--;
                    if (activeOperations <= 0) {
                        activeOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receivers for the worker services' broadcasts:
     * - FileDownloader: downloads remote files
     * - AudioCacheSaver: saves to disk
     * - AudioCacheLoader: loads from disk
     * - AudioCacheUpdater: updates other caches
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * These receivers are null while unregistered; onCreate and onDestroy check them before
     * registering or unregistering.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    /**
     * Each item status change stamps lastChangeTime. Any state change, including QUEUED or
     * DOWNLOADING, therefore counts as an unsaved change. The change is broadcast as STATUS_CHANGE
     * and passed on to externalListener when one is set.
     */
    private StatusListener statusRelay = new StatusListener() {
        /**
         * Status change callback from cache items.
         * Broadcast locally and forward to the external listener.
         */
        @Override
        public void onStatusChanged(String itemKey, CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(itemKey, state);
            if (externalListener != null) {
                externalListener.onStatusChanged(itemKey, state);
            }
        }
    };
    
    /**
     * Declared before currentCache, so it is already set when currentCache's field initializer
     * passes it to the AudioCacheMap constructor. A successful delete becomes a DELETED broadcast,
     * and a failure becomes an error naming the path.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // Cache currently in use
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
    
    /**
     * Save current cache and register it
     */
    private void saveCurrentCache() {
        // Registers the map before saving, so switchToFile can find this map in the registry when
        // the same filename is selected again.
        registerCache(currentFileName, currentCache);
        saveFile(currentFileName);
    }

    /**
     * Built lazily by getNotificationBuilder and shared by every notification this service posts.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Count of foreground operations still outstanding. Raised once per download that download()
     * queues and lowered when a tracked download finishes, is cancelled or fails. Every decrement
     * site clamps it at zero. On reaching zero it saves pending changes and drops the foreground
     * notification.
     */
    private int activeOperations;

    /**
     * Raises the counter once per call. Every call uses the same notification id, so many
     * downloads share one foreground notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeOperations++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Creates the set on first use. Adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Safe for a null URI and for a set that was reset to null.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * The comparison is strict, so a change and a save stamped in the same millisecond count as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Save cache only if changes detected
     */
    private void saveIfChanged() {
        // Saves under currentFileName. startSaving drops the request when that name is empty.
        if (hasUnsavedChanges()) {
            saveFile(currentFileName);
        }
    }

    /**
     * Start AudioCacheSaver to persist the cache
     */
    private void saveFile(final String filename) {
        // Whatever filename is passed, the map written is always currentCache.
        startSaving(filename, currentCache);
    }

    /**
     * Start AudioCacheSaver service
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        // The request is dropped for an empty name, a null cache, or a name already being saved. A
        // second save of the same file while one runs is therefore neither started nor queued.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            registerCache(filename, cache);
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            intent.putExtra("com.mivorio.dev455392.app604548.extra.FILENAME", filename);
            // Set before the saver starts, so its result broadcasts can be matched by the saver
            // receiver.
            savingFileName = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Switch to a different cache/filename context.
     * Loads or creates the cache for this filename.
     */
    private void switchToFile(String filename, boolean mergeCurrent) {
        // Makes filename the current cache. On a registry miss, a fresh empty map is registered
        // and filled from disk by AudioCacheLoader, and the previous entries are not carried over.
        // On a hit, the registered map is reused and, when mergeCurrent is set, first absorbs the
        // previous map's entries. currentFileName is updated last in both cases.
        AudioCacheMap loadedCache = getCache(filename);
        if (loadedCache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
            
            // Wire up cache events
            currentCache.statusListener = statusRelay;

            // Register new cache
            registerCache(filename, currentCache);
            
            // Start loading from disk
            startLoading(filename);
        } else {
            // Restore existing cache
            loadedCache.deleteListener = cacheDeleteListener;
            // Listeners are set again because a registered map may have had them cleared, as
            // onDestroy sets both to null.
            loadedCache.statusListener = statusRelay;
            // Merge current cache entries into loaded cache
            if (mergeCurrent && currentCache != null && loadedCache != currentCache) {
                loadedCache.mergeFrom(currentCache);
            }
            currentCache = loadedCache;
        }
        currentFileName = filename;
    }

    /**
     * Sends AudioCache ERROR with both the message and the file or URI it concerns.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app604548.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app604548.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev455392.app604548.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app604548.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app604548.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Re-broadcasts a cancelled load or save for listeners of this service.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app604548.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app604548.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that a cache file has been loaded or merged into the current cache.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app604548.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app604548.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a completed save of the named cache file.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app604548.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app604548.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast item status change
     */
    private void broadcastStatusChange(String key, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app604548.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app604548.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev455392.app604548.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a finished download with its source URI and destination path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app604548.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app604548.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app604548.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download() finds an existing file and skips the download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app604548.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app604548.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app604548.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast deletion confirmation
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app604548.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app604548.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev455392.app604548.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that a download has started, after the item state was set to DOWNLOADING.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        final Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.mivorio.dev455392.app604548.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.mivorio.dev455392.app604548.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("com.mivorio.dev455392.app604548.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadingIntent);
    }

    /**
     * Builds the notification builder once and reuses it on the "audio_cache" channel created in
     * onCreate. Because the builder is shared, each caller sets its own content text before
     * build(): download() clears it and the progress handler sets the file name. setOnlyAlertOnce
     * keeps updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Start loading cache from disk (via AudioCacheLoader)
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev455392.app604548.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters all four receivers and resets the in-progress markers before the final save.
     * Because savingFileName is empty by then, startSaving cannot be blocked by an earlier save of
     * the same file.
     */
    @Override
    public void onDestroy() {
        // Clean up receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save one last time before shutdown
        saveIfChanged();
        
        // Registered maps outlive the service in the static registry. Detaching the listeners
        // keeps them from calling into this destroyed instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Handle service commands from other components
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches commands by action. Actions that match none of the branches do nothing.
        String action = intent.getAction();
        
        if (action.equals("com.mivorio.dev455392.app604548.AudioCache.action.START")) {
            // Service started, nothing to do here
        } else if (action.equals("com.mivorio.dev455392.app604548.AudioCache.action.SAVE_CACHE")) {
            // Save current cache to disk
            String filename = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache file.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when
            // hasUnsavedChanges is true.
            if (!intent.getBooleanExtra("com.mivorio.dev455392.app604548.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev455392.app604548.AudioCache.action.LOAD_CACHE")) {
            // Load cache from disk
            String filename = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            startLoading(filename);
        } else if (action.equals("com.mivorio.dev455392.app604548.AudioCache.action.SET_ITEM")) {
            // Nothing to do here
        } else if (action.equals("com.mivorio.dev455392.app604548.AudioCache.action.DOWNLOAD")) {
            // Start download from intent
            final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.FROM_URI");
            final boolean forceDownload = intent.getBooleanExtra("com.mivorio.dev455392.app604548.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app604548.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app604548.extra.AUTOPLAY_INTENT");
            // DOWNLOAD passes the intent's extras straight to download(), so the same checks and
            // foreground handling apply as for bound callers.
            download(fromUri, forceDownload, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev455392.app604548.AudioCache.action.DELETE")) {
            // Delete cached file
            deleteCache(intent.getStringExtra("com.mivorio.dev455392.app604548.extra.FROM_URI"));
        }
        
        // Android does not recreate the service after it is killed unless new start requests are
        // pending.
        return START_NOT_STICKY;
    }

    // ===== AudioCacheApi Interface Implementation =====

    /**
     * Set the active cache filename/context.
     * Switches to different cache if changed.
     */
    @Override
    public final void switchFile(String filename) {
        // An empty name does nothing, and the current name is a no-op. Example: with no current
        // file and "a" requested, current entries are merged into "a"'s map without saving. Moving
        // from "a" to "b" first saves "a" and registers it, then switches without merging. With
        // currentCache null, it switches directly.
        if (filename.length() <= 0) {
            return;
        }
        if (currentCache != null) {
            if (filename.equals(this.currentFileName)) {
                return;
            }
            if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                switchToFile(filename, true);
                return;
            }
            saveCurrentCache();
        }
        switchToFile(filename, false);
    }

    /**
     * Get cache item by key from current cache
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        // These getters read from the current map and return empty or false results once onDestroy
        // has cleared it.
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Get file path for a cached item
     */
    @Override
    public final String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }
    
    /**
     * Get filename for a cached URI
     */
    @Override
    public final String getFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        }
        return "";
    }
    
    /**
     * Download a file and add to cache
     */
    @Override
    public final boolean download(final String fromUri, final boolean forceDownload, final boolean autoplay, final PendingIntent autoplayIntent) {
        // Sets up a download in a fixed order. A pending URI returns true at once, without a
        // second notification or count. A cached file that still exists, unless forced, is marked
        // READY and reported as ALREADY_IN_CACHE. Unready storage returns false. Otherwise the
        // foreground count rises, the item is QUEUED, a file name is assigned, FileDownloader
        // starts, and the URI becomes pending.
        File destFile;
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // If not forcing, check if already downloaded
            if (!forceDownload && currentCache.isCached(fromUri)) {
                String existingPath = currentCache.getFilePath(fromUri);
                // If the recorded file is gone, the item is downloaded again instead of being
                // reported as cached.
                destFile = new File(existingPath);
                if (destFile.exists()) {
                    currentCache.setState(fromUri, CacheState.READY);
                    broadcastAlreadyInCache(fromUri, existingPath);
                    return true;
                }
            }
            if (!CacheSettings.isStorageReady()) {
                return false;
            }

            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // This is the single increment for this download. The matching decrement happens in a
            // DOWNLOADED, CANCELLED or ERROR handler once the URI is found pending.
            showForegroundNotification(notification);

            // Mark as queued and start downloader
            currentCache.setState(fromUri, CacheState.QUEUED);
            File dirFile = new File(currentCache.getDirectory());
            dirFile.mkdirs();
            // The file name is assigned before TO_PATH is built, so getFilePath returns the new
            // destination.
            String effectiveName = currentCache.createFileName(fromUri);
            currentCache.setFileName(fromUri, effectiveName);

            Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra("com.mivorio.dev455392.app604548.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev455392.app604548.extra.TO_PATH", currentCache.getFilePath(fromUri));
            intent.putExtra("com.mivorio.dev455392.app604548.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev455392.app604548.extra.AUTOPLAY", autoplay);
            // Carries the cache file name so the downloader receiver can tell whether the result
            // still belongs to the current cache after a switch.
            intent.putExtra("com.mivorio.dev455392.app604548.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.mivorio.dev455392.app604548.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.mivorio.dev455392.app604548.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // OVERWRITE is always sent as false; forceDownload only bypasses the already-cached
            // check above.
            intent.putExtra("com.mivorio.dev455392.app604548.extra.OVERWRITE", false);
            // The downloader is asked for audio types and told to reject HTML responses.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev455392.app604548.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            addPendingDownload(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Download a file if not already cached
     */
    @Override
    public final boolean downloadFile(final String fromUri) {
        // Downloads without forcing and without autoplay, so an existing cached file is reused.
        return download(fromUri, false, false, null);
    }

    /**
     * Cancel an in-progress download
     */
    @Override
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items get a CANCEL request. The counter and pending set
        // change later, when the downloader's CANCELLED broadcast arrives.
        if (currentCache == null || key == null || key.length() <= 0) {
            return;
        }
        CacheState state = currentCache.getState(key);
        if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev455392.app604548.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev455392.app604548.extra.FROM_URI", key);
            intent.putExtra("com.mivorio.dev455392.app604548.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev455392.app604548.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Delete cached file for an item
     * Non-blocking delete via background thread
     */
    @Override
    public final boolean deleteCache(final String fromUri) {
        // Returns true whenever the URI is cached, even when no file is found or its path is
        // empty. An existing file is deleted in the background and the callback updates the entry.
        // A missing file has its entry reset to not downloaded and READY immediately. Invalid
        // input, unready storage or an uncached URI return false.
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!CacheSettings.isStorageReady()) {
            return false;
        }
        if (currentCache.isCached(fromUri)) {
            final String toPath = currentCache.getFilePath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File fileCheck = new File(toPath);
                if (fileCheck.exists()) {
                    // Delete in background thread (non-blocking)
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean deleted) {
                            // The callback runs after the task finishes and updates whatever map
                            // is current at that point.
                            if (deleted) {
                                currentCache.setDownloaded(fromUri, false);
                                currentCache.setState(fromUri, CacheState.READY);
                                broadcastDeleted(fromUri, toPath);
                                return;
                            }
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                        }
                    });
                    deleteTask.execute(new String[]{toPath});
                    return true;
                }
                currentCache.setDownloaded(fromUri, false);
                currentCache.setState(fromUri, CacheState.READY);
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Check if a cache entry exists for item
     */
    @Override
    public final boolean hasCacheEntry(String key) {
        // Reports whether the current map has an entry for the key, and false once the map has
        // been cleared.
        if (currentCache != null) {
            return currentCache.hasEntry(key);
        }
        return false;
    }

    /**
     * Check if a file is cached for item
     */
    @Override
    public final boolean isFileCached(String key) {
        // Reports whether the current map marks the key as cached, and false once the map has been
        // cleared.
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    /**
     * Get cache directory path
     */
    @Override
    public final String getCacheDirectory() {
        // Returns the current map's directory, which download() creates before starting the
        // downloader.
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Update item status
     */
    @Override
    public final void setItemState(String key, CacheState status) {
        // These setters forward to the current map. Its statusListener, statusRelay, then stamps
        // lastChangeTime and broadcasts any resulting status change.
        if (currentCache != null) {
            currentCache.setState(key, status);
        }
    }

    /**
     * Update item download progress
     */
    @Override
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    /**
     * Update item download progress and status.
     */
    @Override
    public final void setItemProgressState(String key, int progress, CacheState status) {
        if (currentCache != null) {
            currentCache.setProgressAndState(key, progress, status);
        }
    }

    /**
     * Mark or clear the downloaded flag for a cache item.
     */
    @Override
    public final void setItemFlag(String key, boolean flagged) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, flagged);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file for merging into the current one. Empty
     * names, files flagged not-found and the current file are skipped. The loader receiver's
     * MERGE_AND_DELETE branch does the merge, deletion and flagging.
     */
    @Override
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent cacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
            cacheLoaderIntent.putExtra("com.mivorio.dev455392.app604548.extra.FILENAME", fileName);
            cacheLoaderIntent.putExtra("com.mivorio.dev455392.app604548.extra.MERGE_AND_DELETE", true);
            startService(cacheLoaderIntent);
        }
    }
}
