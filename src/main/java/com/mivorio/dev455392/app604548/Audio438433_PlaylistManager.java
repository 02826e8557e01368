/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with the intent's action string choosing which. Each step records a PlaylistStatus in the status
 * field and in a private SharedPreferences file under the key STATUS, so the static helpers can
 * report progress to any Context. Results go out as local broadcasts (loaded, not loaded,
 * expanded, saved or error) carrying the filename, the playlist id or the status name. A
 * successful load or expand replaces the static currentPlaylist, which later EXPAND and SAVE
 * requests use as their input. CANCEL is acted on in onStartCommand on the main thread by flagging
 * the volatile fields that the worker checks.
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

public class Audio438433_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance. Load and expand set it, expand and save
     * read it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread. It holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * The builder of the latest expand, kept so that a cancel from the main thread can reach it
     * while addTracks runs.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once onStartCommand sets this, nothing here clears it, so every later LOAD or EXPAND handled
     * by the same instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the latest status. broadcastError and the not-loaded broadcast read it, so
     * setStatus has to run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio438433_PlaylistManager() {
        super("Audio438433_PlaylistManager");
    }

    /**
     * Sends a maximum age of 0, which loadPlaylist treats as no age limit. Without this extra,
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.action.LOAD", null, context, Audio438433_PlaylistManager.class);
        i.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null whenever the file is missing, unreadable, too old, or the loader reports that
     * it was cancelled or failed. Only a FRESH read hands the playlist to
     * AudioService.onPlaylistLoaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        store =  new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (store != null) {
            try {
                // The time is taken before loading, so how long the load takes does not count
                // toward the measured age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // Only a load that was neither cancelled nor failed is read back
                if (!store.isCancelled() && !store.isFailed()) {
                    long age = now - store.timestamp;
                    // A maximum age of zero or less skips the check. For example, with a maximum
                    // of 86,400,000 (one day) and a timestamp 90,000,000 ms old, the age exceeds
                    // the limit and the result is STALE. A timestamp in the future gives a
                    // negative age and is STALE too.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // could be null if the playlist was not loaded
        return playlist;
    }

    /**
     * Reads the persisted status rather than a live instance, so it works from any ContextWrapper
     * in the app. A missing key gives UNKNOWN, and PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            returnStatus = PlaylistStatus.valueOf(statusName);
        }
        return returnStatus;
    }

    /**
     * The same string as the preferences file name, followed by a dot.
     */
    public static String getKeyPrefix() {
        return "com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.";
    }
    /**
     * Replaces the playlist that later EXPAND and SAVE requests work from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. An IOException falls through to the same path. The early return after success is
     * what keeps the error path from also running.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in store so that onDestroy sees a save in progress. With status at SAVING,
            // onDestroy leaves it running.
            store = new Playlist.PlaylistLoader(playlist);
            try {
                store.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Sets the field first, then persists it, so the next broadcast and any getStatus caller
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        // commit writes synchronously, so the new status is already readable by getStatus when
        // setStatus returns.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers set the failing status just before calling this.
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean returnStatus = false;
        // Each of these predicates reads the persisted status once through getStatus.
        if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) returnStatus = true;
        return returnStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean returnStatus = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) returnStatus = true;
        return returnStatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean returnStatus = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) returnStatus = true;
        return returnStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcast helpers can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish. A loader that is still loading or saving in any
        // other state is told to cancel.
        if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
            store.operation = Playlist.PlaylistLoader.StoreOperation.CANCEL;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the filename check, so an empty filename moves LOADING
                // straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent. Intents from createLoadIntent
                // always carry 0.
                final long freshness = intent.getLongExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, freshness);
                    // Cancellation is checked after loadPlaylist returns and wins over its result.
                    // A loaded playlist is then dropped and currentPlaylist stays as it was.
                    if (cancelled || (store != null && store.isCancelled())|| (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast goes out, so receivers calling
                                // getCurrentPlaylist already see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING if the loader failed.
                            broadcastIntent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Reached when the FILENAME extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                // The expansion works from a snapshot of currentPlaylist taken at the start, so a
                // later replacement does not change its input.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                    // Missing extras default to 0, and 0 is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException. All four array ids
                    // must be supplied.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME");
                    boolean savePlaylist = false;
                    // A save is considered only for a non-empty filename. A null filename still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        savePlaylist = intent.getBooleanExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel that arrives before the builder exists ends the request here, and
                    // no playlist is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder gets the original playlist's id and name.
                            expander = new Playlist.PlaylistBuilder(this, originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder playlistExpander = expander;
                                // The expander keeps the original playlist's position, shuffle, repeat and source
                                // before addTracks receives the resource arrays.
                                playlistExpander.currentIndex = originalPlaylist.currentIndex;
                                playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
                                playlistExpander.repeatMode = originalPlaylist.repeatMode;
                                playlistExpander.source = originalPlaylist.source;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder's own cancel flag is checked after build(), so a cancel during
                    // addTracks gives CANCELLED_EXPANDING and leaves currentPlaylist unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is passed the original playlist, and it is called
                            // before currentPlaylist is replaced by the expanded one.
                            AudioService.onPlaylistExpanded(originalPlaylist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the expanded broadcast, and its SAVING and SAVED
                            // (or ERROR_SAVING) statuses overwrite EXPANDED.
                            if (savePlaylist) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist, playlistId is still null, so this error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. A null playlist or filename ends in
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the job already running instead of waiting behind it in the queue.
        if (intent != null && "com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.operation = Playlist.PlaylistLoader.StoreOperation.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or builder still
            // active. The CANCEL intent is still passed to the superclass, and onHandleIntent
            // takes no action on it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
