/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeps the latest
 * result in a static field and reports each outcome through local broadcasts. The status field is
 * changed only through setStatus, which also writes the status name to private SharedPreferences
 * so that the static readStatus and isXxx helpers can see it from any context. loadedPlaylist, set
 * by a LOAD or by setLoadedPlaylist, is the playlist that EXPAND and SAVE work on. EXPAND adds
 * tracks from four string-array resources and can save the result. CANCEL is handled in
 * onStartCommand as soon as it arrives, which flags cancellation and stops the active loader or
 * builder.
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

public class Audio433457_PlaylistManager extends IntentService {
	// available actions to perform on playlists.
	private static final String ACTION_LOAD = "com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.action.SAVE";

	// broadcasts from us
	private static final String BCAST_LOADED = "com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BCAST_NOT_LOADED = "com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_SAVED = "com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BCAST_EXPANDED = "com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_ERROR = "com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.broadcast.ERROR";
	
	// extras for Intents
	private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app604548.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Maximum age of the stored playlist in milliseconds; zero or less turns off the age check in
	 * loadPlaylist, and a LOAD intent without this extra gets one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app604548.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app604548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app604548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app604548.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app604548.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app604548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev455392.app604548.PlaylistManager.extra.STATUS";

	// SharedPreferences file and key holding the last known status
	private static final String PREFS_NAME = "com.mivorio.dev455392.app604548.Audio433457.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Hold the current operation so that a CANCEL or onDestroy on the main thread can stop it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only by CANCEL and never reset, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance and is shared through getLoadedPlaylist and
	 * setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Creates an intent that loads a playlist from the specified file.
	 * 
	 * @param ctx current context
	 * @param fileName the name of the file to be loaded
	 */
	static Intent createLoadIntent(Context ctx, final String fileName) {
		final Intent i = new Intent(ACTION_LOAD, null,
				ctx, Audio433457_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes the load accept the file however old it is.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}

	// Default constructor
	public Audio433457_PlaylistManager() {		
		super(Audio433457_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns null when the load is cancelled or fails, or when the file is stale, missing or
	 * unreadable. STALE, FRESH, NOT_FOUND or ERROR_LOADING is set to match; a cancelled or failed
	 * load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if(loader != null)
			try {
				// Taken before the load, so age is measured from when the request started.
				final long now = System.currentTimeMillis(); 
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.isFailed()) {
					playlist = null;
				}
				else {
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// age exceeds maxAge and the file is STALE; a timestamp in the future gives a
					// negative age and is also STALE.
					final long age = now - loader.timestamp;
					if (maxAge > 0L && (age < 0L
							|| age > maxAge)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = 
							loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist is passed on to AudioService.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} 
			catch (final FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (final IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus wrapperStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences statPrefs = ctxWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if(statPrefs != null && statPrefs.contains(STATUS_KEY)) 
			wrapperStatus = PlaylistStatus.valueOf(statPrefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		
		return wrapperStatus;
	}

	/**
	 * Matches the start of the action and broadcast names, but not the extra keys or the prefs
	 * file name.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null or empty file name gives ERROR_SAVING and an error broadcast. Otherwise the status
	 * goes SAVING, then SAVED with a BCAST_SAVED broadcast, or ERROR_SAVING if an IOException
	 * occurs. The loader is replaced so that a cancel reaches the save.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(
					playlist);
			if(loader != null) {
				try {
					loader.save(this, fileName);
					
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (final IOException ioe) {
					ioe.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}		
	}

	/**
	 * The field is set first so that a broadcastError right after reads the new status.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		saveStatus(STATUS_KEY, aStatus);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadIntent = new Intent();
		broadIntent.setAction(BCAST_SAVED);
		broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadIntent);
	}

	/**
	 * commit() writes synchronously, so readStatus sees the value as soon as this returns.
	 */
	private void saveStatus(String itemName, PlaylistStatus itemData) {
		final SharedPreferences statPrefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (statPrefs != null) {
			final SharedPreferences.Editor statPrefEdits = statPrefs.edit();
			if (statPrefEdits != null) {
				statPrefEdits.putString(itemName, itemData.name());
				statPrefEdits.commit();
			}
		}		
	}

	/**
	 * The filename and playlist id are added only when they are non-null, so receivers must allow
	 * for either being missing.
	 */
	private void broadcastError(final String fileName, 
			final String playlistId) {
		Intent broadIntent = new Intent();
		broadIntent.setAction(BCAST_ERROR);
		broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadIntent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null)
			broadIntent.putExtra(EXTRA_FILENAME, fileName);
		if(playlistId != null)
			broadIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadIntent);
	}

	static Playlist getLoadedPlaylist() {
		return Audio433457_PlaylistManager.loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		final PlaylistStatus wrapperStatus = readStatus(ctxWrapper);
		return (wrapperStatus == PlaylistStatus.LOADING ||
				wrapperStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		final PlaylistStatus wrapperStatus = readStatus(ctxWrapper);
		return (wrapperStatus == PlaylistStatus.SAVING ||
				wrapperStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before the first onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a loader that is loading or saving is
		// told to cancel, and a started or running expander is cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && 
					(loader.isLoading() || loader.isSaving())) {
					loader.operation = Playlist.PlaylistLoader.StoreOperation.CANCEL;
			}
		}
		if(expander != null && 
				(expander.isStarted() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Runs on the worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// An empty or absent file name is rejected before any file access.
				if(fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					final Playlist localPlaylist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked first, so a cancelled load is reported as
					// CANCELLED_LOADING even when a playlist came back.
					if(cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if(localPlaylist == null) {
						// The status extra carries whatever loadPlaylist left, for example STALE
						// or NOT_FOUND.
						Intent broadIntent = new Intent();
						broadIntent.setAction(BCAST_NOT_LOADED);
						broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadIntent.putExtra(EXTRA_STATUS, status.name());
						broadIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadIntent);
					}
					else {						
							Intent broadIntent = new Intent();
							broadIntent.setAction(BCAST_LOADED);
							broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// loadedPlaylist is replaced only on a successful load.
							loadedPlaylist = localPlaylist;
							broadIntent.putExtra(EXTRA_FILENAME, fileName);
							broadIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
							broadcastManager.sendBroadcast(broadIntent);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist localPlaylist = loadedPlaylist;
				if(localPlaylist != null) {
					// Missing extras give resource id 0.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0),
							titlesResId = intent.getIntExtra(
									EXTRA_TITLES_RES_ID, 0),
							descsResId = intent.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID, 0),
							trackTypesResId = intent.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpand = 
						(!"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion returns without building anything.
					if(cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylist.id);
						return;
					}
					else if(localPlaylist == null)
						expandedPlaylist = null;
					else {
						final Resources res = getResources();
						if(res == null)
							expandedPlaylist = null;
						else {
							// The builder takes the id and name of the loaded playlist and is
							// stored in expander so it can be cancelled.
							expander = new Playlist.PlaylistBuilder(this, localPlaylist.id, localPlaylist.name);
							if(expander == null)
								expandedPlaylist = null;
							else {
								final String [] expFiles = res.getStringArray(filesResId),
								expTitles = res.getStringArray(titlesResId),
								expDescs = res.getStringArray(descsResId),
								expTrackTypes = res.getStringArray(trackTypesResId);
								
								// Copies the playback state so the expanded playlist keeps the
								// position, shuffle, repeat and source settings.
								expander.currentIndex = localPlaylist.currentIndex;
								expander.shuffleMode = localPlaylist.shuffleMode;
								expander.repeatMode = localPlaylist.repeatMode;
								expander.source = localPlaylist.source;
									
								// The four arrays are passed in the same order and are matched by
								// index.
								expandedPlaylist = 
									expander.addTracks(expFiles, expTitles, expDescs, expTrackTypes).build();
							}
						}
					}
					
					// A cancel during the build takes precedence over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylist.id);
					}
					else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion.
						AudioService.onPlaylistExpanded(localPlaylist);
						if(expandedPlaylist != null) {
							Intent broadIntent = new Intent();
							broadIntent.setAction(BCAST_EXPANDED);
							broadIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the loaded one before its id is
							// broadcast.
							loadedPlaylist = expandedPlaylist;
							broadIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadIntent);
						}
						// Saving moves the status from EXPANDED on to SAVING and then SAVED or
						// ERROR_SAVING.
						if(saveAfterExpand)
							savePlaylist(expandedPlaylist, fileName);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, localPlaylist.id);
					}
				}
				else {
					// No playlist has been loaded, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds; null leads to ERROR_SAVING in savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action)) {
				// NOP
			}
		}
	}

	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread when each intent arrives, so a CANCEL takes effect at once
		// instead of waiting behind queued work. The CANCEL intent is still passed to super, and
		// onHandleIntent ignores it.
		if(intent != null && 
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if(loader != null) 
				loader.operation = Playlist.PlaylistLoader.StoreOperation.CANCEL;
			if(expander != null)
				expander.cancel();
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
