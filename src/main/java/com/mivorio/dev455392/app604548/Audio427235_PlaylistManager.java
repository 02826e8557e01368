/*
 * Runs playlist work off the main thread: load, expand and save requests arrive as intents and are
 * handled one at a time on IntentService's worker thread. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, which the static query helpers read from other
 * components. Each outcome is reported through LocalBroadcastManager, with the filename, playlist
 * id or status as extras. A successful load or expansion replaces the static current playlist,
 * which expand and save then take as their input. Cancel requests are handled in onStartCommand,
 * which flags the running loader or builder and stops the service.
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

public class Audio427235_PlaylistManager extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev455392.app604548.Audio427235.PlaylistManager.";
	private static final String PREFS = "com.mivorio.dev455392.app604548.Audio427235.PlaylistManager";
	/**
	 * Key under which the status constant's name is stored in the preferences file.
	 */
	private static final String PLAYLIST_STATUS_PREFERENCE = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev455392.app604548.Audio427235.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev455392.app604548.Audio427235.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev455392.app604548.Audio427235.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev455392.app604548.Audio427235.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app604548.Audio427235.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app604548.Audio427235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app604548.Audio427235.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app604548.Audio427235.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev455392.app604548.Audio427235.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app604548.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_OPERATION_STATUS = "com.mivorio.dev455392.app604548.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app604548.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app604548.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app604548.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app604548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app604548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app604548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 hours; used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it is shared by every instance of the service and by the static accessors. It is
	 * set by a successful load or expansion and is the input of expand and save.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand and checked by the load and expand paths.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;


	public Audio427235_PlaylistManager()
	{
		super("Audio427235_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file at any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio427235_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the file loads, is not cancelled or failed, and is young
	 * enough. A failed or cancelled load leaves the result null and the status as the caller left
	 * it (LOADING); onHandleIntent checks for cancellation itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null)
		{
			try
			{
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled())
				{
					if (!loader.isFailed())
					{
						// What is the age of the file?
						final long fileAge = now - loader.timestamp;

						// Only use the file if it is not older than the maximum specified
						if (maxAgeMs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMs))
						{
							// Example: with a max age of 86400000 ms, a file written 2 hours ago
							// has an age of 7200000 and is read. A timestamp in the future gives a
							// negative age and counts as stale unless the max age is 0 or less.
							playlist = loader.read(this);
							setStatus(PlaylistStatus.FRESH);

							// Hand the playlist to the audio service
							AudioService.onPlaylistLoaded(playlist);
						}
						else
						{
							setStatus(PlaylistStatus.STALE);
						}
					}
				}

			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status written by setStatus, so any component with a context can query it without
	 * binding, and returns UNKNOWN when nothing was stored. Values are stored as constant names,
	 * so renaming a PlaylistStatus constant makes an older stored value throw
	 * IllegalArgumentException in valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PLAYLIST_STATUS_PREFERENCE))
		{
			result = Enum.valueOf(PlaylistStatus.class, preferences.getString(PLAYLIST_STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix()
	{
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast.
	 * Otherwise SAVING is recorded before writing, which also keeps onDestroy from flagging the
	 * loader during the save.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the field and the stored copy in step; commit writes synchronously, so the static
	 * query methods see the new value once this returns. broadcastError reads the field, so the
	 * status must be set before it is called.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		writeStatus(PLAYLIST_STATUS_PREFERENCE, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatus(String which, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(which, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which operation ended and how; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_OPERATION_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// These helpers reflect the last stored status, which may have been written by an earlier
		// instance of the service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		// The broadcast manager must exist before any intent is handled, because every outcome is
		// sent through it.
		super.onCreate();

		// Get a broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop loading, unless we are saving
		if (status != PlaylistStatus.SAVING)
		{
			// A save in progress is left alone; a loader that is still loading or saving is
			// flagged to cancel.
			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
				{
					loader.operation = Playlist.PlaylistLoader.StoreOperation.CANCEL;
				}
			}
		}

		// Stop expanding
		if (expander != null)
		{
			if (expander.isStarted() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one intent at a time, so load, expand and save never overlap
		// within one instance.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// The status goes to LOADING before the filename is checked, so queries see a load
				// in progress at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without the extra use the 24-hour default; createLoadIntent always sends
				// 0.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{

					// Try loading the file
					Playlist playlist = loadPlaylist(filename, maxAgeMs);

					// Was the operation cancelled?
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// A cancellation takes priority even if a playlist was loaded: that
						// playlist is neither stored in currentPlaylist nor broadcast here.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// Did we succeed in loading the playlist?
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Broadcast result
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist get this playlist.
								currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// Playlist did not load; broadcast outcome
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left, for example STALE for a
							// file older than the max age or NOT_FOUND for a missing file.
							broadcastIntent.putExtra(EXTRA_OPERATION_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expansion works on the static current playlist, so currentPlaylist must first be
				// set by a load or by setCurrentPlaylist.
				Playlist originalPlaylist = currentPlaylist;

				// Did we get a playlist?
				if (originalPlaylist != null)
				{
					final String playlistId = originalPlaylist.id;

					// Get the resource IDs for where the titles, descriptions, and track types are
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Was the intent cancelled?
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else
					{
						// See if we can load resources
						if (originalPlaylist != null)
						{
							final android.content.res.Resources resources = getResources();
							if (resources != null)
							{
								// Put together the resources from the original playlist.
								expander = new Playlist.PlaylistBuilder(this, originalPlaylist.id, originalPlaylist.name);
								if (expander != null)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Copying the position and the modes lets playback carry on
									// where it was in the original playlist.
									expander.currentIndex = originalPlaylist.currentIndex;
									expander.shuffleMode = originalPlaylist.shuffleMode;
									expander.repeatMode = originalPlaylist.repeatMode;
									expander.source = originalPlaylist.source;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Was the expansion cancelled
					if (expander != null ? !expander.isCancelled() : true)
					{
						// With no expander, as when resources are unavailable, the check above
						// counts as not cancelled, and the null playlist ends in ERROR_EXPANDING.
						if (playlist != null)
						{
							// Successfully expanded the playlist.
							setStatus(PlaylistStatus.EXPANDED);

							// Hand the original playlist to the audio service
							AudioService.onPlaylistExpanded(originalPlaylist);

							if (playlist != null)
							{
								// Broadcast result
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaced only after the audio service has been given the
								// original, and before the broadcast, so receivers read the
								// expanded playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// Save the playlist?
							if (saveAfterExpanding)
							{
								// savePlaylist moves the status on to SAVED or ERROR_SAVING, so
								// after an expand-and-save the stored status is no longer
								// EXPANDED.
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							// Did not successfully expand; broadcast error information
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						// Expansion was cancelled; broadcast error information
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING with an error
				// broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which is how a cancel
	 * reaches an operation already running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel any current operation.
		if (intent != null) if (ACTION_CANCEL.equals(intent.getAction()))
		{
			// Nothing in this class sets this back to false, so every later load or expand handled
			// by this instance is reported as cancelled.
			cancelled = true;

			if (loader != null) loader.operation = Playlist.PlaylistLoader.StoreOperation.CANCEL;
			if (expander != null) expander.cancel();

			// Stop the service
			stopSelf();
		}
		// The cancel intent still goes to super, so it is also queued and reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}


}
