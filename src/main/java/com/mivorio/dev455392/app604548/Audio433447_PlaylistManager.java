/*
 * Runs playlist loading, expansion and saving as a background service driven by action intents,
 * and reports each outcome as a local broadcast. Each LOAD, EXPAND or SAVE intent is handled in
 * onHandleIntent, which delegates to loadPlaylist or savePlaylist or builds an expanded playlist
 * from four string-array resources. The current playlist lives in a static field shared by all
 * three actions, so EXPAND and SAVE work on whatever the last successful LOAD or EXPAND left
 * there. Every status change is written to SharedPreferences so that the static query helpers can
 * read progress without a service instance. A CANCEL intent is acted on at once in onStartCommand
 * by setting flags that the worker checks.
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
 * IntentService hands every intent to one worker thread in arrival order, so LOAD, EXPAND and SAVE
 * never overlap within an instance; only CANCEL gets an earlier effect, through onStartCommand on
 * the main thread.
 */
public class Audio433447_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives this service instance and can be read through
	 * getCurrentPlaylist; it is replaced only after a successful load or expansion.
	 */
	private static Playlist m_playlist;
	/**
	 * Volatile because onStartCommand and onDestroy read and change the loader and expander on the
	 * main thread while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader m_loader;
	private volatile Playlist.PlaylistBuilder m_expander;
	private volatile boolean m_cancelled;
	private LocalBroadcastManager m_broadcastManager;
	/**
	 * In-memory copy of the last status; broadcastError reads it, while the persisted copy serves
	 * getStatus.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;

	public Audio433447_PlaylistManager() {
		super("Audio433447_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age; an intent without
	 * this extra instead gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.action.LOAD", null, context, Audio433447_PlaylistManager.class);
		result.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return result;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		m_loader = new Playlist.PlaylistLoader();
		if (m_loader != null) {
			try {
				// The time is taken before loading, so a slow load does not itself add to the
				// measured age.
				long now = System.currentTimeMillis();
				m_loader.load(this, filename);
				if (!m_loader.isCancelled() && !m_loader.isFailed()) {
					long age = now - m_loader.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp 100,000,000 ms before now,
					// age exceeds maxAge, so the status becomes STALE and null is returned. A
					// timestamp later than now gives a negative age, which is also treated as
					// stale unless maxAge is 0 or less.
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						result = m_loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the method returns; the static field is set
						// only afterwards, by onHandleIntent.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// If the loader reports cancelled or failed without throwing, no status is set here and
		// LOADING remains, so the caller's broadcast carries LOADING.
		return result;
	}

	/**
	 * Reads the persisted status, so components without a service instance can query progress. A
	 * missing key yields UNKNOWN, and valueOf throws IllegalArgumentException if the stored name
	 * matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio433447_PlaylistManager.m_playlist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or a null playlist, skips saving and goes straight to
		// ERROR_SAVING with an error broadcast.
		boolean okay = playlist != null && filename != null && !"".equals(filename);

		if (okay) {
			setStatus(PlaylistStatus.SAVING);

			m_loader = new Playlist.PlaylistLoader(playlist);
			if (m_loader != null) {
				try {
					m_loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// SAVED is stored before the broadcast, so receivers that call getStatus on
					// receipt already see it.
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					okay = false;
				}
			}
		}

		if (!okay) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Each change is written through to preferences so isExpanding and the other helpers reflect
	 * the worker's current phase.
	 */
	private void setStatus(PlaylistStatus status) {
		m_status = status;
		storeStatus("STATUS", m_status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", filename);
		m_broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is persisted before the worker moves
				// to its next step.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// m_status is the status the caller has just set, such as ERROR_SAVING or
		// CANCELLED_LOADING, which tells receivers which phase failed.
		intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.STATUS", m_status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		m_broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return m_playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		m_broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running when the service is destroyed, because status SAVING
		// skips this; loads and other loader work are flagged to cancel.
		if (m_status != PlaylistStatus.SAVING && m_loader != null && (m_loader.isLoading() || m_loader.isSaving()))
			m_loader.operation = Playlist.PlaylistLoader.StoreOperation.CANCEL;
		if (m_expander != null && (m_expander.isStarted() || m_expander.isRunning()))
			m_expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			final String action = intent.getAction();
			if ("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME");
				// Intents built elsewhere without this extra get a one-day limit, in milliseconds.
				long maxAge = intent.getLongExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Combines the flag set by onStartCommand with the loader's and expander's own
					// cancel state. The expander may remain from an earlier EXPAND in the same
					// instance.
					if (m_cancelled || (m_loader != null && m_loader.isCancelled()) || (m_expander != null && m_expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory("android.intent.category.DEFAULT");
							// The static playlist is replaced before sending, so receivers calling
							// getCurrentPlaylist see the new one.
							Audio433447_PlaylistManager.m_playlist = playlist;
							i.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							m_broadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory("android.intent.category.DEFAULT");
						// STATUS carries the reason set by loadPlaylist: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if nothing else was set.
						i.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.STATUS", m_status.name());
						i.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", filename);
						m_broadcastManager.sendBroadcast(i);
					}
				}
			} else if ("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = Audio433447_PlaylistManager.m_playlist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// The four arrays are looked up by these IDs with getStringArray, so the
					// caller must supply every one.
					final int resIdFiles = intent.getIntExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILES_RES_ID", 0);
					final int resIdTitles = intent.getIntExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int resIdDescriptions = intent.getIntExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int resIdTypes = intent.getIntExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME");
					// Saving needs SAVE_AFTER_EXPANDING true and a non-empty filename; a null
					// filename passes this test and is then rejected in savePlaylist with
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist newPlaylist = null;

					// A cancel that arrived before expansion began returns without building
					// anything.
					if (m_cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							m_expander = new Playlist.PlaylistBuilder(this, playlist.id, playlist.name);
							if (m_expander != null) {
								String[] files = resources.getStringArray(resIdFiles);
								String[] titles = resources.getStringArray(resIdTitles);
								String[] descriptions = resources.getStringArray(resIdDescriptions);
								String[] trackTypes = resources.getStringArray(resIdTypes);
								// Copies position, shuffle, repeat and source so the expanded playlist
								// keeps the source playlist's settings.
								m_expander.currentIndex = playlist.currentIndex;
								m_expander.shuffleMode = playlist.shuffleMode;
								m_expander.repeatMode = playlist.repeatMode;
								m_expander.source = playlist.source;
								newPlaylist = m_expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander can be cancelled from onStartCommand while build runs, which
					// takes precedence over any result.
					if (m_expander != null && m_expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (newPlaylist != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory("android.intent.category.DEFAULT");
							// Set before sending so receivers reading getCurrentPlaylist get the
							// expanded playlist.
							Audio433447_PlaylistManager.m_playlist = newPlaylist;
							i.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							m_broadcastManager.sendBroadcast(i);
						}
						// Saving follows the broadcast, so the status goes from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again; a null static playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME");
				savePlaylist(Audio433447_PlaylistManager.m_playlist, filename);
			} else if ("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread ahead of any queued intents, so current and later
				// work in this instance sees the flag.
				m_cancelled = true;
				if (m_loader != null)
					m_loader.operation = Playlist.PlaylistLoader.StoreOperation.CANCEL;
				if (m_expander != null)
					m_expander.cancel();
				// stopSelf ends the service, and onDestroy then cancels any loader or expander
				// work still active.
				stopSelf();
			}
		}
		// Passing CANCEL on to the superclass still queues it for onHandleIntent, where it has no
		// effect.
		return super.onStartCommand(intent, flags, startId);
	}
}
