/*
 * Activity that shows one playlist and, on request, the details of a single track. The playlist
 * comes from Audio427235_PlaylistManager through local broadcasts, which PlaylistManagerReceiver
 * handles while the activity is started. A track-info request stores pendingItem and shows dialog
 * 3, and preparing that dialog starts a fetch chosen by the item's kind. The nested callbacks then
 * write the package-private info fields and swap dialog 3 for dialog 2, which onPrepareDialog
 * fills from those fields. The info fields, the dialog-2 flag, its scroll offset and
 * lastBadHtmlUrl go into the saved state, so a recreated activity can show the same info.
 */
package com.mivorio.dev455392.app604548;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Lists the playlist of screen 427235. On start Audio427235_PlaylistManager loads it from its file;
 * when the file is missing or stale it is expanded from the R.array.Audio427235_track_* arrays, and
 * either way saved after. A row's context menu offers the track info: dialog 3 while it is fetched
 * (MetadataLoadCallback, TrackInfoCallback, TrackInfoFallback, TrackInfoFailureNotifier below),
 * then dialog 2, which shows the genre tag where the other screens show the year.
 */
public class Audio427235 extends MivorioActivity implements PlaylistAdapter.PlaylistContextMenuListener
{
	/**
	 * Action and broadcast names are this prefix plus a suffix such as broadcast.PLAYLIST_LOADED;
	 * they only work while they equal the strings the playlist manager sends and expects.
	 */
	private static final String PREFIX = "com.mivorio.dev455392.app604548.Audio427235.PlaylistManager.";
	/**
	 * Extra keys are this prefix plus a name such as FILENAME, so the manager has to read them
	 * under the same full key.
	 */
	private static final String EXTRA = "com.mivorio.dev455392.app604548.PlaylistManager.extra.";
	/**
	 * The same file is named in load, expand and save requests, so a saved playlist is the one the
	 * next load finds.
	 */
	private static final String FILENAME = "Audio427235_playlist.json";

	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Created during construction on the main thread, so posted runnables run there after the
	 * current call returns; the fetch paths rely on this for their dialog switches.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays null until the receiver delivers a playlist; onStart uses null to decide that a load
	 * is still needed.
	 */
	private Playlist playlist;
	private RecyclerView playlistView;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Inflated anew each time dialog 2 is created and null before the first one, which is why
	 * onPrepareDialog and onSaveInstanceState check it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of dialog 2 to restore; refreshTrackInfoViews sets it to 0 for each newly
	 * fetched track.
	 */
	int trackInfoScrollY;
	/**
	 * The info fields are package-private because the nested callbacks write them; onPrepareDialog
	 * reads them into dialog 2, onSaveInstanceState keeps them, and a null or empty text hides its
	 * row.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoShoutcast;
	String infoDescription;
	/**
	 * True from just before dialog 2 is shown until its OK button or a cancel clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * The item chosen in the context menu, read when dialog 3 is prepared and cleared by
	 * clearTrackInfoState; it is not saved in the bundle.
	 */
	AudioItem pendingItem;
	/**
	 * The fetch in progress, kept so that cancelling dialog 3 can cancel it; null when none runs
	 * or its result has arrived.
	 */
	BaseLoadTask currentTask;
	/** The live-stream URI whose server had no status page: the next request skips the fetch. */
	volatile String lastBadHtmlUrl;

	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		setToolbarTitle(R.string.Audio427235_activity_title);
		playlistView = findViewById(R.id.recycler);
		playlistView.setLayoutManager(new LinearLayoutManager(this));
		// The adapter starts with no playlist; rows appear once the receiver calls setPlaylist.
		playlistView.setAdapter(new PlaylistAdapter(this, null, this, null, R.layout.audio_list_row_audio427235));
		if (savedState != null)
		{
			// Only present after a recreation; the keys match those written in
			// onSaveInstanceState, and a scroll offset that was not saved reads as 0.
			lastBadHtmlUrl = savedState.getString("LastBad7Html");
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			infoTitle = savedState.getString("TrackInfoTitle");
			infoArtist = savedState.getString("TrackInfoArtist");
			infoAlbum = savedState.getString("TrackInfoAlbum");
			infoGenre = savedState.getString("TrackInfoGenre");
			infoShoutcast = savedState.getString("TrackInfoShoutcast");
			infoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The receiver hears of a loaded playlist, of a file that could not be loaded, and of a
		// finished expansion.
		IntentFilter intentFilter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
		intentFilter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		intentFilter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new PlaylistManagerReceiver();
		// Registered here and unregistered in onStop, so broadcasts arrive only while the activity
		// is started.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, intentFilter);
		// A playlist younger than a day is loaded; the receiver expands an older or missing one.
		if (playlist == null)
		{
			// Once a playlist is shown later starts skip this; until then each start repeats the
			// request, which also recovers a reply missed while stopped.
			Intent intent = new Intent(PREFIX + "action.LOAD", null, this, Audio427235_PlaylistManager.class);
			intent.putExtra(EXTRA + "FILENAME", FILENAME);
			// DAY_IN_MILLIS is 86,400,000 ms.
			intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			startService(intent);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// A broadcast arriving while stopped is lost, but playlist then stays null and the next
		// onStart asks again.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("LastBad7Html", lastBadHtmlUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read from the live view, so it is saved only while dialog 2 is up;
		// otherwise onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
			savedInstanceState.putInt("TrackInfoScrollY", trackInfoView.getScrollY());
		// These strings are saved even when no dialog is open, so a restored dialog 2 can be
		// refilled from them.
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoGenre", infoGenre);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);
	}

	private void expandPlaylist()
	{
		// The builder gets this class's name and a playlist path but no tracks; the tracks come
		// from the resource arrays the manager reads.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this, getClass().getName(), "Audio427235/playlist_5");
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		// The manager expands the playlist it holds, so it is handed over before the intent.
		Audio427235_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = new Intent(PREFIX + "action.EXPAND", null, this, Audio427235_PlaylistManager.class);
		// Only resource ids go into the intent; the manager resolves the four arrays itself.
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio427235_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio427235_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio427235_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio427235_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILENAME);
		// The expanded playlist is written to FILENAME by the manager, which is why the receiver
		// does not save it again.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void savePlaylist()
	{
		// Asks the manager to write its current playlist to FILENAME; sent after each
		// PLAYLIST_LOADED.
		Intent intent = new Intent(PREFIX + "action.SAVE", null, this, Audio427235_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", FILENAME);
		startService(intent);
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// A position with no item leaves the menu empty, so no info entry appears.
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Group 6 marks this entry and the item id carries the row position, so
			// onContextItemSelected can find the track again; for row 4 the id is 4.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Entries of other groups, or a position whose item is gone, go to the default handling.
		if (item.getGroupId() != 6 || playlist.getItem(item.getItemId()) == null)
			return super.onContextItemSelected(item);
		// Preparing dialog 3 starts the fetch for this item.
		pendingItem = playlist.getItem(item.getItemId());
		// The item is stored before this call because onPrepareDialog(3), run by showDialog, reads
		// it rather than this method.
		showDialog(3);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2: // Track information
				// A new view is inflated whenever dialog 2 is created; resetTrackInfoDialog
				// removes the dialog so each new track gets a fresh one.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.audio_track_info_genre);
				// Back or a touch outside clears the flag too, so it is true only while dialog 2
				// is open.
				DialogInterface.OnCancelListener closed = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};
				// As a managed dialog it is rebuilt by the activity after a recreation, and
				// onPrepareDialog then refills it from the restored fields.
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(closed).create();
			case 3: // Getting track information; cancelling it cancels the fetch
				// Indeterminate: no progress value is ever set on it.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// With no fetch recorded there is nothing to cancel, and the state and
						// dialog registration are left as they are.
						if (currentTask != null)
						{
							// The task is cancelled before the state is cleared, then the dialog
							// is removed so the next request builds it anew.
							currentTask.cancel(true);
							clearTrackInfoState();
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Runs on every show of dialog 2 but fills it only while the flag is set and the view
		// exists; a null or empty title shows track_has_no_title instead.
		if (id == 2 && showingTrackInfo && trackInfoView != null)
		{
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(infoTitle != null && infoTitle.length() > 0 ?
					infoTitle : getString(R.string.track_has_no_title));
			showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
			showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
			// The genre goes into the year row, whose heading onCreateDialog relabelled.
			showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, infoGenre);
			showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoShoutcast);
			showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
			// Scrolled once the texts are laid out, else the scroll is clamped to the old height.
			trackInfoView.post(new Runnable()
			{
				@Override
				public void run()
				{
					// trackInfoScrollY is 0 for a newly fetched track and the saved offset after a
					// recreation.
					trackInfoView.scrollTo(0, trackInfoScrollY);
				}
			});
		}
		else if (id == 3)
		{
			// Read once, so the callbacks clearing the field later does not affect this call.
			AudioItem item = pendingItem;
			// pendingItem is null when dialog 3 was restored after a recreation, since it is not
			// saved, so the failure toast ends the request; this and the fallback are posted so
			// they run after showDialog(3) has returned.
			if (item == null)
				handler.post(new TrackInfoFailureNotifier(this));
			else if (item.type.isLiveStream())
			{
				// A stream whose server had no status page is shown without metadata.
				if (!item.uri.equals(lastBadHtmlUrl))
				{
					// If this fetch reports NOT_A_STATUS_LINE or NO_STATUS_PAGE,
					// MetadataLoadCallback stores the URI and the next request takes the branch
					// below.
					MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataLoadCallback(this, item));
					currentTask = metadataTask;
					metadataTask.execute(item.uri);
				}
				else
					showTrackInfo(item, StreamMetadata.empty());
			}
			else if (item.isAsset())
			{
				AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoCallback(this, item));
				currentTask = assetTask;
				try
				{
					// The asset path joins folder and URI with a slash: folder music and URI a.mp3
					// give music/a.mp3. openFd throws IOException for a missing or compressed
					// asset.
					assetTask.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
				}
				catch (IOException e)
				{
					// The task never started, so its state is cleared here and dialog 2 shows only
					// the item's own text.
					clearTrackInfoState();
					handler.post(new TrackInfoFallback(this, item));
				}
			}
			else
			{
				// Items that are neither streams nor assets are fetched by URI.
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new TrackInfoCallback(this, item));
				currentTask = remoteTask;
				remoteTask.execute(item.uri);
			}
		}
	}

	/** Shows a row of dialog 2 (its heading, line and text) only when it has a text. */
	private void showInfoRow(int headingId, int lineId, int textId, String text)
	{
		// Null and empty both hide the row, and GONE frees its space.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/** Dialog 3 gives way to dialog 2 with the stream's status (none for StreamMetadata.empty()). */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// The fetch state is cleared at once on the calling thread; the dialog work is posted, so
		// it also runs correctly when called from onPrepareDialog(3).
		clearTrackInfoState();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(3);
				// The platform line separator, a newline on Android.
				String lineSeparator = System.getProperty("line.separator");
				infoTitle = item.title;
				infoShoutcast = "";
				// Identity compare: only the shared empty instance skips the status. With item
				// title Radio and song title News, the shown title becomes Radio, a blank line,
				// then News.
				if (metadata != StreamMetadata.empty())
				{
					if (metadata.getSongTitle().length() > 0)
						infoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
					// Five lines: online when onlineStatus is not 0, else offline; then current
					// with unique listeners, peak, maximum and bitrate.
					infoShoutcast = getString(metadata.onlineStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline) + lineSeparator
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners,
									metadata.uniqueListeners) + lineSeparator
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
				}
				// A stream has no tags, so artist, album and genre are blanked and their rows
				// hidden.
				infoArtist = "";
				infoAlbum = "";
				infoGenre = "";
				infoDescription = item.description;
				// Resets the scroll so dialog 2 opens at the top.
				refreshTrackInfoViews();
				showingTrackInfo = true;
				// The old dialog 2 is removed so showDialog creates a new one with a new view
				// instead of reusing the previous track's.
				resetTrackInfoDialog();
				showDialog(2);
			}
		});
	}

	// The steps of the track info helpers: drop the finished fetch, open the info scrolled to the
	// top, and build the info dialog afresh.
	void clearTrackInfoState()
	{
		// After this, cancelling dialog 3 has nothing to cancel.
		currentTask = null;
		pendingItem = null;
	}

	void refreshTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	void resetTrackInfoDialog()
	{
		// The next showDialog(2) goes through onCreateDialog again.
		removeDialog(2);
	}

	@Override
	protected void setContentView()
	{
		// The layout has to contain R.id.recycler, which onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio427235_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of possible parent screens, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/** Shows the loaded or expanded playlist; a loaded one is saved again, a missing or stale one expanded. */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing or stale file leads to an expansion, and nothing is shown until
			// PLAYLIST_EXPANDED arrives.
			if ((PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
			{
				expandPlaylist();
				return;
			}
			// Loaded and expanded replies both read the manager's current playlist; a null one
			// leaves the list as it is.
			Playlist loaded = Audio427235_PlaylistManager.getCurrentPlaylist();
			if (loaded == null)
				return;
			playlist = loaded;
			((PlaylistAdapter) playlistView.getAdapter()).setPlaylist(playlist);
			// Only a loaded playlist is saved here; an expanded one was already written because of
			// SAVE_AFTER_EXPANDING.
			if ((PREFIX + "broadcast.PLAYLIST_LOADED").equals(intent.getAction()))
				savePlaylist();
		}
	}

	/**
	 * Passes loaded stream metadata to the activity. Only statuses NOT_A_STATUS_LINE and
	 * NO_STATUS_PAGE store the URL; all other statuses are ignored.
	 */
	static final class MetadataLoadCallback implements StreamMetadataFetcher.TrackLoadListener
	{
		/**
		 * Kept for as long as the fetch runs: the activity to update and the item it asked about.
		 */
		final Audio427235 audio;
		final AudioItem item;

		MetadataLoadCallback(Audio427235 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onMetadataLoaded(StreamMetadata metadata)
		{
			// Success replaces dialog 3 with dialog 2 through showTrackInfo, which also clears the
			// fetch state.
			audio.showTrackInfo(item, metadata);
		}

		@Override
		public final void onMetadataError(String url, int status)
		{
			switch (status)
			{
				case StreamMetadataFetcher.NOT_A_STATUS_LINE:
				case StreamMetadataFetcher.NO_STATUS_PAGE:
					// The stored URI makes onPrepareDialog show this stream without metadata from
					// now on.
					audio.lastBadHtmlUrl = url;
					break;
			}
		}

	}

	/**
	 * When track info arrives, closes dialog 3, fills the activity's info fields and shows dialog 2.
	 */
	static final class TrackInfoCallback implements TrackInfoListener
	{
		final Audio427235 audio;
		final AudioItem item;

		TrackInfoCallback(Audio427235 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo)
		{
			// Dialog 3 goes first and the task is forgotten, so a cancel can no longer reach it.
			audio.removeDialog(3);
			audio.clearTrackInfoState();
			audio.infoTitle = item.title;

			// Null track info blanks artist, album and genre so values from an earlier track are not
			// shown.
			if (trackInfo != null)
			{
				// Genre, not year, is taken, to match the relabelled row.
				audio.infoArtist = trackInfo.artist;
				audio.infoAlbum = trackInfo.album;
				audio.infoGenre = trackInfo.genre;
			}
			else
			{
				audio.infoArtist = "";
				audio.infoAlbum = "";
				audio.infoGenre = "";
			}

			// Files have no stream status, so that row is hidden.
			audio.infoShoutcast = "";
			audio.infoDescription = item.description;

			// The new track opens at the top.
			audio.refreshTrackInfoViews();

			// The fields and this flag are set before showDialog(2) so the dialog is built from them.
			audio.showingTrackInfo = true;
			// The old dialog is removed so showDialog builds a new view for these values.
			audio.resetTrackInfoDialog();
			audio.showDialog(2);

		}
	}

	/**
	 * Path used when no track info is available. It does the same dialog switch as TrackInfoCallback,
	 * using only the item's title and description.
	 */
	static final class TrackInfoFallback implements Runnable
	{
		final Audio427235 audio;
		final AudioItem item;

		TrackInfoFallback(Audio427235 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// Posted when the asset could not be opened; it ends dialog 3 the same way
			// TrackInfoCallback does.
			audio.removeDialog(3);
			audio.clearTrackInfoState();
			// Here the old dialog 2 is removed before the fields change, which has the same
			// effect, since the new one is only built at showDialog(2).
			audio.resetTrackInfoDialog();
			audio.infoTitle = item.title;
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
			audio.infoShoutcast = "";
			audio.infoDescription = item.description;
			audio.refreshTrackInfoViews();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}

	/**
	 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
	 */
	static final class TrackInfoFailureNotifier implements Runnable
	{
		final Audio427235 audio;

		TrackInfoFailureNotifier(Audio427235 audio)
		{
			this.audio = audio;
		}

		@Override
		public final void run()
		{
			// Nothing else is reset, because pendingItem is already null on this path.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
