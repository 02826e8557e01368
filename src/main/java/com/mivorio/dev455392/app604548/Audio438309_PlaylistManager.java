/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Loaded or expanded
 * playlists are published through the static currentPlaylist, which expand and save read, so those
 * actions need an earlier load or setCurrentPlaylist call. Each step's PlaylistStatus is held in a
 * volatile field and also committed to private shared preferences, so the static getStatus and is*
 * helpers can report progress to other components. A cancel intent takes effect in onStartCommand,
 * on the main thread, by flagging the running loader and builder.
 */
package com.mivorio.dev455392.app604548;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles updating playlists asynchronously using an IntentService.
 */
public class Audio438309_PlaylistManager extends IntentService {
    /**
     * Every action, extra and broadcast name is built from these prefixes; the extra prefix has no
     * Audio438309 segment, so senders and receivers should use the constants rather than
     * rebuilding the strings.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev455392.app604548.Audio438309.PlaylistManager.";

    private static final String EXTRA_PREFIX =
            "com.mivorio.dev455392.app604548.PlaylistManager.";

    private static final String BROADCAST_PREFIX =
            "com.mivorio.dev455392.app604548.Audio438309.PlaylistManager.broadcast.";

    /**
     * Preferences file that storeStatus writes and getStatus reads; the status is stored under
     * STATUS_PREF_KEY as an enum constant name.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev455392.app604548.Audio438309.PlaylistManager";

    private static final String STATUS_PREF_KEY = "STATUS";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Static so the playlist outlives one service instance, since an IntentService stops itself
     * once its queue is empty; it is shared by the load, expand and save branches and by
     * getCurrentPlaylist/setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the worker thread writes them inside onHandleIntent while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit intent aimed at this service; a max age of 0 turns off the staleness
     * check in loadPlaylist, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio438309_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    public Audio438309_PlaylistManager() {
        super("Audio438309_PlaylistManager");
    }

    /**
     * Returns null whenever the playlist is stale, missing, unreadable, cancelled or failed, and
     * leaves the reason in status; on success it also notifies AudioService before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // The clock is read before load so the age is measured from when the request began,
            // not from after the file I/O.
            long systemTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (!(loader.isCancelled() || loader.isFailed())) {
                // a playlist older than the maximum age is treated as stale
                long age = systemTime - loader.timestamp;
                // Example: with the default max age of 86,400,000 ms and a stored timestamp
                // 90,000,000 ms old, age exceeds the limit and STALE is returned; a negative age,
                // meaning a timestamp in the future, is also treated as stale.
                if (maxAgeMilliSecs > 0
                        && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                newPlaylist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(newPlaylist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    /**
     * Reads the last committed status from preferences and returns UNKNOWN when nothing has been
     * stored yet; stored values always come from status.name(), so valueOf maps them back to the
     * same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF_KEY)) {
                String statusStr = prefs.getString(STATUS_PREF_KEY,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, skips the save and reports ERROR_SAVING
     * through an error broadcast; a successful save returns early so only one of the two
     * broadcasts is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and the persisted copy together, so the broadcasts and the
     * static readers see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_PREF_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so the status is already on disk before any broadcast that
     * follows it.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =  getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status goes in every error broadcast, so receivers can tell a cancel from a
     * failure; filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read only the persisted status, so they work from any component without
     * holding a service instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        boolean expanding = false;
        PlaylistStatus status = getStatus(wrapper);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = getStatus(wrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = getStatus(wrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress load is marked CANCEL when the service is destroyed, but not while status
        // is SAVING, so a save already under way is left to finish; a started or running builder
        // is cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isLoading()
                    || loader.isSaving())) {
            loader.operation = Playlist.PlaylistLoader.StoreOperation.CANCEL;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null when the system restarts the service, and in that case nothing is
        // done.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An intent without the max-age extra defaults to one day, while createLoadIntent
            // passes 0 to disable the check.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename,
                    maxAgeMilliSecs);
            // Cancellation is checked after loading, because onStartCommand can set these flags
            // while loadPlaylist is still blocked in I/O.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                Playlist expandedPlaylist = null;
                String oldId = playlist.id;
                // Resource ids default to 0 when an extra is missing; the four arrays are passed
                // together to addTracks.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename also passes this test, so the flag is read; savePlaylist then
                // rejects the null name with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The expanded playlist keeps the old id and name, and its position,
                        // shuffle, repeat and source are copied from the original.
                        expander = new Playlist.PlaylistBuilder(this, playlist.id,
                                playlist.name);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            // The builder is kept in the expander field so onStartCommand and
                            // onDestroy can cancel it while addTracks or build is running.
                            Playlist.PlaylistBuilder builder = expander;
                            builder.currentIndex = playlist.currentIndex;
                            builder.shuffleMode = playlist.shuffleMode;
                            builder.repeatMode = playlist.repeatMode;
                            builder.source = playlist.source;
                            expandedPlaylist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel that arrives during the build is reported against oldId, the id
                // captured before expansion began.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist, so a later save or
                        // expand works on the expanded version.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs inline on the same worker thread, so status moves from EXPANDED
                    // through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; with no playlist loaded, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so the flags
            // reach the running worker at once instead of waiting behind the current job.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.operation = Playlist.PlaylistLoader.StoreOperation.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued, but onHandleIntent does nothing
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
