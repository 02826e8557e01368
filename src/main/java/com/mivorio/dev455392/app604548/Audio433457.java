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
import android.content.res.AssetManager;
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
 * The activity is also the click listener for its control buttons and the item-click and
 * context-menu listener PlaylistAdapter calls back into, so all three roles work on the same
 * playlist, audioService and cacheService fields.
 */
public class Audio433457 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * Cache file the cache service is switched to as soon as cacheConnection connects; the
     * per-activity file named there is then merged into it.
     */
    private static final String AUDIO_CACHE_NAME = "audio_cache.dat";
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate resolves it once and the share paths use it to name the
     * app when there is no track text.
     */
    int appNameResId = -1;
    /**
     * Each receiver field is null exactly while that receiver is unregistered: onStart creates and
     * registers only when null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * These request codes double as the sound-type selector: setSoundWithPermission switches on
     * them, and onRequestPermissionsResult maps each back to its RingtoneManager type.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending sound choice.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog; DIALOG_GETTING_TRACK_INFO starts the lookup in onPrepareDialog,
     * and DIALOG_TRACK_INFO shows its result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The sound type and track chosen before a permission or settings round trip; -1 in either
     * means nothing is pending, and every exit path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * One file name serves the load, expand and save requests, so all three act on the same stored
     * playlist.
     */
    private static final String STANDARD_PLAYLIST_FILENAME = "Audio433457_playlist.json";
    /**
     * Named preference file holding the persisted repeat and shuffle modes, kept apart from the
     * activity's own getPreferences file that stores list position.
     */
    private static final String AUDIO_PREFERENCES_NAME = "com.mivorio.dev455392.app604548.AudioActivity";
    private static final String PERSIST_REPEAT_MODE = "REPEAT_MODE";
    private static final String PERSIST_PLAYLIST_MODE = "PLAYLIST_MODE";
    private Playlist playlist;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set true when the activity is retained for a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;
    /**
     * One Toast is reused by showToast, so rapid indicator taps replace the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint for controls; applyThemeColor replaces both values from the toolbar theme in
     * onCreate and again when the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound turns true only when the connection arrives, while serviceBindRequested turns
     * true as soon as bindService is called; onStart checks both so a second bind is not made
     * while the first is in flight, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Holds the result of bindService and is set again on connect; false after onStop, so the next
     * onStart binds again.
     */
    private boolean cacheBound;
    private CacheSession session;
    /**
     * Autoplay requests: autoPlayTrack comes from the launching intent, with -1 for none, and is
     * consumed by whichever of refreshPlaylistView or the player connection first has both a
     * playlist and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resource
     * arrays; it decides whether onStop saves and onRestart reloads, and survives rotation through
     * the saved state.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu is not built yet or the item was removed
     * because no refresh is offered.
     */
    private MenuItem refreshItem;
    /**
     * progressPending asks for the refresh spinner as soon as the menu item exists; refreshPending
     * decides whether the refresh item stays in the menu at all. Both survive rotation.
     */
    private boolean progressPending;
    private boolean refreshPending;
    /**
     * Gates for the context menu entries and the share toolbar action; each is checked when the
     * menu is built and again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-time blink; the blink runnable flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so its posts run on the main thread; track info results are
     * posted through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirrors the text last put in the title view, even when the view is missing, so it can be
     * saved and restored across rotation.
     */
    private String trackTitle;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cancelled and cleared in onStop so a running sync cannot outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState for
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Keys in the activity's own preferences file, written by saveListPosition; only the list
     * position is read back in this class.
     */
    private static final String EXTRA_PLAYLIST_POSITION = "listIndex";
    private static final String EXTRA_PLAYER_STATE = "playerState";
    private static final String EXTRA_CURRENT_TRACK = "currentTrack";
    /**
     * Bundle keys for the track info dialog, the status text and the refresh flags saved in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String EXTRA_BAD_7_HTML = "LastBad7Html";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String EXTRA_REFRESH_PENDING = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Passed to the playlist manager as the maximum age of the stored JSON; onCreate passes 0
     * instead when a track info dialog has to be restored. 24 × 60 × 60 × 1000 gives 86,400,000.
     */
    private static final int MAX_JSON_AGE = 86400000; //one day in milliseconds
    /**
     * Intent extra holding the track to start playing on launch; absent means -1, no autoplay.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_AUTOPLAY = "fromNotification";
    /**
     * Text shown by the track info dialog; package-private and saved across rotation so a dialog
     * that was open reopens with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view, captured on save and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; non-null means a lookup is pending or running, and a
     * restored non-null value makes onCreate treat a dialog as needing restoration.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    BaseLoadTask trackInfoTask;
    /**
     * True while the info dialog is shown; its OK and cancel handlers clear it, and
     * onPrepareDialog fills views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Declared volatile, so a value written on one thread is seen by reads on another;
     * differsFromLastBadHtml compares a stream uri against it before a metadata fetch is started.
     */
    volatile String lastBadHtmlUrl;
    /**
     * Save action sent to the playlist manager by savePlaylist.
     */
    private static final String ACTION_SAVE = "com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.action.SAVE";

    /**
     * Builds the event name from its category: "Audio" lower-cased plus "_event" gives
     * "audio_event".
     */
    private static String getAnalyticsEventName() {
        final String EVENT_CATEGORY = "Audio";
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio433457_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Encodes both the action and the track in every entry: the group id selects the action and
     * the item id is the track index, which onContextItemSelected reads back. An invalid index
     * leaves the menu empty, and the track info entry and item title header appear only when the
     * playlist holds an item at that index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            // group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that report a phone radio, matching
            // the check setTrackAsSound repeats later.
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index from the item id and the action from the group id; -1 as the id, and
     * any unknown group, go to the superclass. Groups 1 to 4 and 6 match the entries built in
     * onCreateTrackContextMenu, and groups 11 to 19 drive downloads, playback and cache progress
     * for the same index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            // Track info: trackInfoItem has to be set before showDialog, because onPrepareDialog
            // reads it to start the lookup; when the item is missing no dialog opens, yet the
            // selection still counts as handled.
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            // Set by actions that start playback; only those reach the analytics calls after the
            // switch.
            boolean trackEvent = false;
            switch (groupId) {
                case 1:
                    // When the app may already write system settings the storage-permission step
                    // runs at once; otherwise the user is first asked to grant write settings, and
                    // onActivityResult resumes with the same type and index.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
                        }
                    }
                    break;

                // Shares the item's now-playing text as plain text; an item with neither title nor
                // uri gives empty text, so the "listening to" line names the app instead.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        int errorId = -1;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                String text = getNowPlayingText(trackItem);
                                if (text.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appNameResId);
                                    text = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                        }
                        // Exactly one outcome per share: the chooser when an item was found,
                        // otherwise a toast naming the missing playlist or item.
                        if (intent != null) {
                            startActivity(intent);
                        } else if (errorId != -1) {
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Download then play, only for cacheable items that are not live streams: a
                // PendingIntent to the player's PLAY action carrying the index, player type,
                // playlist id, manager prefix, optional title and a nested PendingIntent that
                // reloads the saved playlist is handed to the cache service, which fires it when
                // the download completes.
                case 11: {
                    // download, then play when the download is done
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code; with flags 0 the
                            // system would otherwise return an existing matching PendingIntent
                            // with its old extras, so an earlier track index or playlist would be
                            // played.
                            int code = RequestCodes.next();
                            int flags = 0;
                            Playlist currentPlaylist = playlist;
                            String title = trackItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev455392.app604548.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev455392.app604548.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio433457_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev455392.app604548.extra.TITLE", title);
                            }
                            Intent playlistIntent = Audio433457_PlaylistManager.createLoadIntent(this, STANDARD_PLAYLIST_FILENAME);
                            PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), playlistIntent, flags);
                            playIntent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, code, playIntent, flags);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; when unbound the same
                                // request goes out as a DOWNLOAD intent with the autoplay intent
                                // attached, which starts the service.
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev455392.app604548.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev455392.app604548.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.mivorio.dev455392.app604548.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev455392.app604548.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                trackEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Download only: same cacheable and non-live checks as above, but no autoplay
                // intent, and AUTOPLAY false on the unbound path.
                case 12: {
                    // download
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev455392.app604548.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev455392.app604548.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev455392.app604548.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(trackItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; when unbound the selection is consumed
                // with no effect.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }

                // Both groups start the chosen track through playTrackAt, which also updates the
                // playlist cursor.
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    trackEvent = true;
                    break;

                // Pause and stop apply only when the service is playing this playlist and the
                // chosen row is its current track; startIndex and autoplay are reset first so the
                // service does not resume on its own.
                case 16:
                    // pause
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    // stop
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Back to start: on the service's current track it seeks to 0 and clears the
                // stored progress; on any other track it only clears the stored progress, which
                // needs the cache service. The list is redrawn so the row's progress display
                // updates.
                case 18: {
                    // back to the start of the track
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file through the bound service, or by a DELETE intent that
                // starts the service when unbound.
                case 19: {
                    // delete download
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev455392.app604548.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev455392.app604548.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCache(trackItem.uri);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            // The names are computed only for actions that started playback; the results are not
            // kept.
            if (trackEvent) {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Negative indices are ignored; any other index plays at once.
     */
    @Override
    public void onPlaylistItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: the controls stub is inflated before buttons are looked up, the list and
     * its layout manager exist before any playlist is shown, and saved state is restored before
     * the playlist source is chosen because it decides the age passed to the load request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio433457_activity_title);

        // Replaces the stub with the music controls layout; if inflation yields no view the stub
        // is hidden instead.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout file.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them later; the
        // other buttons are only wired to onClick.
        ImageButton button;
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource as not yet resolved.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when a track info dialog was open or a lookup was in progress; it makes the load
        // request accept no stored playlist age, passing 0 instead of MAX_JSON_AGE.
        boolean dialogRestoreNeeded = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            dialogRestoreNeeded = showingTrackInfo;
            lastBadHtmlUrl = savedInstanceState.getString(EXTRA_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(EXTRA_TRACK_INFO_ITEM);
            if (trackInfoItem != null) {
                dialogRestoreNeeded = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLLY, 0);

            // Restores the last status text into the title view before any service state arrives.
            String text = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (text != null) {
                setTrackTitle(text);
            }
            progressPending = savedInstanceState.getBoolean(EXTRA_PROGRESS_PENDING);
            refreshPending = savedInstanceState.getBoolean(EXTRA_REFRESH_PENDING);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
        }

        // Reads the autoplay track, -1 when absent; the pending flag for track 0 always starts
        // false here.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        }
        autoPlayPending = false;

        // If the playlist manager is already loading or expanding, no new request is made and the
        // result arrives through PlaylistManagerReceiver.
        boolean serviceLoadingPlaylist = Audio433457_PlaylistManager.isLoadingOrExpanding(this);
        if (!serviceLoadingPlaylist) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio433457_track_types, R.array.Audio433457_track_files);
            // An expandable playlist is requested from the manager, and the refresh entry is kept
            // in the menu so the user can expand it again.
            if (playlistExpandable) {
                refreshPending = true;
                loadPlaylist(!dialogRestoreNeeded ? MAX_JSON_AGE : 0);
            } else {
                // A fixed playlist is built straight from the resource arrays; its modes come from
                // getShuffleMode and getRepeatMode, so the persisted preferences win over any
                // defaults, and the id is set to the class name.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio433457/playlist_2";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio433457_track_files,
                        R.array.Audio433457_track_titles, R.array.Audio433457_track_descriptions,
                        R.array.Audio433457_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // After a restore the saved expandable flag is kept; only a fresh start recomputes it.
            // The spinner is requested if an expansion is running, and shows once the menu exists.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio433457_track_types, R.array.Audio433457_track_files);
            }
            if (Audio433457_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Asks the playlist manager to load the stored file, accepting it only when younger than
     * maxAgeMilliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.action.LOAD", null,
                this, Audio433457_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", STANDARD_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Saves everything the track info dialog and refresh spinner need to reappear after rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(EXTRA_TRACK_INFO_ITEM, trackInfoItem);
        }
        outState.putString(EXTRA_BAD_7_HTML, lastBadHtmlUrl);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise no offset is
        // written and onCreate reads back 0.
        View dialogView = showingTrackInfo ? trackInfoView : null;
        if (dialogView != null) {
            View scrollView = dialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(EXTRA_PROGRESS_PENDING, progressPending);
        outState.putBoolean(EXTRA_REFRESH_PENDING, refreshPending);
        outState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, trackTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * -1 means no swatch color, so the controls keep their background; the theme value goes on to
     * applyThemeColor either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int theme) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(theme);
    }

    /**
     * The share item is pinned to the toolbar when sharing is enabled. The refresh item is kept
     * only while refreshPending is set, and a spinner requested before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes: any shuffle mode other than
     * SEQUENTIAL checks the "on" entry, and repeat modes other than ONE_TRACK and ALL_TRACKS check
     * "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem topItem = menu.findItem(R.id.shuffle_mode);
        if (topItem != null) {
            SubMenu shuffleMenu = topItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem subItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        topItem = menu.findItem(R.id.repeat_mode);
        if (topItem != null) {
            SubMenu repeatMenu = topItem.getSubMenu();
            if (repeatMenu != null) {
                int subItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = repeatMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true; anything left unhandled, including both shuffle entries, also
     * reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        //handle our options here, pass unhandled to super
        switch (item.getItemId()) {
            // The list position is saved first so the reloaded list can scroll back to the same
            // row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Prefers what the service says is playing, skipping the no-track placeholder, and
            // appends the item's uri when shareable; with no prepared service it falls back to the
            // playlist's current item, and with no text at all to the app name. For example,
            // now-playing "Song" and a shareable uri give the listening_to text for "Song"
            // followed by a space and the uri.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameResId);
                    shareText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // Repeat entries need a playlist to count as handled; the shuffle entries apply the
            // mode but leave handled false.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Track info uses a freshly inflated view whose OK and cancel both clear showingTrackInfo. The
     * progress dialog's cancel stops a running lookup, forgets its item and removes the dialog so
     * the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * onPrepareDialog runs on every showDialog, so each time the progress dialog is shown a new
     * lookup starts for trackInfoItem. Every path of that case ends in a break, so it never falls
     * into the info case.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // A live stream is queried for metadata unless its uri equals lastBadHtmlUrl.
                    // In that case the dialog goes straight to empty metadata.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBadHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamMetadataFetcher.TrackLoadListener listener = new Audio433457_MetadataLoadCallback(this, item);
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                        break;
                    }
                    // Non-stream items get a TrackInfoListener; asset files are read through a
                    // file descriptor and anything else by uri.
                    String uri;
                    trackInfoItem = item;
                    TrackInfoListener listener = new Audio433457_TrackInfoCallback(this, item);
                    // Asset paths are prefixed with the playlist folder when one is set: folder
                    // "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetFileMetadataTask = new AssetInfoTask(listener);
                        trackInfoTask = assetFileMetadataTask;
                        AssetFileDescriptor source = null;
                        try {
                            uri = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                uri = audioFolder + "/" + uri;
                            }
                            AssetManager assets = getAssets();
                            // openFd throws for assets stored compressed as well as missing ones;
                            // the catch clears the lookup state and posts a fallback for the same
                            // item.
                            source = assets.openFd(uri);
                            assetFileMetadataTask.execute(new AssetFileDescriptor[]{source});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio433457_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are looked up by uri on a
                        // background task.
                        RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = metadataTask;
                        uri = item.uri;
                        metadataTask.execute(new String[]{uri});
                    }
                    break;
                } else {
                    // Without an item there is nothing to look up, so a failure notice is posted
                    // to the main thread.
                    if (handler != null) {
                        handler.post(new Audio433457_TrackInfoFailureNotifier(this));
                    }
                    break;
                }
            }
            // Fills the info dialog only while it is meant to be showing; each optional section's
            // heading, divider and text are shown together when the value is non-empty and hidden
            // together otherwise.
            case DIALOG_TRACK_INFO:
                View dialogView = showingTrackInfo ? trackInfoView : null;
                if (dialogView != null) {
                    TextView titleTextView = dialogView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = dialogView.findViewById(R.id.artist_heading);
                    View artistLine = dialogView.findViewById(R.id.artist_line);
                    TextView textView = dialogView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = dialogView.findViewById(R.id.album_heading);
                    View albumLine = dialogView.findViewById(R.id.album_line);
                    textView = dialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = dialogView.findViewById(R.id.year_heading);
                    View yearLine = dialogView.findViewById(R.id.year_line);
                    textView = dialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutCastHeading = dialogView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLine = dialogView.findViewById(R.id.shoutcast_line);
                    textView = dialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.GONE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descHeading = dialogView.findViewById(R.id.description_heading);
                    View descLine = dialogView.findViewById(R.id.description_line);
                    textView = dialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new description is laid
                            // out; scrolling earlier could be clamped to the old content height.
                            final ScrollView scroll = dialogView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * True for any non-null url that differs from lastBadHtmlUrl; null never differs.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtmlUrl);
    }

    /**
     * Counts a missing TelephonyManager as having a radio, so only a device that reports
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Play hands the service this playlist and starts at the playlist's current index, or index 0
     * without a playlist. Previous and next go to the service when it is on this playlist;
     * otherwise they only move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev455392.app604548.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Flips between SEQUENTIAL and SHUFFLE and toasts the new state.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each step.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Places a new playlist with the same name, id and current modes in the manager's shared slot,
     * then asks the manager to expand it from the resource arrays and save the result to the
     * standard file. The spinner runs until PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio433457_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio433457/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist toExpand = builder.build();
        Audio433457_PlaylistManager.setLoadedPlaylist(toExpand);

        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILES_RES_ID", R.array.Audio433457_track_files);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio433457_track_titles);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio433457_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio433457_track_types);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", STANDARD_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards hands it the new playlist, then restores the
     * saved scroll row. With both playlist and service present it consumes the autoplay request:
     * the track starts only if the service is stopped, or paused on a different playlist; with
     * autoPlayTrack 3 and the service paused on this playlist nothing starts, yet the request is
     * still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio433457));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean ourPlaylist = playlist.matches(audioService.getPlaylist());
                boolean startPlayback = audioService.isStopped();
                if (startPlayback || (audioService.isPaused() && !ourPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (!autoPlayPending) {
                // No autoplay request is pending, so playback is left alone.
                return;
            } else {
                boolean ourPlaylist = playlist.matches(audioService.getPlaylist());
                boolean startPlayback = audioService.isStopped();
                if (startPlayback || (audioService.isPaused() && !ourPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Saving in onPause keeps the list row even when the activity is killed without reaching
     * onStop.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        this.configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleView = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleView == RecyclerView.NO_POSITION) {
                firstVisibleView = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(EXTRA_PLAYLIST_POSITION, firstVisibleView);
                    if (playlist != null) {
                        editor.putString(EXTRA_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named file shared by every activity that opens it, unlike getPreferences, which is private
     * to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the stored row, 0 when none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(EXTRA_PLAYLIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks a configuration change so the flag is set until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the player service with a START action and the cache service, registers the three
     * local receivers, and refreshes the controls, which show the stopped state until the player
     * connection calls back and refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the player service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev455392.app604548.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too; on connect it switches to the shared cache file.
        if (!cacheBound) {
            // bindService returning false leaves cacheBound false, so the next onStart tries
            // again.
            cacheBound = bindService(new Intent("com.mivorio.dev455392.app604548.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers are registered with LocalBroadcastManager, so they only hear
        // broadcasts sent inside this app process.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app604548.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app604548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app604548.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app604548.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app604548.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app604548.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev455392.app604548.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        refreshPlayerControls();
    }

    /**
     * For manager-backed playlists, re-runs the last finished step: an expanded status expands
     * again and a saved status reloads with the normal age limit; any other status changes
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.shouldInterceptLoad();
            PlaylistStatus playlistStatus = Audio433457_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_JSON_AGE);
            }
        }
    }

    /**
     * Skips saving while the manager is busy saving or expanding; tears down in a fixed order:
     * sync task, player binding, cache binding, receivers, cached views, spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio433457_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only the request was made, since the connection may not have arrived
        // yet; both flags are cleared so onStart binds afresh.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the next refresh looks them up again; progressUpdater stops rescheduling once
        // seekBar is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * progressPending is read back by onCreateOptionsMenu, which starts the spinner once the item
     * exists.
     */
    private void showRefreshAction() {
        //if item is there, animate it, otherwise delay animating until it becomes available
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu build does not start a
     * stale spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * The current playlist is put in the manager's shared slot before the intent goes out, so it
     * is in place when the service handles SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE, null,
                this, Audio433457_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", STANDARD_PLAYLIST_FILENAME);
        Audio433457_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * With the service on this playlist, the seek bar is enabled, sized to the track duration and
     * positioned at the current offset, with -1 from either getter shown as "0:00", and
     * progressUpdater is scheduled each second while playing. Otherwise every control is reset and
     * the list redrawn.
     */
    private void refreshPlayerControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when no title is shown yet or
                    // the title is the no-track placeholder, so a title from a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String trackPosition = "0:00";
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        trackPosition = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(trackPosition);
                    trackPosition = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        trackPosition = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(trackPosition);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still plays this playlist; the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinkIndicator();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stores the text even when the view is missing, so it can be saved and shown later.
     */
    private void setTrackTitle(String title) {
        trackTitle = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause shows only while playing and the service is
     * on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean displayPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the paused-state blink and leaves the elapsed time visible.
     */
    private void resetBlinkIndicator() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private int displayRotation = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True whenever the service's playlist matches this one, whether playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * On connect: takes the service from the binder, refreshes controls and blinks the time if
     * paused. An empty service playlist receives this one; a matching one replaces the local
     * playlist so both share the same order and cursor; any other playlist is left playing.
     * Autoplay is then honoured and the indicators updated.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
            serviceBound = true;

            refreshPlayerControls();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                //check for autoplay
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Moves the playlist cursor, then plays only when the adapter has an item at that index and a
     * service exists; the PLAY intent carries the index. If the service is not yet bound the same
     * intent is used to bind it, otherwise the controls refresh immediately.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev455392.app604548.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;

            // Connect to the player service
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Cancels a running info lookup so its result does not reach the destroyed activity, and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Updates the seek bar and elapsed time once, then reschedules itself one second later only
     * while the service is still playing and the seek bar exists.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick flips the elapsed time's visibility: with blinkOn false it hides and sets blinkOn
     * true, and the next tick shows it again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (blinkOn) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Switches the bound cache service to the shared cache file first, then merges the
     * per-activity cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile(AUDIO_CACHE_NAME);
            cacheService.mergeAndDelete("Audio433457_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            session = null;
        }
    };

    /**
     * A titled item gives its title with album, artist and year in brackets, then the uri when
     * shareable: "Song", album "A" and year "1999" give "Song (A, 1999)". An untitled item gives
     * just its uri. The result is wrapped in listening_to, or "" when nothing was found.
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * May be called from a lookup callback; the lookup state is cleared at once and the dialog
     * work is posted to the main thread, where the progress dialog is removed and the info dialog
     * shown.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final AudioItem itemToShow = item;
            final StreamMetadata metadataToShow = metadata;
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Metadata is compared by reference with StreamMetadata.empty(); for real
                    // metadata the song title is added below the item title after a blank line,
                    // and status, listener and bitrate lines fill the stream section.
                    if (metadataToShow != null && metadataToShow != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = metadataToShow.getSongTitle().length() > 0 ? itemToShow.title + newLine + newLine + metadataToShow.getSongTitle() : itemToShow.title;
                        // A non-zero onlineStatus reads as online.
                        trackInfoShoutcast = getString(metadataToShow.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadataToShow.currentListeners, metadataToShow.uniqueListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadataToShow.peakListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadataToShow.maxListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadataToShow.bitrate);
                    } else {
                        trackInfoTitle = itemToShow.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so only title, stream
                    // section and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemToShow.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(itemToShow.uri);
                }
            });
        }
    }

    // The steps of the track info helpers: drop the finished lookup, open the info
    // scrolled to the top, and build the info dialog afresh.
    void clearTrackInfoState() {
        // Drops the finished lookup's task and item.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void refreshTrackInfoViews() {
        // Opens the next info dialog scrolled to the top.
        trackInfoScrollY = 0;
    }

    void resetTrackInfoDialog() {
        // Removes the cached info dialog so the next showDialog inflates a new one.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * SHUFFLE tints the button with the active color; SEQUENTIAL resets the icon and uses the
     * inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = inactiveColor;
            switch (shuffle) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the local playlist and the service's playlist; the service's order is reshuffled
     * only when it does not already match the local order. The mode is persisted so getShuffleMode
     * returns it, and a toast shows when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldGenerateMap = true;
                if (playlist != null && servicePlaylist.hasSameShuffleOrder(playlist)) {
                    shouldGenerateMap = false;
                }
                if (shouldGenerateMap) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PERSIST_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the active color,
     * OFF with the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color = inactiveColor;
            switch (repeat) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the button, persists the mode and
     * toasts when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PERSIST_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored value wins whenever the preference file is available, since a missing key reads
     * as SEQUENTIAL; the playlist and service fallbacks only apply when getAudioPreferences
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same rule as getShuffleMode: a stored or default OFF value wins whenever the preference file
     * is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String s = preferences.getString(PERSIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }
        return repeatMode;
    }

    /**
     * A missing key reads as SEQUENTIAL; valueOf throws for a stored name that is not a
     * ShuffleMode.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String s = preferences.getString(PERSIST_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }
        return shuffleMode;
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * -1 takes the active color from the toolbar theme's primary text color, keeping the old color
     * if the theme attribute is unset; any other value is used as given. The inactive color is
     * derived from the active one through the same theme, or equals it without one, and both are
     * applied to every control.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int textTheme = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
            if (textTheme != 0) {
                color = ThemeAttributes.getTextColorPrimary(ThemeAttributes.createThemedContext(this, textTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int textTheme = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
        if (textTheme != 0) {
            Context themedContext = ThemeAttributes.createThemedContext(this, textTheme);
            inactiveColor = ThemeAttributes.getInactiveColor(themedContext, activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Records the pending choice, then asks for storage permission when missing, showing a
     * rationale first when Android asks for one; the request code is the sound type, so
     * onRequestPermissionsResult knows which sound to set. With permission already granted the
     * sound is set at once and the pending choice cleared.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio433457.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, onClickListener, onCancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }
        switch (ringtoneType) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the choice and asks the user before opening the system write-settings screen for
     * this app; declining or cancelling clears the pending choice.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // That settings action expects a "package:" uri naming the app whose
                        // permission is being changed.
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app604548"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Before Android M no runtime check exists, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Resumes the pending sound choice only when the user granted write settings and both pending
     * values are set; every result still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the request code back to a RingtoneManager type and sets the sound only when the first
     * result is granted; pending values are cleared for every code, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type = RingtoneManager.TYPE_RINGTONE;
                    setTrackAsSound(pendingTrackIndex, type);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type = RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(pendingTrackIndex, type);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAsSound(pendingTrackIndex, type);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and a phone radio for ringtones; each failure shows its own toast. Otherwise
     * SetRingtoneService gets the item, playlist folder and type.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                boolean legalIndex = playlist.isValidIndex(trackIndex);
                if (legalIndex) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String format = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType));
                        Toast.makeText(this, format, Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev455392.app604548.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev455392.app604548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev455392.app604548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String format = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType));
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Throws for types other than the three RingtoneManager constants; every caller in this class
     * passes one of those.
     */
    private String getSoundTypeLabel(int type) {
        final int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    // Hands the loaded playlist to the audio service, keeping the track and state the service is on.
    private void updateServicePlaylist(Playlist loadedPlaylist) {
        // A service with no playlist simply receives the loaded one. If the service playlist is
        // not identical to ours and does not match the loaded one, the service keeps playing its
        // own and nothing changes.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the playing item;
                    // otherwise the playing item is searched for in the loaded playlist, first as
                    // an item and then by uri, and -1 is used when nothing is playing.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentTrack = loadedPlaylist.indexOfItem(playingItem);
                            if (currentTrack == -1) {
                                currentTrack = loadedPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The loaded playlist takes over the service's playback state before it replaces
                // the service's playlist.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles each track's cache entry on a background thread: cache flags are checked against
     * the offline-cache setting and the file on disk, queued items are downloaded when
     * auto-download is on, and with a service present playback states are brought in line. The
     * activity field must be set before execute, and the result says whether the list needs
     * redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio433457 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean offlineCacheAllowed = CacheSettings.isOfflineCacheAllowed();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead, so no item counts as the one playing.
                    AudioItem audioItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int childCount = activity.playlist.size();
                    for (int i = 0; i < childCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playingCurrentStream = item.isSameAs(audioItem);
                            if (activity.cacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached entry loses its flag when offline caching is not
                                    // allowed or its file is missing.
                                    boolean recrossedOfflineCacheLine = !offlineCacheAllowed;
                                    if (!recrossedOfflineCacheLine) {
                                        boolean fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
                                        recrossedOfflineCacheLine = !fileExists;
                                    }
                                    if (recrossedOfflineCacheLine) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean crossedOfflineCacheLine = offlineCacheAllowed;
                                    if (crossedOfflineCacheLine) {
                                        boolean fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
                                        crossedOfflineCacheLine = fileExists;
                                    }
                                    if (crossedOfflineCacheLine) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrentPlaylist || !playingCurrentStream) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingCurrentPlaylist && playingCurrentStream) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the cache-flag and file checks run; playback
                    // states are left alone.
                    int childCount = activity.playlist.size();
                    for (int i = 0; i < childCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean recrossedOfflineCacheLine = !offlineCacheAllowed;
                                    if (!recrossedOfflineCacheLine) {
                                        boolean fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
                                        recrossedOfflineCacheLine = !fileExists;
                                    }
                                    if (recrossedOfflineCacheLine) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean crossedOfflineCacheLine = offlineCacheAllowed;
                                    if (crossedOfflineCacheLine) {
                                        boolean fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
                                        crossedOfflineCacheLine = fileExists;
                                    }
                                    if (crossedOfflineCacheLine) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object value) {
            Boolean changed = (Boolean) value;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Ignores every broadcast while the service is on another playlist. State changes reset or
     * update the controls and redraw the list, with Paused starting the time blink; position
     * updates move the seek bar; now-playing text goes to the title; errors show their message in
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev455392.app604548.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app604548.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkIndicator();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlinkIndicator();
                        // A stopped player clears a real title but leaves the no-track placeholder
                        // in place.
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        resetBlinkIndicator();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app604548.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev455392.app604548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String seekText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(seekText);
                }
            } else if ("com.mivorio.dev455392.app604548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track placeholder; real text is dropped while the
                // player is stopped and a real title is showing.
                String trackText = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.NOW_PLAYING_TEXT");
                if (trackText != null && trackText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                        trackText = "";
                    }
                } else {
                    trackText = getString(R.string.no_track);
                }
                setTrackTitle(trackText);
            } else if ("com.mivorio.dev455392.app604548.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev455392.app604548.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the persisted modes, sync it to
     * the service and redraw; LOADED also saves and refreshes controls, EXPANDED hides the
     * spinner. NOT_LOADED starts an expansion, and only an ERROR_EXPANDING status stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist: && binds tighter, giving "no service, or a service whose playlist
                // exists and does not match ours".
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managedPlaylist = Audio433457_PlaylistManager.getLoadedPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving after a load keeps the stored file current with the modes just
                    // applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managedPlaylist = Audio433457_PlaylistManager.getLoadedPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev455392.app604548.Audio433457.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered for both the success and error broadcasts of SetRingtoneService; neither changes
     * any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app604548.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev455392.app604548.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }
}
