package com.mivorio.dev455392.app604548;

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
 * The activity is the click listener for the control bar buttons and also the item-click and
 * context-menu listener of the playlist adapter; refreshList passes this activity for those roles
 * when it creates the adapter.
 */
public class Audio433447 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener,
        PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Request codes 1 to 3 pick the sound type for applySoundWithPermission and are reused as
     * runtime-permission request codes, so onRequestPermissionsResult can tell which sound type a
     * storage grant was for.
     */
    protected static final int RINGER_REQUEST_CODE = 1;
    protected static final int NOTIFICATION_REQUEST_CODE = 2;
    protected static final int ALARM_REQUEST_CODE = 3;
    /**
     * Identifies the return from the system write-settings screen in onActivityResult; its value
     * 50 stays clear of the sound codes 1 to 3 that share the pendingRequestCode handling.
     */
    protected static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Menu group ids tell onContextItemSelected which action was chosen, while the item id of each
     * entry carries the playlist position. onCreateTrackContextMenu adds entries in groups 1, 2,
     * 3, 4 and 6; onContextItemSelected also acts on groups 11 to 19.
     */
    protected static final int MENU_GROUP_SET_RINGTONE = 1;
    protected static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    protected static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    protected static final int MENU_GROUP_SHARE = 4;
    protected static final int MENU_GROUP_TRACK_INFO = 6;
    protected static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    protected static final int MENU_GROUP_DOWNLOAD = 12;
    protected static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    protected static final int MENU_GROUP_STREAM = 14;
    protected static final int MENU_GROUP_PLAY = 15;
    protected static final int MENU_GROUP_PAUSE = 16;
    protected static final int MENU_GROUP_STOP = 17;
    protected static final int MENU_GROUP_START_OVER = 18;
    protected static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;
    /**
     * Ids of the managed dialogs opened with showDialog; onCreateDialog builds each once and
     * onPrepareDialog refills it before every showing. They are a separate namespace from the
     * request codes even where the numbers coincide.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;

    /**
     * Text of the track info dialog's sections, written by setTrackInfo and read by
     * onPrepareDialog; all are saved in onSaveInstanceState and read back in onCreate, so an open
     * dialog reappears with the same content after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view; captured on save while the dialog
     * shows, reapplied in onPrepareDialog, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * True from the moment showTrackInfo schedules the info dialog until its OK button or a
     * cancel; onPrepareDialog leaves the views untouched while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Track whose details are being fetched; non-null between choosing Track info and the fetch
     * finishing, failing or being cancelled. Saved as a parcelable so a recreated activity knows a
     * fetch was underway.
     */
    AudioItem pendingTrackInfoItem;
    private View trackInfoView;
    /**
     * A stream URL that differsFromLastBadHtml compares against; when a live stream's URL equals
     * it, onPrepareDialog skips the metadata fetch and shows empty stream details. Declared
     * volatile so a write from any thread is visible to the main thread.
     */
    volatile String lastBadHtmlUrl;

    /**
     * The running track-info fetch, or null. Cancelled when the progress dialog is cancelled and
     * in onDestroy; cleared when info is shown or when the asset cannot be opened.
     */
    BaseLoadTask metadataTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the app-name resource has not been looked up yet; onCreate resolves it once and the
     * share fallbacks pass it to AppInfo.getAppName.
     */
    int appNameResId = -1;

    /**
     * Display rotation recorded in onCreate; stays -1 when no display is returned.
     */
    private int lastRotation = -1;

    /**
     * This screen's playlist. Null until onCreate builds it from resources or
     * PlaylistManagerReceiver receives a loaded or expanded one, so readers check it for null.
     */
    private Playlist playlist;
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none.
     * onServiceConnected or refreshList plays it once and resets it to -1, so a later connection
     * or reload does not start it again.
     */
    private int autoPlayTrack = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private StatusListener playbackCallbacks;
    /**
     * Last text put in the title bar through setTrackTitle, kept even when the view is absent;
     * saved across recreation and compared with the no_track string to decide whether a title may
     * be replaced.
     */
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * expands the refresh item. Saved across recreation because a playlist expansion can outlive
     * one activity instance.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * When true, track 0 starts once both the playlist and the service are ready; cleared after
     * the first such check in onServiceConnected or refreshList.
     */
    private boolean playFirstOnLoad;
    /**
     * Whether the track list comes from Audio433447_PlaylistManager rather than being built
     * inline; decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * Background task that reconciles cache entries; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The sound type (1 to 3) and playlist position waiting on a permission step; -1 in both means
     * nothing waits. Grants, refusals, cancels and completed sets each clear both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read again in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is true once the playback connection is live; serviceBinding marks a bind that
     * was requested and not yet cleared by onStop. onStart binds only when both are false, so a
     * repeated start does not bind twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Set from bindService's return value, so it turns true as soon as the bind request is
     * accepted, before the connection arrives.
     */
    private boolean cacheBound;

    /**
     * Per-action switches, checked twice: when the context menu is built and again when an entry
     * is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    private static final String PREFS_NAME = "com.mivorio.dev455392.app604548.AudioActivity";

    /**
     * When true the share item is pinned to the toolbar as an icon; when false it is removed from
     * the options menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Visibility that the next blink step applies to the current-time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so its posts run on the main looper;
     * showTrackInfo and the fetch failure paths post their UI work through it.
     */
    private final Handler handler = new Handler();

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast = null;

    // The color of toolbar text/icons, when they are active
    private int activeColor = -536870913;
    // The color of toolbar text/icons, when they are disabled
    private int inactiveColor = -536870913;
    /**
     * Background colour of the control bar, taken from the toolbar swatch; keeps its default until
     * a swatch colour arrives.
     */
    private int toolbarColor;

    // Toggles the current time display while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run applies blinkVisible and then flips it, so successive runs alternate the
            // current-time label between shown and hidden; stopBlinking makes it visible again
            // after stopping.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so after a pause or stop it ends on its own and refreshPlaybackUi must post it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the label then reads 0:00 instead of a
                // formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio433447.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * True only when external storage is in the MEDIA_MOUNTED state; startSetRingtone refuses to
     * set any sound otherwise.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Gate for most of the playback UI: true when the bound service's playlist matches this
     * screen's playlist. The service field is read once so both checks use the same reference.
     */
    private boolean isPlayingThisPlaylist() {
        AudioService service = audioService;
        return service != null
                && playlist != null
                && playlist.matches(service.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs the user's grant in the system settings screen,
     * checked with Settings.System.canWrite; earlier versions need no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no phone service,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio433447_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 means no background colour; the control bar then keeps its current background. The
        // foreground colour is passed on as is, -1 meaning resolve it from the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fgColor);
    }

    private void applyThemeColors(int fgColor) {
        // Without a swatch colour the active colour is the primary text colour of the toolbar
        // theme; when no toolbar theme is set, activeColor keeps its previous value.
        if (fgColor == -1) {
            int themeRes = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                fgColor = ThemeAttributes.getTextColorPrimary(ThemeAttributes.createThemedContext(this, themeRes));
                activeColor = fgColor;
            }
        } else {
            activeColor = fgColor;
        }

        // The inactive colour starts equal to the active one and is derived from it only when a
        // toolbar theme exists; shuffle and repeat use it until updateShuffleIcon and
        // updateRepeatIcon tint them by mode.
        inactiveColor = activeColor;
        int themeRes = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.createThemedContext(this, themeRes), activeColor);
        }

        ImageView playViewIcon = findViewById(R.id.play);
        if (playViewIcon != null) {
            playViewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseViewIcon = findViewById(R.id.pause);
        if (pauseViewIcon != null) {
            pauseViewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView seekTimeView = findViewById(R.id.time_current);
        if (seekTimeView != null) {
            seekTimeView.setTextColor(activeColor);
        }

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // This local lookup shadows the totalTimeView field and does not fill it; setTotalTime
        // caches the field on its own.
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker
            = new MivorioActivity.ParentChecker();

    @Override
    public void onPlaylistItemClick(int index) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read at each start so a preference change made while the activity was stopped
        // applies.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the service for playback
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so a second onStart, or playTrack before the connection
            // arrives, does not issue another bind.
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev455392.app604548.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too; on connect it switches to the shared cache file.
        if (!cacheBound) {
            // The cache service is bound independently of playback; a refused bind leaves
            // cacheBound false and the next onStart tries again.
            cacheBound = bindService(new Intent("com.mivorio.dev455392.app604548.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when their field is null; onStop unregisters them and
        // clears the fields, keeping registration paired with each start and stop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app604548.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app604548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app604548.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app604548.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app604548.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app604548.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app604548.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Uses whatever service reference is held; before the first connection it is null and the
        // bar shows the idle "no track" state, and onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps a reference to the service object; serviceRef.get() yields the
            // instance, which is cast and stored for direct calls.
            LocalBinder localBinder = (LocalBinder) binder;
            audioService = (AudioService) localBinder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            AudioService service = audioService;
            // Playback already paused on this playlist restarts the blinking time label, just as a
            // Paused broadcast would.
            if (service != null
                    && isPlayingThisPlaylist()
                    && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                // The service playlist wins, if there is one.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this screen's playlist without starting play. A matching
                // service playlist replaces the local one and is given to the adapter, so the
                // current index and state shown come from the service. A different, non-empty
                // service playlist is left untouched.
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

                // The explicit track from the intent takes precedence over playFirstOnLoad, and
                // both are cleared so the start happens once. For example, "AutoPlayTrack" 3 plays
                // track 3 and sets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // Icons are refreshed after connecting because currentShuffleMode and
            // currentRepeatMode can fall back to the service's modes.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference and methods keep
            // using it until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LocalBinder localBinder = (LocalBinder) binder;
            // Runs on every connection, including each rebind after onStart; the file switch is
            // issued before the merge-and-delete call.
            cacheService = (AudioCacheService) localBinder.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio433447_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache disconnect also drops playbackCallbacks.
            playbackCallbacks = null;
        }
    };

    private SeekBar.OnSeekBarChangeListener onSeekChanged
            = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags act. The service seeks only when it plays this playlist, but the
            // time label follows the thumb either way.
            if (fromUser && audioService != null) {
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Do nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Do nothing
        }
    };

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved when leaving the screen, unless the manager is already
        // saving or expanding it.
        if (playlistExpandable && !Audio433447_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The running cache sync is cancelled so it stops calling the cache service, which is
        // unbound just below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding, also of a bind still pending, resets both flags, so the next onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // cacheService is cleared with the flag, so actions between onStop and the next connection
        // take the startService fallbacks for cache work.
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

        // These views are looked up again after the next start; refreshPlaybackUi re-finds the
        // seek bar and setTrackTitle the title view.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Called by the adapter to build the context menu of a list item.
     *
     * @param menu     The menu being inflated.
     * @param position The position of the list item being examined.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty. Each entry's item id is the row position,
        // which onContextItemSelected reads back to find the track; the track info entry appears
        // only when the item exists.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs phone service; notification, alarm and share need only
        // their switches.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(MENU_GROUP_SET_RINGTONE,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(MENU_GROUP_SET_ALARM_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(MENU_GROUP_SHARE,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 is an entry without a track position, which is passed to the base class.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;

        // The item id carries the playlist index set in onCreateTrackContextMenu, and the group id
        // selects the action.
        int groupId = item.getGroupId();
        // Track info only records the item and opens the progress dialog; onPrepareDialog starts
        // the fetch when that dialog is shown.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        Intent serviceIntent;

        switch (groupId) {
            case MENU_GROUP_SET_RINGTONE:
                // The write-settings grant comes first: without it the user is asked and
                // onActivityResult continues the request; with it the storage-permission step runs
                // at once. Notification and alarm below follow the same path.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(RINGER_REQUEST_CODE, id);
                    } else {
                        requestSettingsPermission(RINGER_REQUEST_CODE, id);
                    }
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(NOTIFICATION_REQUEST_CODE, id);
                    } else {
                        requestSettingsPermission(NOTIFICATION_REQUEST_CODE, id);
                    }
                }
                break;

            case MENU_GROUP_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(ALARM_REQUEST_CODE, id);
                    } else {
                        requestSettingsPermission(ALARM_REQUEST_CODE, id);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The track's description text is shared; when it is empty the text
                            // falls back to listening_to with the app name.
                            String body = describeTrack(audioItem);
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    // Only cacheable, non-live tracks can be downloaded.
                    if (audioItem != null
                            && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        // Every call draws a fresh request code. With flags 0 a PendingIntent
                        // matching an existing one is returned with the old extras, so a reused
                        // code could carry an earlier track's index.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent names the track index, playlist id and the manager's
                        // action prefix, and nests a PendingIntent that reloads the playlist from
                        // its JSON file; the cache service receives it to start playback after the
                        // download.
                        Intent playIntent = new Intent("com.mivorio.dev455392.app604548.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev455392.app604548.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio433447_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev455392.app604548.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio433447_PlaylistManager.createLoadIntent(this, "Audio433447_playlist.json");
                        playIntent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same play
                            // PendingIntent to a started service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                serviceIntent = new Intent("com.mivorio.dev455392.app604548.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev455392.app604548.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev455392.app604548.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev455392.app604548.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null
                            && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download goes through a started
                        // service with AUTOPLAY false.
                        if (cacheService == null) {
                            serviceIntent = new Intent("com.mivorio.dev455392.app604548.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev455392.app604548.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev455392.app604548.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without one the choice is ignored.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENU_GROUP_STREAM:
            // Both stream and play start the track through playTrack.
            case MENU_GROUP_PLAY:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; otherwise the choice is ignored.
                if (audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case MENU_GROUP_START_OVER:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the service seeks to 0 and the saved progress resets;
                    // for any other track only the saved progress resets, which needs the cache
                    // service. The list is redrawn only when something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(id), 0);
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

            case MENU_GROUP_REMOVE_FROM_CACHE:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Without a bound cache service the deletion goes through a started
                        // service with a DELETE intent.
                        if (cacheService == null) {
                            serviceIntent = new Intent("com.mivorio.dev455392.app604548.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev455392.app604548.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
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
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // onStart registers its receivers with this manager, so it is set up here before any
        // start.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio433447_activity_title);

        // The music controls are inflated from a stub. With View.NO_ID the inflated view
        // keeps the id from its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        // If inflation yields no view the stub is hidden so it takes no space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached by updatePlayPauseButtons; otherwise they are looked
        // up now.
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

        ImageButton ctlButton = findViewById(R.id.prev);
        if (ctlButton != null) {
            ctlButton.setOnClickListener(this);
        }

        ctlButton = findViewById(R.id.next);
        if (ctlButton != null) {
            ctlButton.setOnClickListener(this);
        }

        ctlButton = findViewById(R.id.indicator_shuffle);
        if (ctlButton != null) {
            ctlButton.setOnClickListener(this);
        }

        ctlButton = findViewById(R.id.indicator_repeat);
        if (ctlButton != null) {
            ctlButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);

        // Optimizations for adapters with fixed rows.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote; a saved item awaiting info also counts as
        // pending track info, so the playlist load below does not use the 24-hour age limit.
        if (state != null) {
            trackInfoPending = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtmlUrl = state.getString("LastBad7Html");
            pendingTrackInfoItem = state.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackTitle = state.getString("TrackInfoTitle");
            trackAlbum = state.getString("TrackInfoAlbum");
            trackArtist = state.getString("TrackInfoArtist");
            trackYear = state.getString("TrackInfoYear");
            trackShoutcast = state.getString("TrackInfoShoutcast");
            trackDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // A saved status text is shown straight away, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent carries no track to play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // With the manager idle, an expandable playlist is loaded from its saved JSON with a
        // maximum age of 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 while track info is showing or
        // pending. A non-expandable playlist is built here from the four resource arrays and shown
        // at once.
        if (!Audio433447_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio433447_track_types,
                    R.array.Audio433447_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // The playlist is fully available within the APK.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio433447/playlist_1";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(
                        this,
                        R.array.Audio433447_track_files,
                        R.array.Audio433447_track_titles,
                        R.array.Audio433447_track_descriptions,
                        R.array.Audio433447_track_types
                );
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = currentShuffleMode();
                tracksBuilder.repeatMode = currentRepeatMode();
                // The class name serves as the playlist id; expandPlaylist uses the same id.
                tracksBuilder.id = this.getClass().getName();
                playlist = tracksBuilder.build();

                // Update the UI
                refreshList();
            }
        } else {
            // The manager is busy from an earlier instance. On a fresh start the expandable flag
            // is computed again; after recreation it came from the saved state. The result arrives
            // through PlaylistManagerReceiver once onStart registers it.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio433447_track_types,
                        R.array.Audio433447_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio433447_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the theme supply the foreground colour until a toolbar swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity caches each created dialog until removeDialog, so the track info view is
        // kept in a field for onPrepareDialog to fill.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling while a fetch runs stops it and removes the dialog, so the next Track
                // info builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless info is marked as showing and the view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView text = trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    text.setText(trackTitle != null && trackTitle.length() > 0
                            ? trackTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream and description sections all follow one rule:
                // with text, heading, divider and text are made visible; with null or empty text,
                // all three are hidden.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved scroll offset is posted so it applies after the new
                        // description has been laid out and the full scroll range exists.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The fetch starts when the progress dialog is prepared; with no item, the failure
                // notifier is posted instead of leaving the dialog waiting.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams get stream metadata, unless their URL equals the last bad one,
                    // in which case empty metadata is shown at once without a fetch.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new Audio433447_MetadataLoadCallback(this, item));
                            metadataTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        Audio433447_TrackInfoCallback listener = new Audio433447_TrackInfoCallback(this, item);
                        // Bundled tracks are opened from the APK assets at folder + "/" + file
                        // name, or the bare file name when the folder is null or empty; other
                        // tracks are fetched from their URI.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + fileName
                                        : fileName;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio433447_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio433447_TrackInfoFailureNotifier(this));
                }

                break;
        }
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Fetch state is cleared at once; the dialog swap is posted to the main-thread handler, so
        // it runs there whichever thread calls this.
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, the text filled, scroll reset and
                    // showingTrackInfo set before showDialog, because onPrepareDialog fills
                    // nothing while that flag is false.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    // The steps of the track info helpers: drop the finished fetch, open the info
    // scrolled to the top, and build the info dialog afresh.
    void clearTrackInfoState() {
        // The same two resets showTrackInfo performs before posting the dialog swap.
        metadataTask = null;
        pendingTrackInfoItem = null;
    }

    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void resetTrackInfoDialog() {
        // Removing the cached dialog makes the next showDialog call onCreateDialog again and
        // inflate a new view.
        removeDialog(DIALOG_TRACK_INFO);
    }

    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String details;
        // Metadata counts only when it is non-null and not the StreamMetadata.empty() object,
        // compared by reference.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog title is the track title, a blank line and the song,
            // e.g. "Radio One", two separators, then "Song A"; without one it is the track title
            // alone.
            trackTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            // The stream section lists online or offline status, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, one per line.
            details = getString(metadata.onlineStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackTitle = item.title;
            details = "";
        }
        // Stream details go into the shoutcast section; artist, album and year are always emptied
        // here, so those sections stay hidden, and the description comes from the item.
        trackShoutcast = details;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its share icon, or dropped entirely.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The spinner may have been requested before this menu existed; startProgressWhenReady
        // replays that request on the new refresh item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The sub-item matching the current mode is checked each time the menu opens; any
                // shuffle mode other than SEQUENTIAL checks "on".
                int subItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = sub.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int subItemId;
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks "off".
                switch (repeatMode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }

                item = sub.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean alreadyDone;

        // alreadyDone false hands the item to the base class as well.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                alreadyDone = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                alreadyDone = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                alreadyDone = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    alreadyDone = true;
                } else {
                    alreadyDone = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    alreadyDone = true;
                } else {
                    alreadyDone = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    alreadyDone = true;
                } else {
                    alreadyDone = false;
                }
                break;

            case R.id.share:
                String body = "";

                // With a prepared service the text is listening_to with the now-playing text
                // (unless it reads no_track), then a space and the current item's URI if
                // shareable. Without one the playlist's current item is described, and if both
                // give nothing the app name is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (body.length() > 0) {
                            body += " ";
                        }
                        body += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    body = describeTrack(playlist.getCurrentItem());
                }

                if (body.length() == 0) {
                    body = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(shareIntent);
                alreadyDone = true;
                break;

            case R.id.refresh:
                // The scroll position is stored before expanding, so refreshList scrolls back to
                // it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                alreadyDone = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as a started-service intent using the service's own
                    // stop action.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                alreadyDone = true;
                break;

            default:
                alreadyDone = false;
                break;
        }

        return alreadyDone || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the text inside listening_to. For example, title "Song", artist "A", album "B" and
     * year "1999" give "Song (A, B, 1999)" followed by a space and the URL. Without a title only
     * the URL is used, and with neither the result is empty.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            // A null or empty title makes the description the URI alone, or nothing when the URI
            // is also empty.
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present parts join in artist, album, year order; e.g. no artist, album "B" and
                // year "1999" give "Song (B, 1999)", and a year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        title += year;
                    }

                    title += ")";
                }

                // The URI is appended after a space only when the item reports a shareable URI.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            }
        }

        // An empty description stays empty so each caller can substitute its own fallback text.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted; the grant is queried again with canWriteSettings.
        // Granted, the saved sound request moves on to the storage step; refused, the pending
        // request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons still see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        // One listener handles both buttons and tells them apart by which; dismissal by back or an
        // outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    private void applySoundWithPermission(int requestCode, int itemIndex) {
        // The request is recorded first because permission prompts answer asynchronously; the
        // answer arrives in onRequestPermissionsResult or the dialog listeners, which read these
        // fields.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the user sees an explanation first and the
            // permission request follows only on OK, using the code still held in
            // pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio433447.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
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
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        // With storage permission already granted the sound is set at once and the pending fields
        // are cleared.
        switch (requestCode) {
            case RINGER_REQUEST_CODE:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_REQUEST_CODE:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_REQUEST_CODE:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGER_REQUEST_CODE:
                // An empty result array, as from an interrupted request, counts as refused. Each
                // branch uses the saved item index, since the callback brings only the request
                // code.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every answer, granted or not, so a later grant does
        // not replay an old choice.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void requestSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // OK opens the system page for this package's write-settings access; its return lands in
        // onActivityResult with WRITE_SETTINGS_REQUEST_CODE. Cancel or dismissal drops the pending
        // request.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent allowIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                allowIntent.setData(Uri.parse("package:com.mivorio.dev455392.app604548"));
                                startActivityForResult(allowIntent, WRITE_SETTINGS_REQUEST_CODE);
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void startSetRingtone(int itemIndex, int ringtoneType) {
        // Checks run in order and each failure shows its own toast and stops: storage mounted,
        // playlist present, valid item, not a live stream, and for ringtones phone service.
        // Notification and alarm sounds may be set without phone service.
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(itemIndex)
                ? playlist.getItem(itemIndex)
                : null;
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The item, playlist folder and sound type go to SetRingtoneService; its broadcasts arrive
        // at SetRingtoneReceiver, registered in onStart.
        Intent ringerIntent = new Intent(this, SetRingtoneService.class);
        ringerIntent.putExtra("com.mivorio.dev455392.app604548.SetRingtoneService.AUDIO_ITEM", item);
        ringerIntent.putExtra("com.mivorio.dev455392.app604548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringerIntent.putExtra("com.mivorio.dev455392.app604548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringerIntent);
    }

    private String getSoundTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display names for the error toasts; any other
        // value throws IllegalArgumentException, and each caller here passes one of the three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app604548.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev455392.app604548.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The item is written only while a fetch is pending; onCreate treats its presence as
        // pending track info.
        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtmlUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate reads 0. The key strings here must match those read in
        // onCreate.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled, and the pending item and service reference are dropped, as
        // the activity is destroyed.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is retained across a configuration change; onPause sets it back to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself goes through the manager's
        // static setter before the service starts.
        Intent intent = new Intent(
                "com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.action.SAVE",
                null,
                this,
                Audio433447_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", "Audio433447_playlist.json");
        Audio433447_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver expand from resources instead.
        Intent intent = new Intent("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.action.LOAD",
                null,
                this,
                Audio433447_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", "Audio433447_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio433447_PlaylistManager.class);
        // The manager is seeded with a playlist built without addTracks, carrying the name,
        // source, current modes and the class-name id, plus the four resource array ids;
        // SAVE_AFTER_EXPANDING asks it to store the result in the JSON file. The spinner shows
        // until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio433447/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.id = this.getClass().getName();
        Audio433447_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio433447_track_files);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio433447_track_titles);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio433447_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio433447_track_types);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", "Audio433447_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void showRefreshAction() {
        // Before the menu exists there is no item to expand, so the request is deferred through
        // startProgressWhenReady.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also cancels any deferred spinner request.
        startProgressWhenReady = false;
    }

    private void refreshList() {
        // The adapter is created on the first call and afterwards only receives the new playlist.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio433447));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the position stored by saveListPosition.
        restoreListPosition();
        // Pending autoplay starts only when the service is stopped, or is paused on a different
        // playlist. A paused service on this same playlist is not restarted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnLoad) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            // playFirstOnLoad is cleared even when the service state kept the track from starting.
            // Without a service both autoplay flags stay set for onServiceConnected.
            playFirstOnLoad = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Modes live in a named preferences file, separate from the getPreferences file that holds
        // the list position.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static final String REPEAT_MODE = "REPEAT_MODE";

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key reads as OFF; valueOf throws for a stored string that is not a RepeatMode
        // constant.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();

        // The stored preference wins whenever prefs exist; playlist, service and OFF are fallbacks
        // used only when prefs is null.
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

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key reads as SEQUENTIAL; valueOf throws for a stored string that is not a
        // ShuffleMode constant.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();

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

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0, the top, when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // -1, when no row is fully visible, is stored as 0. The player state and current index are
        // stored beside it when a playlist exists, and commit writes synchronously.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set before the lookup, so it changes even if no item is found.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item at that position nothing
        // plays.
        AudioItem audioItem = adapter != null
                ? (AudioItem) adapter.getItem(index)
                : null;
        if (audioItem == null) {
            return;
        }

        // Without a service reference only the current index changes. Otherwise the whole playlist
        // is handed over and a play intent with the index is started.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playerIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playerIntent.putExtra("com.mivorio.dev455392.app604548.extra.TRACK_INDEX", index);
            startService(playerIntent);
            // Clearing the cached title view makes refreshPlaybackUi take the title from the
            // service again.
            trackTitleView = null;

            // If the connection is gone, the play intent is reused to bind again; the UI then
            // refreshes in onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playerIntent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void refreshPlaybackUi() {
        // Re-found on every call since onStop clears it; without a seek bar nothing is updated.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        AudioService service = audioService;
        boolean samePlaylist = service != null && isPlayingThisPlaylist();
        // When the service does not play this playlist the bar is reset to idle: disabled, zero
        // times, no_track title, blinking stopped and rows redrawn.
        if (!samePlaylist) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        String title;
        int duration;

        // A prepared player sets the seek range to its duration. The title is taken from the
        // service only when none is showing or it reads no_track, so status and error text put
        // there by broadcasts survive.
        if (service.isPrepared()) {
            seekBar.setMax(service.getDuration());

            if (trackTitleView == null
                    || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                title = service.getNowPlayingText();
                setTrackTitle(title);
            }

            int currentPos = service.getCurrentPosition();
            // A position of -1 shows 0:00 and puts the bar at 0; the total time follows the same
            // rule for a duration of -1.
            title = currentPos != -1
                    ? TimeFormatter.format(currentPos)
                    : "0:00";

            if (currentPos != -1) {
                seekBar.setProgress(currentPos);
            } else {
                seekBar.setProgress(0);
            }

            setCurrentTime(title);

            duration = service.getDuration();
            title = duration != -1
                    ? TimeFormatter.format(duration)
                    : "0:00";
            setTotalTime(title);

            // Only a playing service restarts the once-a-second updater.
            if (service.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is attached only past the checks above, so the seek bar reacts to drags
        // once the service plays this playlist.
        seekBar.setOnSeekBarChangeListener(onSeekChanged);

        updatePlayPauseButtons(service.isPlaying());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playback of another playlist also shows the play button. Exactly one of play and pause
        // ends up visible.
        playing &= isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored at every pause so a reload or refresh can restore it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload: EXPANDED expands again from resources, SAVED reloads
        // the JSON with the 24-hour limit, and any other status changes nothing.
        if (playlistExpandable) {
            AdHelper.resumeAds();
            PlaylistStatus status = Audio433447_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        Intent serviceIntent;

        // Play hands the playlist to the service and starts the current index, or 0 without a
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev455392.app604548.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the local current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                serviceIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                serviceIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Tapping toggles between SEQUENTIAL and SHUFFLE, with a confirming toast.
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
            switch (repeatMode) {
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
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local playlist is reshuffled when shuffle turns on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        // The service playlist gets the same mode; it is shuffled only when it is not identical to
        // the local playlist, which was already shuffled above.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null
                        || !servicePlaylist.isIdenticalTo(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        // The mode is stored under PLAYLIST_MODE so currentShuffleMode returns it from now on.
        // Menu choices pass a null message and show no toast.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter and the local playlist directly; the stored
        // preference makes currentRepeatMode return it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SEQUENTIAL resets the drawable and tints it inactive; SHUFFLE keeps the drawable and
            // tints it active.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            // ONE_TRACK uses the repeat-one drawable and the other modes the plain repeat
            // drawable; OFF and unknown modes end tinted inactive, the two repeat modes active.
            switch (repeatMode) {
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        // One Toast is reused so quick taps replace its text instead of queueing toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    private void stopBlinking() {
        // Stopping may leave the label in its hidden phase, so it is made visible afterwards.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private boolean differsFromLastBadHtml(String urlString) {
        // A null URL counts as not differing, so it skips the fetch just like the last bad URL.
        return urlString != null && !urlString.equals(lastBadHtmlUrl);
    }

    // Carries the service's position and state over to a freshly loaded playlist
    // and hands that playlist to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // When the service playlist is not identical to the new one it must at least match
                // it; otherwise the service keeps its own playlist and nothing is handed over.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if the item there is the
                    // service's current item; otherwise the item is looked up in the new list,
                    // first as an item, then by URI. For example, a current track moved from
                    // position 4 to 2 in the reloaded list is found at 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOfItem(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not valid in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before being handed to the
                // service.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Runs off the main thread to reconcile the cache service's entries with files on disk and
     * with playback, returning whether any entry changed so onPostExecute can redraw the rows. It
     * reads the playlist, cache service and audio service through its activity field.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio433447 activity;

        @Override
        protected Boolean doInBackground(Object... objects) {
            boolean dataChanged = false;
            // With no playlist or cache service there is nothing to reconcile, and false is
            // returned.
            if (activity.playlist == null || activity.cacheService == null) {
                return dataChanged;
            }

            boolean cacheActionsAllowed = CacheSettings.isCacheActionsAllowed();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                // Without a match, AudioItem.empty() stands in as the current item, so no item
                // counts as current.
                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                // The loop checks isCancelled before each item, so onStop's cancel ends it between
                // items.
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String fileName = item.uri;
                    boolean isCurrentItem = item.isSameAs(currentItem);

                    if (activity.cacheService.hasCacheEntry(fileName)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);

                        // A pinned entry whose file is missing, or any pinned entry when cache
                        // actions are not allowed, is unpinned.
                        if (cacheItem.pinned) {
                            boolean fileExists = cacheActionsAllowed
                                    && activity.cacheService != null
                                    && cacheItem.filePath != null
                                    && cacheItem.filePath.length() > 0
                                    && new File(activity.cacheService.getFilePath(fileName)).exists();
                            if (!fileExists) {
                                activity.cacheService.setItemFlag(fileName, false);
                                dataChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = cacheActionsAllowed
                                    && activity.cacheService != null
                                    && cacheItem.filePath != null
                                    && cacheItem.filePath.length() > 0
                                    && new File(activity.cacheService.getFilePath(fileName)).exists();
                            if (fileExists) {
                                activity.cacheService.setItemFlag(fileName, true);
                            } else {
                                activity.cacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                            }
                            dataChanged = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With auto-download on, a queued cacheable non-live track starts
                        // downloading. A PLAYING or STREAMING mark on a track that is not the
                        // current one is turned to STOPPED.
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable()
                                    && !item.type.isLiveStream()) {
                                activity.cacheService.downloadFile(item.uri);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                && (!samePlaylist
                                || !isCurrentItem)) {
                            activity.cacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
                            dataChanged = true;
                        }
                    }

                    // The current track gets STREAMING or PLAYING while the service plays and
                    // PAUSED while it is paused; other service states leave it as it is.
                    if (samePlaylist
                            && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            activity.cacheService.setItemState(fileName,
                                    activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                            dataChanged = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemState(fileName,
                                    CacheItem.CacheState.PAUSED);
                            dataChanged = true;
                        }
                    }
                }
            } else {
                // Without a service only the file checks run; unpinned entries that are not
                // DOWNLOADED are skipped.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String fileName = item.uri;

                    if (activity.cacheService.hasCacheEntry(fileName)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);

                        if (cacheItem.pinned) {
                            boolean fileExists = cacheActionsAllowed
                                    && activity.cacheService != null
                                    && cacheItem.filePath != null
                                    && cacheItem.filePath.length() > 0
                                    && new File(activity.cacheService.getFilePath(fileName)).exists();
                            if (!fileExists) {
                                activity.cacheService.setItemFlag(fileName, false);
                                dataChanged = true;
                            }
                        } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                            continue;
                        } else {
                            boolean fileExists = cacheActionsAllowed
                                    && activity.cacheService != null
                                    && cacheItem.filePath != null
                                    && cacheItem.filePath.length() > 0
                                    && new File(activity.cacheService.getFilePath(fileName)).exists();
                            if (fileExists) {
                                activity.cacheService.setItemFlag(fileName, true);
                            } else {
                                activity.cacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                            }
                            dataChanged = true;
                        }
                    }
                }
            }

            return dataChanged;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled task leaves the list alone.
            if (isCancelled()) {
                return;
            }

            if (updated && activity.recyclerView != null) {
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
     * Reacts to the service's local broadcasts registered in onStart; each one is ignored unless
     * the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev455392.app604548.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app604548.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                String title;
                switch (playbackState) {
                    // Preparing shows the pause button at once and zeroes the position before the
                    // track starts.
                    case Preparing:
                        if (audioService != null) {
                            title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing reruns the full refresh, which restarts the progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // Stopped zeroes the bar and blanks the title, unless the title already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // All rows are redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app604548.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev455392.app604548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev455392.app604548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text arriving while the service is stopped and the
                // title is not no_track blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev455392.app604548.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev455392.app604548.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a missing message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts, registered in onStart: a loaded or expanded
     * playlist replaces the local one and is synced to the service and the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was on the old playlist, or had none, is decided before the
                // playlist is replaced.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // The current modes are read before the switch so the new playlist carries them
                // over.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio433447_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync runs before refreshList, so the adapter sees the index and state
                    // taken from the service.
                    syncServicePlaylist(playlist);

                    refreshList();

                    shuffleMode = currentShuffleMode();
                    updateShuffleIcon(shuffleMode);
                    repeatMode = currentRepeatMode();
                    updateRepeatIcon(repeatMode);

                    // The loaded playlist is written back through the manager.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // Playback already paused on this playlist restarts the blinking time label.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load except that savePlaylist is not called, since the expand
                // intent asked the manager to save; the spinner is hidden whether or not a
                // playlist arrived.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio433447_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    shuffleMode = currentShuffleMode();
                    updateShuffleIcon(shuffleMode);
                    repeatMode = currentRepeatMode();
                    updateRepeatIcon(repeatMode);

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev455392.app604548.Audio433447.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, hiding the spinner; valueOf throws for an
                // unknown status name.
                String statusName = intent.getStringExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
}
