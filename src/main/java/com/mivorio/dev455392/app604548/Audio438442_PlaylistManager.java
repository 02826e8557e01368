/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can query progress through the static read helpers.
 * onHandleIntent dispatches LOAD, EXPAND and SAVE intents one at a time. CANCEL is intercepted in
 * onStartCommand on the main thread, where it flags the loader and builder; the worker checks
 * those flags after its long steps. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so they need a playlist already loaded or set
 * through setCurrentPlaylist.
 */
package com.mivorio.dev455392.app604548;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onHandleIntent runs queued intents one at a time on a single worker thread, while onStartCommand
 * and onDestroy run on the main thread; the volatile fields below are shared between those
 * threads.
 */
public class Audio438442_PlaylistManager extends IntentService {

    /**
     * Package-visible so readStatus, called from any ContextWrapper, opens the same preferences
     * file the worker commits its status to.
     */
    final static String PREFERENCE_NAME
            = "com.mivorio.dev455392.app604548.Audio438442.PlaylistManager";
    private final static String PREFIX
            = "com.mivorio.dev455392.app604548.Audio438442.PlaylistManager.";
    private final static String EXTRA_PREFIX
            = "com.mivorio.dev455392.app604548.PlaylistManager.";

    // One day
    private final static long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    // Actions
    public final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public final static String ACTION_LOAD = PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = PREFIX + "action.SAVE";

    // Extras
    public final static String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_FILENAME
            = EXTRA_PREFIX + "extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // Options
    public final static String OPTION_STATUS = "STATUS";

    // Broadcasts
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Held in fields rather than locals so that the main thread, in onStartCommand or onDestroy,
     * can cancel whatever the worker is running.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelRequested;

    private LocalBroadcastManager broadcastManager;

    //--------------------------------------------------------------------------

    static Intent newLoadIntent(Context context, String fileName) {
        // Explicit intent aimed at this service; it only runs once a caller passes it to
        // startService.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio438442_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of zero loads the playlist however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    // Load the saved playlist.  Returns null if it could not be loaded.
    private Playlist loadPlaylist(String fileName, long maxPlaylistAgeMilliseconds) {

        // Stays null on every failure path, so callers can tell the outcomes apart only through
        // the status set here.
        Playlist playlist = null;

        // Assigned to the field before load() starts so a cancel arriving meanwhile can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Retrieve the last modified time for the playlist from the file
                long nowMilliseconds = System.currentTimeMillis();
                // The age check sits between load() and read(), so read(), FRESH and the
                // AudioService notice only follow for a playlist within the age limit.
                loader.load(this, fileName);

                // A cancel from the main thread can land during load(); returning null here
                // leaves the status at LOADING for onHandleIntent() to report.
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }

                // With now 1,000,000,000 and timestamp 913,600,000 the age is 86,400,000, which
                // equals the one-day default and so passes; one millisecond older, or a timestamp
                // later than now (negative age), is STALE. A maximum of zero or less skips the
                // check.
                long playlistAgeMilliseconds = nowMilliseconds - loader.timestamp;
                if ((maxPlaylistAgeMilliseconds > 0)
                        && ((playlistAgeMilliseconds < 0) || (playlistAgeMilliseconds > maxPlaylistAgeMilliseconds))) {

                    // Playlist is too old.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // AudioService is told before onHandleIntent broadcasts, and even if a cancel is
                // then detected there.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // True while a playlist is being expanded.
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    // True while a playlist is being loaded or expanded.
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    // True while a playlist is being saved or expanded.
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the committed status, so any component holding a ContextWrapper sees the worker's
     * latest step; a missing key gives UNKNOWN, and valueOf throws IllegalArgumentException on a
     * stored name that is not a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(OPTION_STATUS)) {
                String statusText = preferences.getString(OPTION_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusText);
            }
        }
        return status;
    }

    //--------------------------------------------------------------------------

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with other classes through the
     * getter and setter below.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The field feeds the EXTRA_STATUS of broadcasts, the preference feeds readStatus; both must
     * change together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(OPTION_STATUS, status);
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(name, status.name());
                // commit() writes synchronously, so a reader calling readStatus right after this
                // returns already sees the new status.
                editor.commit();
            }
        }
    }

    public Audio438442_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super("Audio438442_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager stay inside the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is running is not flagged CANCEL here; a load or save under another status
        // is.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
                loader.operation = Playlist.PlaylistLoader.StoreOperation.CANCEL;
            }
        }
        if ((builder != null) && (builder.isStarted() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which is why cancelling can take
        // effect while the worker is busy; the CANCEL intent still goes to super and reaches
        // onHandleIntent, which does nothing with it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelRequested = true;
                if (loader != null) {
                    loader.operation = Playlist.PlaylistLoader.StoreOperation.CANCEL;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    //--------------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load, including the
                // filename check.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the one-day default applies; newLoadIntent passes zero to load
                // regardless of age.
                long maxPlaylistAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                // A null filename yields an error broadcast with no EXTRA_FILENAME, since
                // sendError omits null values.
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxPlaylistAgeMilliseconds);

                // Checked before the result, so even a playlist that did load is reported as
                // CANCELLED_LOADING and not stored in currentPlaylist.
                if (cancelRequested ||
                        (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(fileName, null);

                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist
                        // already get the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                } else {
                    // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the loader reported failure without throwing.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Expanding builds on the current playlist, so it fails at once with
                // ERROR_EXPANDING when nothing is loaded.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String oldPlaylistId = oldPlaylist.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off whatever the flag says.
                boolean savePlaylistAfterExpanding = ((!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, oldPlaylist.id);
                    return;

                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Seeded with the old id and name, so the expanded playlist keeps the same
                        // id that error broadcasts carry.
                        builder = new Playlist.PlaylistBuilder(this, oldPlaylist.id, oldPlaylist.name);
                        if (builder != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy other playlist elements before building a new one
                            Playlist.PlaylistBuilder playlistBuilder = builder;
                            // Playback position, shuffle, repeat and source carry over so playback
                            // can continue on the expanded list.
                            playlistBuilder.currentIndex = oldPlaylist.currentIndex;
                            playlistBuilder.shuffleMode = oldPlaylist.shuffleMode;
                            playlistBuilder.repeatMode = oldPlaylist.repeatMode;
                            playlistBuilder.source = oldPlaylist.source;
                            playlist = playlistBuilder.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during addTracks or build is checked before the result, so a built
                // playlist is discarded here.
                if ((builder != null) && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, oldPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the old playlist, and is called before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving runs on the same worker thread, so the status moves on from EXPANDED
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (savePlaylistAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, oldPlaylistId);
                }
                return;

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist rejects a null playlist or a
                // null or empty filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException from save() all fall
        // through to ERROR_SAVING and an error broadcast; only success returns early.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so onStartCommand and onDestroy act on this save rather than an
            // earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * EXTRA_STATUS comes from the field, so each caller sets the failure status first and the
     * broadcast carries it; null arguments are left out of the intent.
     */
    private void sendError(String filename, String playlistId) {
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

    private void sendPlaylistSaved(String filename) {
        // Sent only after save() returns without throwing and SAVED has been committed.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }


}
