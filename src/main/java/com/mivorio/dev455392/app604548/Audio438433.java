/*
 * Runs a playlist screen that drives a bound audio service and a bound cache service. onCreate
 * either builds the playlist straight from resource arrays or asks the playlist manager service to
 * load or expand it. The result then comes back as a local broadcast to PlaylistManagerReceiver.
 * onStart binds both services and registers the receivers, and onStop undoes all of it.
 * audioConnection makes the activity's playlist and the service's playlist agree and runs any
 * pending auto-play, and AudioServiceReceiver keeps the seek bar, times, title and play/pause
 * buttons in step with playback. Context-menu groups carry the chosen action and the item id
 * carries the row, covering sound setting, sharing, track info dialogs 2 and 3, and cache
 * downloads.
 */
package com.mivorio.dev455392.app604548;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and mode indicators, and as both row
 * listeners of PlaylistAdapter. refreshList passes this activity three times to the adapter's
 * constructor.
 */
public class Audio438433 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {
	private static boolean verbose = true;
	/**
	 * Holds -1 until onCreate resolves it through AppInfo. The share paths use it as the fallback
	 * "listening to" text when no track text can be built.
	 */
	int appNameResId = -1;
	/**
	 * Static, so every instance shares one checker. isParentReachable queries it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Takes bindService's return value in onStart, so it is already true while the connection is
	 * still pending. onServiceDisconnected and onStop clear it.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private StatusListener cacheStatusListener;
	private Playlist playlist;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
	 * ScrollView, and onPrepareDialog reapplies it after layout. Each newly shown info dialog
	 * resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Together with the fields below, holds the text of dialog 2. setTrackInfo fills the title,
	 * the stream status and the description and blanks artist, album and year, so those rows stay
	 * hidden. All of them survive recreation through the saved-state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for dialog 3. If it is still set when the activity is
	 * recreated, onCreate treats that as a refresh request and loads the playlist with a zero age
	 * limit.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. Cancelling dialog 3 or onDestroy cancels it, and clearing it marks
	 * the fetch as finished.
	 */
	BaseLoadTask currentTask;
	/**
	 * Volatile, so a write made on another thread is seen by the UI thread. A live-stream item
	 * whose URI equals this value skips the metadata fetch.
	 */
	volatile String lastBadHtmlUrl;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar progressBar;
	/**
	 * Sound request code (1 ringtone, 2 notification, 3 alarm) kept while a permission prompt or
	 * the settings screen is open. The value -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist row that the pending sound request applies to, or -1. It is set and cleared
	 * together with pendingRequestCode.
	 */
	private int pendingItemIndex = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Re-read from PodcastPreferences on every onStart. The play intents built here carry a
	 * literal 0 as PLAYER_TYPE.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * ARGB color whose alpha is 0xDF. applyToolbarColors replaces it with the toolbar's text
	 * color, and it tints the buttons, the title, the times and active indicators.
	 */
	private int tintColor = 0xDfffffff;
	/**
	 * Tint for the shuffle indicator in sequential mode and the repeat indicator when off.
	 * applyToolbarColors derives it from tintColor through the toolbar theme.
	 */
	private int activeTintColor = 0xDfffffff;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing. Several paths compare
	 * it with the no_track string to decide whether to overwrite the title. It is saved across
	 * recreation.
	 */
	private String statusText;
	/**
	 * True only between onServiceConnected and either a disconnect or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called. onStop unbinds when either flag is set, so a bind
	 * still in flight is also released, and onStart skips a second bind while this is true.
	 */
	private boolean bindRequested = false;
	private Audio438433.CacheSyncTask cacheTask;
	/**
	 * True when the track resource arrays need expanding through the playlist manager. In that
	 * case the playlist arrives by broadcast and is saved again in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Refresh action whose expanded action view serves as the busy spinner. It is null while the
	 * menu does not exist or refresh is not offered.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that the spinner was requested before refreshItem existed. onCreateOptionsMenu
	 * replays the request, and the flag survives recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action. It is true for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * When set, track 0 is played once both the service and the playlist are available. onCreate
	 * resets it and both auto-play paths clear it once acted on.
	 */
	private boolean autoPlayPending;
	/**
	 * True while dialog 2 should show data. The dialog's OK and cancel handlers clear it, and it
	 * is saved so the dialog refills after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * These four flags decide which sound and share entries onCreateTrackContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	
	/**
	 * When true the share item is shown as an always-visible icon. When false it is removed from
	 * the menu.
	 */
	private boolean shareAsAction = true;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs on a configuration change, and
	 * cleared in onPause.
	 */
	private boolean configChanging;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted here from task callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate. It stays -1 if no display is returned.
	 */
	private int rotation = -1;
	/**
	 * Index taken from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
	 * refreshList or onServiceConnected first sees both playlist and service consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Found in onCreate and used without null checks in several places, so the layout must contain
	 * R.id.recycler.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayout;
	
	/**
	 * Binds the activity to the audio service and lines up both playlists.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Takes the service instance from the binder's reference holder. The null checks below
			// cover a holder that yields nothing.
			audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
			serviceBound = true;
			refreshControls();
			
			// A paused service on this playlist restarts the blinking of the current time, since
			// the blink does not survive an activity restart.
			if(audioService != null && isPlayingThisPlaylist()) {
				if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if(blinker != null)
						blinker.start();
				}
			}
			
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks receives the activity's playlist without auto-play. A
				// service holding a matching playlist keeps its own instance, and the activity and
				// adapter adopt that instance so later index and mode changes are shared. Any
				// other service playlist is left alone and keeps playing.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if(playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				
				// A specific track wins over plain auto-play, and both are cleared so a later
				// reconnect does not replay them. For example, a launch with AutoPlayTrack=3 calls
				// playTrack(3) and then sets the field to -1.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are refreshed from the stored modes once the service is reachable as a
			// fallback source.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. The audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Binds the cache service, which records download state per URI.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
			cacheBound = true;
			// Switches the service to the shared cache file first, then folds in the file named
			// after this activity and deletes it. The order matters because the merge targets the
			// file that is current at that point.
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio438433_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStatusListener = null;
		}
	};
	/**
	 * Each tick flips the current-time label between visible and invisible. The blink runs while
	 * playback is paused, and stopTimeBlink stops it and leaves the label visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service position into the seek bar and the time label. It reschedules itself one
	 * second later only while the service reports playing, so the chain ends on its own once
	 * playback stops. It is posted through the seek bar, so it stops being queued from here once
	 * onStop drops that view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if(progressBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 means the service has none, so the label falls back to
					// "0:00".
					if(pos != -1) {
						progressBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						progressBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying())
						progressBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Builds the share text for one item. The title comes first, followed by whichever of artist,
	 * album and year exist, comma-separated in parentheses, then the URI when shareable. For
	 * example, title "Song", artist "A" and year "1999" without an album give "Song (A, 1999)".
	 * With no title, only the URI is used, and an empty result returns "" rather than a wrapped
	 * string.
	 */
	private String describeTrack(AudioItem item) {
		String listenText = "";
		if(item != null) {
			String t = item.title;
			if(t != null && t.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear) {
					t = t + " (";
					if(hasArtist) {
						t += artist;
						if(hasAlbum)
							t += ", " + album;
						if(hasYear)
							t += ", " + year;
					} else if(hasAlbum) {
						t += album;
						if(hasYear)
							t += ", " + year;
					} else if(hasYear) {
						t += year;
					}
					t += ")";
				}
				if(item.hasShareableUri()) {
					if(t.length() > 0)
						t += " ";
					t += item.uri;
				}
				listenText = t;
			} else {
				String url = item.uri;
				if(url != null && url.length() > 0)
					listenText = item.uri;
			}
		}
		// Non-empty text is wrapped in the listening_to format string. Callers test for "" to pick
		// their fallback.
		return listenText.length() > 0 ? getString(R.string.listening_to, listenText) : "";
	}
	
	/**
	 * Second step of setting a sound, after the write-settings check. Request codes 1, 2 and 3 map
	 * to ringtone, notification and alarm. The pending fields are stored first because the dialog
	 * listeners and onRequestPermissionsResult read them later. Without storage permission it
	 * shows a rationale dialog or asks directly. With permission it calls setSound at once and
	 * clears the pending state.
	 */
	private void setSoundWithPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the field rather than the parameter. Both hold the same
									// code, stored at the start of this method.
									ActivityCompat.requestPermissions(Audio438433.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining or dismissing drops the pending request, so a
									// later permission result cannot apply to a stale row.
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Codes other than 1 to 3 do nothing here but still clear the pending state.
			switch(requestCode) {
			case 1:
				setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than ageMillis.
	 * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand the playlist from resources instead.
	 */
	private void loadPlaylist(long ageMillis) {
		Intent intent = new Intent("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.action.LOAD", null, Audio438433.this,
				Audio438433_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", "Audio438433_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		Audio438433.this.startService(intent);
	}
	
	/**
	 * Fills the dialog 2 fields for an item. With stream metadata, the title gets the current song
	 * after a blank line, and the stream section lists online status, current and unique
	 * listeners, peak, maximum and bitrate, one per line. Without metadata, the title is the
	 * item's own and the stream section is empty, which hides it.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcastText;
		// The empty metadata value is recognised by identity, so both null and that instance count
		// as no metadata.
		if(metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ?
			                 item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			shoutcastText = getString(metadata.onlineStatus != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners,
							metadata.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Entry point for the fetch callbacks. The task state is cleared immediately, while the dialog
	 * work is posted to the UI thread because a callback may run elsewhere.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		currentTask = null;
		pendingItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed rather than just dismissed, so it is no
					// longer a managed dialog that would be restored on recreation.
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}
	
	// The steps of the track info helpers (Audio438433_TrackInfoCallback and
	// Audio438433_TrackInfoFallback): drop the finished fetch, open the info scrolled to the top,
	// and build the info dialog afresh.
	void clearTrackInfoState() {
		currentTask = null;
		pendingItem = null;
	}
	
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}
	
	/**
	 * Removing dialog 2 makes the next showDialog(2) pass through onCreateDialog again, which
	 * inflates a fresh trackInfoView.
	 */
	void resetTrackInfoDialog() {
		removeDialog(2);
	}
	
	/**
	 * Shuffle on keeps the current icon and applies the full tint. Sequential, and any other mode,
	 * resets the icon and applies the off tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if(button != null) {
			switch(mode) {
			case SHUFFLE:
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to the activity's playlist and then to the service's playlist, shuffling
	 * each once. When both are the same object (isIdenticalTo), the second shuffle is skipped so
	 * the shared list is not shuffled twice. With no activity playlist, the service copy is always
	 * shuffled. The mode is stored and a toast is shown only for a non-empty message, so the menu
	 * path stays silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				// Stored by enum name and read back with valueOf, so renaming a constant makes
				// older stored values throw on load.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Repeat all shows the repeat icon in the full tint, repeat one shows the repeat-one icon in
	 * the full tint, and off or any other value shows the repeat icon in the off tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView button = findViewById(R.id.indicator_repeat);
		if(button != null) {
			switch(mode) {
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
				// This filter replaces the one set on the previous line, so the icon is drawn with
				// tintColor.
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Pushes the mode to the service first, then to the activity's playlist, then refreshes the
	 * indicator and stores the mode under REPEAT_MODE. The message is toasted only when non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * One listener handles both OK and Cancel and tells them apart by the button code. Dismissing
	 * with back or a touch outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Shows pause only when the caller says playback is on and the service holds this activity's
	 * playlist. Otherwise it shows play. For example, a service playing a different playlist
	 * leaves play visible here. Both button views are looked up only on first need.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean wasPlaying = playing && isPlayingThisPlaylist();
		if(playButton == null)
			playButton = findViewById(R.id.play);
		if(playButton != null) {
			if(wasPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if(pauseButton != null) {
			if(wasPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise it checks
	 * the path the service reports for that name on disk.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 &&
		       new File(cacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * A null URL counts as not differing. A live stream with no URI therefore goes straight to
	 * empty metadata.
	 */
	private boolean differsFromLastBadHtml(String url) {
		return url != null && !url.equals(lastBadHtmlUrl);
	}
	
	/**
	 * First step of setting a sound on devices that need the write-settings grant. OK opens the
	 * system screen for this package with request code 50, and onActivityResult resumes from
	 * there. Cancel or dismissal clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev455392.app604548"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}
	
	// Hands the reloaded playlist to the service, keeping the position of the track it is playing.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.logState();
				// When the service already holds the activity's current playlist object, its index
				// is kept as it is. Otherwise the service must be playing a playlist that matches
				// the new one, and any other playlist is left untouched.
				if(!servicePlaylist.isIdenticalTo(playlist)) {
					if(!servicePlaylist.matches(newPlaylist))
						return;
					// The service list's index is trusted only if its item is the one the service
					// is playing. Otherwise the playing item is looked up in the new list, first
					// as an item and then by URI. For example, a track playing at index 4 that the
					// reload moves to index 2 resolves to 2.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							if(index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else
							index = -1;
					}
					// An index of -1 or one out of range leaves the new list's own current index.
					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copies the playback state so the list can show which row is playing or paused.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Handed over even when the service had no playlist, and startIndex is reset as at
			// every other hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Reuses one Toast, so rapid messages replace each other rather than queueing.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(message);
			toast.show();
		}
	}
	
	/**
	 * Recolors the control strip. A color of -1 means the color is taken from the toolbar theme's
	 * primary text color, and if the theme attribute is missing tintColor keeps its old value.
	 * Because -1 is 0xFFFFFFFF, a title color of opaque white is also treated this way.
	 * activeTintColor becomes the theme's inactive shade of the tint, or the tint itself when no
	 * toolbar theme is found.
	 */
	private void applyToolbarColors(int color) {
		if(color == -1) {
			int toolbarTheme = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				color = ThemeAttributes.getTextColorPrimary(ThemeAttributes.createThemedContext(this, toolbarTheme));
				tintColor = color;
			}
		} else
			tintColor = color;
		activeTintColor = tintColor;
		int toolbarTheme = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
			activeTintColor = ThemeAttributes.getInactiveColor(ThemeAttributes.createThemedContext(this, toolbarTheme),
					tintColor);
		ImageView imageView = findViewById(R.id.play);
		if(imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.pause);
		if(imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView textView = findViewById(R.id.track_title);
		if(textView != null)
			textView.setTextColor(tintColor);
		textView = findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(tintColor);
		imageView = findViewById(R.id.prev);
		if(imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.next);
		if(imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		// Both indicators get the off tint here. updateShuffleIndicator and updateRepeatIndicator
		// give them the full tint when their mode is on.
		imageView = findViewById(R.id.indicator_shuffle);
		if(imageView != null)
			imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_repeat);
		if(imageView != null)
			imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		textView = findViewById(R.id.time_total);
		if(textView != null)
			textView.setTextColor(tintColor);
	}
	
	/**
	 * Checks, in order, mounted external storage, a playlist, a valid row, a track that is not a
	 * live stream, and telephony hardware for ringtones, and shows a long toast at the first
	 * failure. On success it hands the item, the playlist folder and the sound type to
	 * SetRingtoneService, which reports back through the RINGTONE_SET and ERROR broadcasts.
	 */
	private void setSound(int position, int type) {
		if(isExternalStorageMounted()) {
			Playlist p = playlist;
			if(p != null) {
				AudioItem item = null;
				if(p.isValidIndex(position))
					item = p.getItem(position);
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// Devices without a phone radio can still set notification and alarm
						// sounds, only the ringtone is refused.
						if(!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev455392.app604548.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev455392.app604548.SetRingtoneService.AUDIO_FOLDER", p.folder);
							intent.putExtra("com.mivorio.dev455392.app604548.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTotalTime(String time) {
		if(totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	/**
	 * Moves the activity playlist to the row, hands that playlist to the service without
	 * auto-play, and sends the play action with TRACK_INDEX. The item is read from the adapter, so
	 * nothing is sent when the adapter has no item at that row. The cached title view is dropped
	 * so the next title update looks it up again.
	 */
	private void playTrack(int trackIndex) {
		Playlist p = playlist;
		if(p != null)
			p.setCurrentIndex(trackIndex);
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		if(adapter != null)
			item = (AudioItem)adapter.getItem(trackIndex);
		
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio438433.this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev455392.app604548.extra.TRACK_INDEX", trackIndex);
			Audio438433.this.startService(playIntent);
			
			titleView = null;
			
			// Runs only while audioService is still set, for example after a disconnect that
			// cleared serviceBound. In that case it rebinds with the play intent, and
			// onServiceConnected refreshes the controls.
			if(!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
				refreshControls();
		}
	}
	
	private void setCurrentTime(String time) {
		if(currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type to its display name and throws for any other type. Every caller
	 * here passes one of the three constants.
	 */
	private String getSoundTypeName(int type) {
		int id;
		switch(type) {
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}
	
	/**
	 * statusText is updated even when the view is missing, so the text still reaches
	 * onSaveInstanceState and later comparisons.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if(titleView == null)
			titleView = findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setText(title);
	}
	
	/**
	 * Prepares an empty playlist shell carrying the name, the stored modes and this class's name
	 * as id, and stores it as the manager's current playlist. It then asks the manager to fill it
	 * from the four track resource arrays and save the JSON afterwards. The refresh spinner runs
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio438433_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio438433/playlist_4";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// Uses the same id as the playlist built directly in onCreate.
		builder.id = getClass().getName();
		Audio438433_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILES_RES_ID", R.array.Audio438433_track_files);
		intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio438433_track_titles);
		intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio438433_track_descriptions);
		intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio438433_track_types);
		intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", "Audio438433_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		Audio438433.this.startService(intent);
		startRefreshProgress();
	}
	
	/**
	 * Attaches the playlist to the list, creating the adapter on first use, then restores the
	 * saved scroll position. Pending auto-play starts only when the service is stopped, or paused
	 * on a different playlist, so a matching playlist that is playing or paused is not restarted.
	 * autoPlayTrack is consumed even when nothing is played. For example, AutoPlayTrack=2 with the
	 * service paused on this playlist plays nothing and resets the field to -1.
	 */
	private void refreshList() {
		if(playlistView == null)
			return;
		
		if(playlistView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio438433);
			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		restoreListPosition();
		if(playlist != null && audioService != null) {
			boolean servicePlaylistMatches;
			if(autoPlayTrack >= 0) {
				servicePlaylistMatches = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if(autoPlayPending) {
				servicePlaylistMatches = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches))
					playTrack(0);
			} else
				return;
			autoPlayPending = false;
		}
	}
	
	/**
	 * A named preferences file for shuffle and repeat modes, separate from the activity's own
	 * getPreferences file used for list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev455392.app604548.AudioActivity",
				Context.MODE_PRIVATE);
	}
	
	/**
	 * The stored mode wins. loadRepeatMode defaults to OFF, so the playlist, service and OFF
	 * fallbacks below are reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if(repeatMode == null) {
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if(shuffleMode == null) {
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws for a stored name that no longer matches a constant.
			repeatMode = Playlist.RepeatMode.valueOf(s);
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(s);
		}
		return shuffleMode;
	}
	
	/**
	 * Scrolls to the row saved by saveListPosition, or to the top (0) when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null) {
			int prefIndex = preferences.getInt("listIndex", 0);
			if(playlistLayout != null)
				playlistLayout.scrollToPosition(prefIndex);
		}
	}
	
	/**
	 * Saves the first fully visible row, with 0 when none is fully visible, along with the
	 * playlist's player state and current track. onPause calls it every time, and the refresh
	 * action calls it before expanding.
	 */
	private void saveListPosition() {
		if(playlistLayout != null) {
			int firstVisibleIndex = playlistLayout.findFirstCompletelyVisibleItemPosition();
			if(firstVisibleIndex == RecyclerView.NO_POSITION)
				firstVisibleIndex = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Main gate for UI updates. It is true only when both objects exist and the service's playlist
	 * matches the activity's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * From API 23 on, changing system sounds needs an explicit user grant. Earlier versions always
	 * allow it.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ?
		       Settings.System.canWrite(this) : true;
	}
	
	/**
	 * A missing TelephonyManager is treated as having a phone, so only a reported PHONE_TYPE_NONE
	 * hides or blocks ringtone setting.
	 */
	private boolean hasPhoneHardware() {
		TelephonyManager m = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return m == null || m.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Expands the refresh action view as the spinner when the menu exists. Otherwise it records
	 * the request for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean pending = true;
		if(refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		startProgressPending = pending;
	}
	
	private void stopRefreshProgress() {
		if(refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		startProgressPending = false;
	}
	
	/**
	 * Re-reads the seek bar every time because onStop drops it. When the service holds this
	 * playlist, the bar is enabled and, once prepared, sized to the duration, with position, times
	 * and title filled and the one-second updater started if playing. Otherwise everything is
	 * reset to "0:00" and the no_track title, blinking stops and the list is redrawn.
	 */
	private void refreshControls() {
		progressBar = findViewById(R.id.seekbar);
		if(progressBar != null) {
			if(audioService != null && isPlayingThisPlaylist()) {
				progressBar.setEnabled(true);
				if(audioService.isPrepared()) {
					progressBar.setMax(audioService.getDuration());
					// The title is only replaced when there is no view yet, no text, or the
					// placeholder, so text set by a broadcast such as an error message stays.
					if(titleView == null || statusText == null ||
					   statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int progress = audioService.getCurrentPosition();
					String time;
					if(progress != -1) {
						progressBar.setProgress(progress);
						time = TimeFormatter.format(progress);
					} else {
						progressBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int duration = audioService.getDuration();
					if(duration != -1)
						time = TimeFormatter.format(duration);
					else
						time = "0:00";
					setTotalTime(time);
					if(audioService.isPlaying())
						progressBar.postDelayed(progressUpdater, 1000);
				} else
					progressBar.setProgress(0);
				// User drags seek the service only if it still holds this playlist. The time label
				// follows the drag either way.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * The playlist object goes through the manager's static slot before the SAVE intent is sent,
	 * so it must be set before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.action.SAVE", null, Audio438433.this,
				Audio438433_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", "Audio438433_playlist.json");
		Audio438433_PlaylistManager.setCurrentPlaylist(playlist);
		Audio438433.this.startService(intent);
	}
	
	/**
	 * Puts the label back to visible, since blinking may have left it hidden. This happens only
	 * once the label view has been found.
	 */
	private void stopTimeBlink() {
		if(blinker != null) {
			if(currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public final void onPlaylistItemClick(int position) {
		if(position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if(ringtoneEnabled && hasPhoneHardware())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if(notificationEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if(alarmEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if(shareEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio438433_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingItemIndex != -1)
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		Playlist p = playlist;
		if(v == null)
			return;
		switch(v.getId()) {
		case R.id.play:
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev455392.app604548.extra.TRACK_INDEX", p != null ? p.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if(audioService != null) {
				Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
			break;
		case R.id.stop:
			if(audioService != null) {
				Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
			break;
		case R.id.prev:
			if(isPlayingThisPlaylist()) {
				Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(playIntent);
			} else {
				if(p != null) {
					p.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if(isPlayingThisPlaylist()) {
				Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(playIntent);
			} else {
				if(p != null) {
					p.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			// Shuffle toggles between the two modes. Repeat cycles OFF, then ONE_TRACK, then
			// ALL_TRACKS, then back to OFF, and each change is toasted.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			break;
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch(repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
				getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
				getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
				getString(R.string.repeat_is_off));
				break;
			}
			break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if(position == -1)
			return super.onContextItemSelected(item);
		Intent intent = null;
		switch(item.getGroupId()) {
		case 1: // Ringtone
			// Sound groups check write-settings first, then storage permission. For example,
			// choosing alarm on row 5 on API 23+ without the grant leads to
			// requestWriteSettingsPermission(3, 5), then the settings screen,
			// onActivityResult(50), setSoundWithPermission(3, 5), and finally setSound(5,
			// TYPE_ALARM).
			if(ringtoneEnabled)
				if(canWriteSettings())
					setSoundWithPermission(1, position);
				else
					requestWriteSettingsPermission(1, position);
			break;
		case 2: // Notification sound
			if(notificationEnabled)
				if(canWriteSettings())
					setSoundWithPermission(2, position);
				else
					requestWriteSettingsPermission(2, position);
			break;
		case 3: // Alarm sound
			if(alarmEnabled)
				if(canWriteSettings())
					setSoundWithPermission(3, position);
				else
					requestWriteSettingsPermission(3, position);
			break;
		case 4: // Share
			if(shareEnabled) {
				if(playlist != null) {
					AudioItem shareItem = playlist.getItem(position);
					if(shareItem != null) {
						String listenText = describeTrack(shareItem);
						// Falls back to naming the app when the item yields no text.
						if(listenText.length() == 0)
							listenText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
						intent = new Intent(Intent.ACTION_SEND);
						
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listenText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if(intent != null)
					startActivity(intent);
			}
			break;
		case 6: // Track info
			if(playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if(trackItem != null) {
					// The fetch itself starts in onPrepareDialog for dialog 3, which reads
					// pendingItem.
					pendingItem = trackItem;
					showDialog(3);
				}
			}
			break;
		case 11: // Download and play
			if(playlist != null) {
				AudioItem cacheItem = playlist.getItem(position);
				if(cacheItem != null) {
					// Builds a PLAY intent for row, playlist id, manager key prefix and title,
					// plus a PendingIntent that reloads the saved playlist. It wraps the play
					// intent in a PendingIntent that the cache service fires when the download
					// completes. The two PendingIntents take separate request codes from
					// RequestCodes.next(), so one cannot be matched and reused for the other.
					if(cacheItem.isCacheable() && !(cacheItem.type.isLiveStream())) {
						int cachedRequestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String cachedTitle = cacheItem.title;
						Intent playIntent = new Intent("com.mivorio.dev455392.app604548.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev455392.app604548.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYER_TYPE", 0);
						if(currentPlaylist != null)
							playIntent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYLIST_ID",
									currentPlaylist.id);
						playIntent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYLIST_MANAGER_PREFIX",
								Audio438433_PlaylistManager.getKeyPrefix());
						if(cachedTitle != null && !cachedTitle.isEmpty())
							playIntent.putExtra("com.mivorio.dev455392.app604548.extra.TITLE", cachedTitle);
						Intent loadIntent = Audio438433_PlaylistManager.createLoadIntent(Audio438433.this,
								"Audio438433_playlist.json");
						playIntent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Audio438433.this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(Audio438433.this,
								cachedRequestCode, playIntent, 0);
						if(playPendingIntent != null) {
							// A bound cache service is called directly. Otherwise the same request
							// is sent as a DOWNLOAD intent that starts the service.
							if(cacheService != null) {
								cacheService.download(cacheItem.uri, false, true,
										playPendingIntent);
							} else {
								intent = new Intent("com.mivorio.dev455392.app604548.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev455392.app604548.extra.FROM_URI", cacheItem.uri);
								intent.putExtra("com.mivorio.dev455392.app604548.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev455392.app604548.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								Audio438433.this.startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12: // Download
			if(playlist != null) {
				AudioItem cacheItem = playlist.getItem(position);
				if(cacheItem != null) {
					if(cacheItem.isCacheable() && !(cacheItem.type.isLiveStream())) {
						// Plain download without auto-play, sent directly or by intent depending
						// on whether the cache service is bound.
						if(cacheService == null) {
							intent = new Intent("com.mivorio.dev455392.app604548.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev455392.app604548.extra.FROM_URI",
									cacheItem.uri);
							intent.putExtra("com.mivorio.dev455392.app604548.extra.AUTOPLAY", false);
							Audio438433.this.startService(intent);
						} else {
							cacheService.downloadFile(cacheItem.uri);
						}
					}
				}
			}
			break;
		case 13: // Cancel download
			if(playlist != null) {
				// Cancelling needs the bound service. Without it nothing happens.
				if(cacheService != null) {
					AudioItem cacheItem = playlist.getItem(position);
					if(cacheItem != null)
						cacheService.cancelDownload(cacheItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause (16) and stop (17) act only when the row is the current track of the service's
			// matching playlist.
			if(audioService != null && playlist != null) {
				if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
								Audio438433.this, audioService.getClass());
					Audio438433.this.startService(serviceIntent);
				}
			}
			break;
		case 17:
			if(audioService != null && playlist != null) {
				if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							Audio438433.this, audioService.getClass());
					Audio438433.this.startService(serviceIntent);
				}
			}
			break;
		case 18:
			if(audioService != null && playlist != null) {
				boolean doReload = false;
				// For the row being played, resetting seeks to 0 and clears stored progress. For
				// any other row, only stored progress is cleared, which needs the bound cache
				// service. The list is redrawn only when something changed.
				if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if(cacheService != null)
						cacheService.setItemProgress(playlist.getUri(position), 0);
					doReload = true;
				} else {
					if(cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						doReload = true;
					}
				}
				if(doReload) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19: // Delete
			if(playlist != null) {
				AudioItem cacheItem = playlist.getItem(position);
				if(cacheItem != null) {
					// Deletes the cached copy, sent directly or by intent as with downloads.
					if(cacheService == null) {
						intent = new Intent("com.mivorio.dev455392.app604548.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev455392.app604548.extra.FROM_URI",
								cacheItem.uri);
						Audio438433.this.startService(intent);
					} else {
						cacheService.deleteCache(cacheItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio438433_activity_title);
		// The stub is given the controls layout, and NO_ID lets the inflated layout keep its own
		// id.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if(viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View controlLayout = viewStub.inflate();
			if(controlLayout == null)
				viewStub.setVisibility(View.GONE);
		}
		if(playButton == null)
			playButton = findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = findViewById(R.id.prev);
		if(button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.next);
		if(button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.indicator_shuffle);
		if(button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.indicator_repeat);
		if(button != null)
			button.setOnClickListener(this);
		playlistView = findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		playlistLayout = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayout);
		// Resolved once, since the field starts at -1.
		if(appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);
		boolean refreshRequested = false;
		// This local shadows the field and only feeds the load-age choice below. The field is set
		// alongside it.
		boolean showingTrackInfo = false;
		if(savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// Saved-state keys must match those written in onSaveInstanceState.
			lastBadHtmlUrl = savedState.getString("LastBad7Html");
			pendingItem = savedState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
				refreshRequested = true;
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			startProgressPending = savedState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if(intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded from JSON, with an age limit
		// of 0 instead of one day when restoring the info dialog or a fetch. A fixed playlist is
		// built right away from the four resource arrays with the stored modes.
		if(!Audio438433_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio438433_track_types, R.array.Audio438433_track_files);
			if(playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(showingTrackInfo || refreshRequested ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio438433/playlist_4";
				builder = builder.addTracks(this, R.array.Audio438433_track_files,
						R.array.Audio438433_track_titles, R.array.Audio438433_track_descriptions, R.array.Audio438433_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				this.playlist = builder.build();
				refreshList();
			}
		} else {
			// While the manager is still busy from an earlier instance, no new request is made and
			// the result is left to the receiver registered in onStart. A running expansion shows
			// the spinner again.
			if(savedState == null)
				refreshNeeded = playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio438433_track_types, R.array.Audio438433_track_files);
			if(Audio438433_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			rotation = display.getRotation();
		
		// -1 makes applyToolbarColors derive the tint from the toolbar theme until a swatch color
		// arrives.
		applyToolbarColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 2: // Track information
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		case 3: // Getting track information
			ProgressDialog progressDialog = new ProgressDialog(Audio438433.this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// If the fetch already finished, cancel just closes the dialog.
					if(currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else
			menu.removeItem(R.id.share);
		if(refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressPending)
				startRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad(){
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		if(currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
		case R.id.stop:
			if(audioService != null) {
				Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share:
			String listenText = "";
			// A prepared service supplies the text: its now-playing text unless empty or the
			// placeholder, followed by the current item's shareable URI. Without one, the local
			// current item is described, and the app name is the last resort.
			if(audioService != null && audioService.isPrepared()) {
				String servicePlaylistTitle = audioService.getNowPlayingText();
				if(servicePlaylistTitle != null && servicePlaylistTitle.length() > 0
				   && !servicePlaylistTitle.equals(getString(R.string.no_track))) 
					listenText = getString(R.string.listening_to, servicePlaylistTitle);
				AudioItem currentItem = audioService.getCurrentItem();
				if(currentItem != null && currentItem.hasShareableUri()) {
					if(listenText.length() > 0)
						listenText += " ";
					listenText += currentItem.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				listenText = describeTrack(playlist.getCurrentItem());
			}
			if(listenText.length() == 0)
				listenText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listenText);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case 2: // Track info
			if(showingTrackInfo && trackInfoView != null) {
				TextView fillText = trackInfoView.findViewById(R.id.title_text);
				if(fillText != null)
					fillText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
									 trackInfoTitle : getString(R.string.track_has_no_title));
				
				View controlLayout = trackInfoView.findViewById(R.id.artist_heading);
				View dialogLine = trackInfoView.findViewById(R.id.artist_line);
				fillText = trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(controlLayout != null)
						controlLayout.setVisibility(View.VISIBLE);
					if(dialogLine != null)
						dialogLine.setVisibility(View.VISIBLE);
					if(fillText != null) {
						fillText.setText(trackInfoArtist);
						fillText.setVisibility(View.VISIBLE);
					}
				} else {
					if(controlLayout != null)
						controlLayout.setVisibility(View.GONE);
					if(dialogLine != null)
						dialogLine.setVisibility(View.GONE);
					if(fillText != null)
						fillText.setVisibility(View.GONE);
				}
				
				controlLayout = trackInfoView.findViewById(R.id.album_heading);
				dialogLine = trackInfoView.findViewById(R.id.album_line);
				fillText = trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(controlLayout != null)
						controlLayout.setVisibility(View.VISIBLE);
					if(dialogLine != null)
						dialogLine.setVisibility(View.VISIBLE);
					if(fillText != null) {
						fillText.setText(trackInfoAlbum);
						fillText.setVisibility(View.VISIBLE);
					}
				} else {
					if(controlLayout != null)
						controlLayout.setVisibility(View.GONE);
					if(dialogLine != null)
						dialogLine.setVisibility(View.GONE);
					if(fillText != null)
						fillText.setVisibility(View.GONE);
				}
				
				controlLayout = trackInfoView.findViewById(R.id.year_heading);
				dialogLine = trackInfoView.findViewById(R.id.year_line);
				fillText = trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(controlLayout != null)
						controlLayout.setVisibility(View.VISIBLE);
					if(dialogLine != null)
						dialogLine.setVisibility(View.VISIBLE);
					if(fillText != null) {
						fillText.setText(trackInfoYear);
						fillText.setVisibility(View.VISIBLE);
					}
				} else {
					if(controlLayout != null)
						controlLayout.setVisibility(View.GONE);
					if(dialogLine != null)
						dialogLine.setVisibility(View.GONE);
					if(fillText != null)
						fillText.setVisibility(View.GONE);
				}
				
				controlLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
				dialogLine = trackInfoView.findViewById(R.id.shoutcast_line);
				fillText = trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(controlLayout != null)
						controlLayout.setVisibility(View.VISIBLE);
					if(dialogLine != null)
						dialogLine.setVisibility(View.VISIBLE);
					if(fillText != null) {
						fillText.setText(trackInfoShoutcast);
						fillText.setVisibility(View.VISIBLE);
					}
				} else {
					if(controlLayout != null)
						controlLayout.setVisibility(View.GONE);
					if(dialogLine != null)
						dialogLine.setVisibility(View.GONE);
					if(fillText != null)
						fillText.setVisibility(View.GONE);
				}
				
				controlLayout = trackInfoView.findViewById(R.id.description_heading);
				dialogLine = trackInfoView.findViewById(R.id.description_line);
				fillText = trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(controlLayout != null)
						controlLayout.setVisibility(View.VISIBLE);
					if(dialogLine != null)
						dialogLine.setVisibility(View.VISIBLE);
					if(fillText != null) {
						fillText.setText(trackInfoDescription);
						fillText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if(controlLayout != null)
						controlLayout.setVisibility(View.GONE);
					if(dialogLine != null)
						dialogLine.setVisibility(View.GONE);
					if(fillText != null)
						fillText.setVisibility(View.GONE);
				}
			}
			break;
		case 3: // Getting track information
			AudioItem currentItem = pendingItem;
			if(currentItem != null) {
				if(currentItem.type.isLiveStream()) {
					// A live-stream URI equal to lastBadHtmlUrl skips the fetch and shows the dialog
					// with empty metadata.
					if(differsFromLastBadHtml(currentItem.uri)) {
						pendingItem = currentItem;
						Audio438433_MetadataLoadCallback taskCallback = new Audio438433_MetadataLoadCallback(this, currentItem);
						MetadataFetchTask metadataTask = new MetadataFetchTask(taskCallback);
						currentTask = metadataTask;
						metadataTask.execute(new String[]{ currentItem.uri });
					} else
						showTrackInfo(currentItem, StreamMetadata.empty());
				} else {
					pendingItem = currentItem;
					Audio438433_TrackInfoCallback taskCallback = new Audio438433_TrackInfoCallback(this, currentItem);
					if(currentItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(taskCallback);
						currentTask = assetTask;
						try {
							String assetPath;
							String assetName = currentItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets are addressed relative to the playlist folder. For example,
							// folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
							if(folder != null && !"".equals(folder))
								assetPath = folder + "/" + assetName;
							else
								assetPath = assetName;
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[]{ afd });
						} catch(IOException ioex) {
							// An asset that cannot be opened clears the fetch state and posts the
							// fallback, which shows the info without the asset's details.
							ioex.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if(handler != null)
								handler.post(new Audio438433_TrackInfoFallback(this, currentItem));
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(taskCallback);
						currentTask = remoteTask;
						remoteTask.execute(new String[]{ currentItem.uri });
					}
				}
			} else if(handler != null)
				handler.post(new Audio438433_TrackInfoFailureNotifier(this));
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
											   R.id.shuffle_mode_on);
				if(item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch(repeatMode) {
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = subMenu.findItem(menuItemId);
				if(item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// An expandable playlist is refreshed on return. Status EXPANDED expands again, and SAVED
		// reloads with a one-day age limit.
		if(playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio438433_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if(pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtmlUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if(v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev455392.app604548.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound too; on connect it switches to the shared cache file.
		if(!cacheBound)
			cacheBound = bindService(new Intent("com.mivorio.dev455392.app604548.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if(audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app604548.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app604548.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app604548.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app604548.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app604548.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if(ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev455392.app604548.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev455392.app604548.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if(playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		refreshControls();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(playlistExpandable && !Audio438433_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if(serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		progressBar = null;
		stopRefreshProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(int dominantColor, int titleColor) {
		if(dominantColor != -1) {
			toolbarColor = dominantColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(titleColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev455392.app604548.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.mivorio.dev455392.app604548.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean doSwitch = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist refreshedPlaylist = Audio438433_PlaylistManager.getCurrentPlaylist();
				if(refreshedPlaylist != null) {
					playlist = refreshedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if(doSwitch) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshControls();
					if(audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if(blinker != null)
							blinker.start();
					}
				}
			} else if("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean doSwitch = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist refreshedPlaylist = Audio438433_PlaylistManager.getCurrentPlaylist();
				if(refreshedPlaylist != null) {
					playlist = refreshedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(doSwitch) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress();
			} else if("com.mivorio.dev455392.app604548.Audio438433.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.STATUS");
				if(status != null) {
					// valueOf throws for an unknown status name. Only ERROR_EXPANDING has an
					// effect, which is stopping the spinner.
					PlaylistStatus pmStatus = PlaylistStatus.valueOf(status);
					switch(pmStatus) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Reconciles cache entries with files on disk and with the live playback state, then redraws
	 * the list if anything changed. The activity field has no constructor to set it and
	 * doInBackground dereferences it, so it must be assigned before execute. Activity fields are
	 * read from the background thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio438433 activity;
		
		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist localPlaylist = activity.playlist;
			boolean did_something = false;
			if(localPlaylist != null && activity.cacheService != null) {
				// With verifyFiles false, the existence check is skipped. Every cached flag is
				// then dropped and every DOWNLOADED entry is reset to NONE.
				boolean verifyFiles = CacheSettings.shouldVerifyFiles();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null) {
					boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
					// The current item counts only when the service holds this playlist. Otherwise
					// an empty item is used and no row matches it.
					AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int last = activity.playlist.size();
					for(int i = 0; i < last && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String key = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if(activity.cacheService.hasCacheEntry(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								if(cacheItem.cached) {
									// Drop the cached flag when the file is gone
									if(!(verifyFiles && activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(key, false);
										did_something = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(verifyFiles && activity.cacheFileExists(cacheItem.fileName))
										activity.cacheService.setItemFlag(key, true);
									else
										activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
									did_something = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								// Queued rows start downloading when auto-download is on. A row
								// still marked PLAYING or STREAMING that is not the current track
								// is set to STOPPED.
								if(autoDownload && state == CacheItem.CacheState.QUEUED) {
									if(item.isCacheable() && !(item.type.isLiveStream()))
										activity.cacheService.downloadFile(item.uri);
								} else if((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent)) {
									// Not playing, should be stopped
									activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
									did_something = true;
								}
							}
							// The current row gets STREAMING, PLAYING or PAUSED from the service
							// even when it has no cache entry yet.
							if(playing && isCurrent) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming())
										activity.cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
									did_something = true;
								} else if(activity.audioService.isPaused()) {
									activity.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
									did_something = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run, and rows in any other
					// state are skipped with continue.
					int last = activity.playlist.size();
					for(int i = 0; i < last && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String key = item.uri;
							if(activity.cacheService.hasCacheEntry(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								if(cacheItem.cached) {
									// Drop the cached flag when the file is gone
									if(verifyFiles && activity.cacheFileExists(cacheItem.fileName))
										continue;
									activity.cacheService.setItemFlag(key, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if(verifyFiles && activity.cacheFileExists(cacheItem.fileName))
										activity.cacheService.setItemFlag(key, true);
									else
										activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
								}
								did_something = true;
							}
						}
					}
				}
			}
			return did_something;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// Redraws only for a run that was not cancelled and reported a change.
			Boolean changed = (Boolean)result;
			if(!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this activity's playlist, so another
			// playlist's playback never touches these controls.
			if(!isPlayingThisPlaylist())
				return;
			if("com.mivorio.dev455392.app604548.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.STATE");
				intent.getIntExtra("com.mivorio.dev455392.app604548.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);
				switch(s) {
				case Preparing:
					if(audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if(progressBar != null)
						progressBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Stopped:
					if(progressBar == null)
						progressBar = findViewById(R.id.seekbar);
					if(progressBar != null)
						progressBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					// Stopping blanks the title unless it already shows the no_track placeholder.
					if(statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					refreshControls();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if(blinker != null)
						blinker.start();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else if("com.mivorio.dev455392.app604548.broadcast.POSITION_CHANGED".equals(action)) {
				int progress;
				if(progressBar != null) {
					progress = intent.getIntExtra("com.mivorio.dev455392.app604548.extra.SEEK_POSITION", 0);
					progressBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else if("com.mivorio.dev455392.app604548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder. Text arriving while stopped is blanked
				// unless the title is already the placeholder.
				if(status == null || status.length() == 0)
					status = getString(R.string.no_track);
				else if(audioService != null) {
					if(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						status = "";
				}
				setTrackTitle(status);
			} else if("com.mivorio.dev455392.app604548.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.ERROR_MESSAGE");
				if(errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
}
