/*
 * Shows a screen listing audio tracks with a player bar (play, pause, previous, next, shuffle,
 * repeat, seek bar, times) that controls a bound AudioService, while a bound AudioCacheService
 * records downloaded copies. The list is built from resource arrays or, when expandable, requested
 * from Audio438309_PlaylistManager, whose replies reach PlaylistManagerReceiver as local
 * broadcasts; AudioServiceReceiver follows the player. All of these share the playlist field and
 * the audioService reference, and isCurrentQueue decides whether the bar reflects this list.
 * onStart binds and registers, and onStop undoes both, so either service may be unset in any
 * callback.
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

public class Audio438309 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener,
               PlaylistAdapter.PlaylistContextMenuListener {

    private static boolean trackInfoEnabled = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable passes it this
     * activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Resource id of the app name; -1 means it has not been looked up yet, and onCreate then fills
     * it from AppInfo. The share actions use it to build the fallback text when a track gives
     * nothing to share.
     */
    int appNameResId = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last toolbar color reported to onToolbarSwatchReady, which also paints it as the background
     * of the music controls bar.
     */
    private int toolbarColor;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Root of the track info dialog's content, inflated when dialog 2 is created; onPrepareDialog
     * fills its rows and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Whether the track info dialog is open. This flag and the trackInfo fields below are saved in
     * onSaveInstanceState and read back in onCreate, so a recreated screen can fill the dialog
     * again with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), read there by
     * onPrepareDialog, and cleared when the fetch ends or is cancelled. When it is found in saved
     * state, onCreate requests the playlist with a zero maximum age.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the screen
     * can cancel it.
     */
    BaseLoadTask trackInfoTask;
    /**
     * A stream URI whose metadata is not fetched: when a live item's URI equals it,
     * onPrepareDialog shows the info dialog with empty metadata instead. Because the field is
     * volatile, a write from any thread is visible to the main thread.
     */
    volatile String lastBadHtmlUrl;

    /**
     * When true, the next chance to start playback (service connection or refreshPlaylistView)
     * plays track 0 once and then clears the flag. onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * expands the refresh item. It survives recreation through instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track resource arrays. It decides whether onCreate
     * loads the list through the manager, whether onStop saves it, and whether onRestart asks the
     * manager again.
     */
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * The refresh menu item, or null before the menu is created or when the item was removed;
     * showRefreshAction and hideRefreshAction check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * These two hold a ringtone, notification or alarm request across permission dialogs and the
     * system settings screen: the request code (1 to 3) and the track position. -1 in both means
     * nothing is pending, and every path that ends a request resets both together.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Text last given to showTrackTitle, kept even when the title view is missing. Comparing it
     * with the no_track string decides whether later updates may replace it, and it is saved in
     * instance state.
     */
    private String statusText;

    /**
     * Service instance taken from the binder on connection; null until then and again after
     * onDestroy. onServiceDisconnected leaves it set.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared in onStop. Code that uses it falls back to
     * sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * The list this screen shows. It is replaced by the resource builder in onCreate, by the
     * manager's broadcasts, and by the service's own queue object when onServiceConnected finds
     * that the two match.
     */
    private Playlist playlist;

    private AudioCacheApi cacheBinder;
    private boolean cacheBound;

    /**
     * These views are looked up lazily by the show methods. onStop clears trackTitleView and
     * seekBar, and playTrackAt clears trackTitleView, so the next update finds them again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop,
     * so non-null means registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and for indicators in an off mode; both tints start equal and are
     * recomputed by applyToolbarColors.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;

    /**
     * serviceBound is true between connection and disconnection; serviceBindRequested marks a
     * bindService call already made. Checking both in onStart keeps the screen from binding twice,
     * and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the context menu entries and for pinning share to the toolbar; all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuActionEnabled = true;

    /**
     * Phase of the paused-time blink; the blink runnable flips it on every tick.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it from the track info
     * helpers run there and may touch views.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Track to start, taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It
     * is used once, by onServiceConnected or refreshPlaylistView, whichever first finds both the
     * playlist and the service ready.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Builds the share text for one item. Example: title "Song", artist "Band", year "1999" and no
     * album give "Song (Band, 1999)". A space and the URI follow when the item has a shareable
     * URI, and the whole is wrapped by the listening_to string. Without a title, only the URI is
     * used and the shareable check is skipped. A null item, or one with neither, yields an empty
     * text.
     */
    private String describeTrack(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                itemTitle = title;
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;

                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;

                // An artist, when present, leads the parentheses. Without one the album leads:
                // album "Live" and year "2001" give "Song (Live, 2001)", and a year alone gives
                // "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasAlbum) {
                            itemTitle += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else if (hasYear) {
                        itemTitle += itemYear;
                    }
                    itemTitle += ")";
                }

                if (item.hasShareableUri()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            }
            else {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    itemTitle = item.uri;
                }
            }
        }

        return itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
    }

    /**
     * Empty override, so the base class's handling of this callback is not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns "audio_event": the lowercased word followed by the suffix.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the sound name used in error toasts. Any value other than the
     * three types throws, so callers must pass one of them.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Stores the request as pending first, then acts at once if storage write permission is held
     * and clears the pending state afterwards. Otherwise it either explains with a dialog or asks
     * directly, using the request code (1 to 3) as the permission request code so that
     * onRequestPermissionsResult can map the answer back to a sound type. With permission held, an
     * unknown request code does nothing except clear the pending state.
     */
    private void requestSoundSetting(final int requestCode, final int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
            case REQUEST_RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION_SOUND:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM_SOUND:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
        else {
            // When the system reports that a reason should be shown first, the dialog's OK asks
            // for the permission, and Cancel or dismissal drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Passes the pending type rather than requestCode; the two are equal
                        // unless another request replaced the pending one while the dialog was
                        // open.
                        ActivityCompat.requestPermissions(Audio438309.this,
                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                          pendingRingtoneType);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }};

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                };

                showChoiceDialog(getString(
                                 R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream and, for ringtones only, that the device can make
     * calls. Each failure shows a toast and stops. Only then does SetRingtoneService get the item,
     * the playlist folder and the type; its outcome comes back as broadcasts to
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (!isExternalStorageReady()) {
            String soundType = getSoundTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, soundType);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid position gives a null item, which is reported with the same toast as a
        // missing item.
        AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (trackItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (trackItem.type.isLiveStream()) {
            String soundType = getSoundTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_live_stream, soundType);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed on devices without a phone radio; only
        // ringtones are refused there.
        if (!deviceHasVoice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Audio438309.this,
                                   SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev455392.app604548.SetRingtoneService.AUDIO_ITEM", trackItem);
        intent.putExtra("com.mivorio.dev455392.app604548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev455392.app604548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * The saved preference wins. loadSavedShuffleMode returns non-null whenever preferences exist,
     * because it falls back to SEQUENTIAL, so the playlist, service and SEQUENTIAL fallbacks below
     * matter only when getPlayerPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Follows the same order as getShuffleMode: the saved preference (OFF if none is stored), then
     * the playlist, then the service, and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Stops the blink and forces the time label visible, so a stop that lands on an invisible
     * phase cannot leave the label hidden. timeBlinkVisible is not reset, so the next blink
     * continues from the phase where it stopped.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible. resetTimeBlink stops
     * it and leaves the label visible.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
        // Example: timeBlinkVisible starts false, so the first tick hides the label and sets the
        // flag true; the next tick shows the label and sets it false.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(timeBlinkVisible ?
                View.VISIBLE : View.INVISIBLE);
            timeBlinkVisible = ! timeBlinkVisible;
        }
        }
    });

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog with back or an outside touch goes to the cancel listener instead.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Used when the app lacks the system write-settings right. OK opens the system screen for this
     * package with request code 50, and onActivityResult then picks the pending request up again;
     * Cancel or dismissal drop it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
             switch (which) {
             case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev455392.app604548"));
                startActivityForResult(intent, 50);
                break;

             case DialogInterface.BUTTON_NEGATIVE:
             default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
             }
        }};

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
             public void onCancel(DialogInterface dialog) {
             pendingRingtoneType = -1;
             pendingTrackIndex = -1;
        }};

        showChoiceDialog(getString(
                         R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Only the mounted state counts; read-only or missing storage reports not ready.
     */
    private static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android 6.0 this right is granted at install time, so no check is made.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A phone type of NONE means the device has no voice radio, as on Wi-Fi-only tablets. When no
     * telephony service is returned, the device is treated as voice-capable.
     */
    private boolean deviceHasVoice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when a service is connected and its queue matches this screen's playlist. Player
     * bar updates, broadcast handling and previous/next all depend on this, so playback from a
     * different list never shows here.
     */
    private boolean isCurrentQueue() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * statusText is updated even when the view is missing, so instance state and later comparisons
     * still see the text.
     */
    private void showTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void showTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * When the service holds this list's queue, the bar is enabled and, once the player is
     * prepared, set from the service's duration and position; -1 from either shows 0:00. Otherwise
     * the bar is disabled, the labels reset to 0:00 and "no track", and the list is redrawn.
     * recyclerView is read without a null check, so this relies on onCreate having set it.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentQueue()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when no title view is cached, no text was shown,
                    // or the placeholder is up, so an error message or a title set by a broadcast
                    // stays in place.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        showTrackTitle(nowPlaying);
                    }
                    int position = audioService.getCurrentPosition();
                    String timecode;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timecode = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timecode = "0:00";
                    }
                    showCurrentTime(timecode);
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timecode = TimeFormatter.format(duration);
                    }
                    else {
                        timecode = "0:00";
                    }
                    showTotalTime(timecode);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second position loop; positionUpdater posts itself
                        // again for as long as the service reports playing.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when this list is the service's queue; the time
                // label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentQueue()) {
                            audioService.seekTo(progress);
                        }
                        String timecode = TimeFormatter.format(progress);
                        showCurrentTime(timecode);
                    }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                showCurrentTime("0:00");
                showTotalTime("0:00");
                showTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Marks the index in the playlist. Then, if the adapter has an item there and a service
     * instance exists, it hands the playlist to the service and sends the service's play action
     * with the index. If the service reference is left over from a disconnection, it binds again;
     * otherwise it refreshes the bar at once. Nothing plays before onServiceConnected has set
     * audioService.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
            (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // startIndex 0 and autoplay off keep the service from starting a track on its own;
                // the explicit index in the intent chooses the track.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                String playAction = audioService.getPlayAction();
                Intent intent = new Intent(playAction, null, Audio438309.this,
                                           audioService.getClass());
                intent.putExtra("com.mivorio.dev455392.app604548.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Cleared so that refreshPlayerUi looks the title view up again and, finding it
                // unset, writes the service's now-playing text.
                trackTitleView = null;
                if (! serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * A playing service counts only when it plays this list, so playback from another list shows
     * the play button here. Exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentQueue();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat drawable and differ only by tint (inactive versus
     * active); ONE_TRACK has its own drawable. Any other value is drawn like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                                                           R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                                                           R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                                                           R.drawable.ic_repeat_black_24dp));
                    int colorId = ThemeAttributes.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(colorId);
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                                                           R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the drawable already shown; SEQUENTIAL and any other
     * value set the plain shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                                                             R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                                                             R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes with the preference first, so the icons show the saved choice even before a
     * playlist or service exists.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Applies the mode to the local playlist (shuffling it when shuffle is turned on), then to the
     * service's queue, then to the icon and the preferences. commit writes synchronously, so a
     * read right afterwards sees the new value. A toast appears only for a non-empty message; the
     * menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceQueue = audioService != null ? audioService.getPlaylist() : null;
        if (serviceQueue != null) {
            serviceQueue.shuffleMode = mode;
            // The service queue is reshuffled only when there is no local list or
            // hasSameShuffleOrder reports a different order, so a queue whose order already agrees
            // with the freshly shuffled local list keeps that order.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || ! serviceQueue.hasSameShuffleOrder(playlist))) {
                serviceQueue.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Unlike setShuffleMode, this tells the service through setRepeatMode instead of changing its
     * queue's field. The preference is written with commit, and the toast follows only for a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * An unset key yields OFF. valueOf throws IllegalArgumentException if the stored text names no
     * constant, so renaming a constant breaks reading older preferences.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Same scheme as loadSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        return shuffleMode;
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(msg);
            toast.show();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio438309_activity_title);
    }

    /**
     * Codes 1 to 3 come from requestSoundSetting. Only the first result is checked because a
     * single permission is requested. The pending request is cleared whatever the outcome,
     * including for codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. The result code is ignored
        // and the right is checked directly; when it is granted, the pending request continues
        // into requestSoundSetting, which may still ask for storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestSoundSetting(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared checker with this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * -1 means no toolbar color was found, which leaves the controls bar background unchanged; the
     * text color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * With -1, the primary text color of the toolbar theme becomes the active tint when that theme
     * attribute resolves; otherwise the current tint stays. The inactive tint is derived from the
     * active one through the same theme, or equals it when there is no theme. Transport buttons,
     * title and times get the active tint. The shuffle and repeat indicators start with the
     * inactive tint until updateShuffleIcon and updateRepeatIcon tint them by mode.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int colorTheme = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
            if (colorTheme != 0) {
                color = ThemeAttributes.getTextColorPrimary(
                    ThemeAttributes.createThemedContext(this, colorTheme));
                activeIconColor = color;
            }
        }
        else {
            activeIconColor = color;
        }
        inactiveIconColor = activeIconColor;

        int colorTheme = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            inactiveIconColor = ThemeAttributes.getInactiveColor(
                ThemeAttributes.createThemedContext(this, colorTheme), activeIconColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }


    /**
     * Brings the cache service's records for every playlist item in line with the files on disk
     * and with what the player is doing, off the main thread. Its activity field must be set
     * before execute. doInBackground returns whether anything changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio438309 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean updating = false;

            // Without a playlist or a bound cache service nothing is checked, and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean useCacheQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentQueue = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When this list is not the service's queue, items are compared with
                    // AudioItem.empty() instead of the playing item.
                    AudioItem currentItem = isCurrentQueue ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // isCancelled is tested before each item, so a cancel from onStop stops the
                    // loop between items.
                    for (int i = 0; i < numItems && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A cached entry whose file is gone, or any cached entry while
                                // caching is off, loses its cached flag. Example: an entry with
                                // filename "a.mp3" whose getFilePath(url) does not exist gets
                                // setItemFlag(url, false).
                                if (cacheItem.cached) {
                                    boolean hasLocalCache = useCache &&
                                            activity.audioCacheService != null &&
                                            cacheItem.filename != null &&
                                            cacheItem.filename.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(url)).exists();
                                    if (! hasLocalCache) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updating = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download that is not yet flagged gets its flag
                                    // when the file exists; otherwise its state falls back to
                                    // NONE. Both outcomes count as a change.
                                    boolean hasLocalCache = useCache &&
                                            activity.audioCacheService != null &&
                                            cacheItem.filename != null &&
                                            cacheItem.filename.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(url)).exists();
                                    if (hasLocalCache) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url,
                                                                     CacheItem.CacheState.NONE);
                                    }
                                    updating = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on,
                                // and never for live streams or for items that are not cacheable.
                                if (useCacheQueue &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Rows still marked playing or streaming that are not the
                                    // current item of this queue are set to STOPPED.
                                    if (! isCurrentQueue || ! isCurrentItem) {
                                        activity.audioCacheService.setItemState(url,
                                                                     CacheItem.CacheState.STOPPED);
                                        updating = true;
                                    }
                                }
                            }

                            // The current item of this queue takes the player's state: STREAMING
                            // or PLAYING while playing, PAUSED while paused. Any other state
                            // leaves it unchanged.
                            if (isCurrentQueue && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    activity.audioCacheService.setItemState(url,
                                                                 isStreaming ?
                                                                           CacheItem.CacheState.STREAMING :
                                                                           CacheItem.CacheState.PLAYING);
                                    updating = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    updating = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; queued downloads and
                    // playback states are left alone.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean hasLocalCache = useCache &&
                                            activity.audioCacheService != null &&
                                            cacheItem.filename != null &&
                                            cacheItem.filename.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(url)).exists();
                                    if (! hasLocalCache) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updating = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasLocalCache = useCache &&
                                            activity.audioCacheService != null &&
                                            cacheItem.filename != null &&
                                            cacheItem.filename.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(url)).exists();
                                    if (hasLocalCache) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url,
                                                                     CacheItem.CacheState.NONE);
                                    }
                                    updating = true;
                                }
                            }
                        }
                    }
                }
            }

            return updating;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updating = (Boolean) result;
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (! isCancelled() && updating && activity.recyclerView != null) {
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

    private SharedPreferences getPlayerPrefs() {
        // The file is AUDIO_PREFS, separate from the getPreferences file used for list state.
        return getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
    }

    private ServiceConnection audioServiceConnection =
        new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            // The bar is refreshed at once so it reflects the service before any broadcast
            // arrives, and a paused track of this list starts the time label blinking.
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null && isCurrentQueue()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            // When the service already has a non-empty queue that matches this list, the screen
            // adopts the service's queue object, so both share one current index and state, and
            // the adapter is pointed at it. A service with no queue, or an empty one, receives
            // this playlist instead. A non-empty queue from another list is not replaced at this
            // step.
            if (playlist != null && audioService != null) {
                Playlist audioQueue = audioService.getPlaylist();
                if (audioQueue != null && audioQueue.size() != 0) {
                    if (playlist.matches(audioQueue)) {
                        playlist = audioQueue;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.setPlaylist(audioQueue);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track given by the intent wins over autoPlayPending, and both are cleared so
                // the start happens only once.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService stays set, and playTrackAt uses that to bind
            // again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection =
        new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // On each connection the service is pointed at "audio_cache.dat", and mergeAndDelete
            // then runs with this screen's own cache file name.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio438309_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinder = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app604548.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev455392.app604548.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Keeps the player bar in step with AudioService's broadcasts: state changes, position,
     * now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a queue other than this list's are ignored entirely, so the bar
            // never shows playback from another list.
            if (! isCurrentQueue()) {
                return;
            }

            if ("com.mivorio.dev455392.app604548.broadcast.STATE_CHANGED".equals(action)) {
                String stateMsg = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app604548.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no constant.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateMsg);
                switch (state) {
                // Preparing already shows the pause button and a zero time before the player
                // reports that it is playing.
                case Preparing:
                    if (audioService != null) {
                        String nowPlaying = audioService.getNowPlayingText();
                        showTrackTitle(nowPlaying);
                    }
                    updatePlayPauseButtons(true);
                    resetTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    showCurrentTime("0:00");
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    // The blinking time marks a paused track. The other handled states stop it
                    // through resetTimeBlink.
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                    break;

                case Playing:
                    // Playing runs a full refresh, which also restarts the position loop.
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    resetTimeBlink();
                    break;

                case Stopped:
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    showCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    resetTimeBlink();
                    // On stop the title is blanked unless it shows the placeholder, so a stopped
                    // track leaves an empty title rather than its name.
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        showTrackTitle("");
                    }
                    break;

                default:
                    break;
                }
                // After any state change the list is redrawn so its rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev455392.app604548.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev455392.app604548.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String timecode = TimeFormatter.format(position);
                    showCurrentTime(timecode);
                }
            }
            else if ("com.mivorio.dev455392.app604548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While the player is stopped, new text is
                // replaced by a blank unless the placeholder is up, which matches the blanking in
                // the Stopped case.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                showTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev455392.app604548.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev455392.app604548.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app604548.extra.ERROR_MESSAGE");
                // The message goes through showTrackTitle, so it becomes statusText, and
                // refreshPlayerUi later leaves it in place.
                if (errorMessage != null) {
                    showTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's replies. A loaded or expanded list replaces the screen's
     * playlist and is passed to the service, a missing saved list triggers an expansion, and an
     * expansion error collapses the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app604548.Audio438309.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It is false when there is no service
                // or the service has a non-matching queue, and true when the service's queue is
                // null or matches. Example: a service with no queue yet gives true, so the new
                // list is also handed over below.
                boolean currentQueue = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        ! audioService.getPlaylist().matches(playlist)) {
                    currentQueue = false;
                }

                // The modes are read before the swap and copied onto the loaded list, so the
                // user's choice overrides whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio438309_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already hand the list to the service; the
                    // currentQueue step below does so again with startIndex 0.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is saved back through the manager with the current modes.
                    savePlaylist();

                    if (currentQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isCurrentQueue()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev455392.app604548.Audio438309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the manager is asked to build the list from the
                // resource arrays.
                requestPlaylistExpand();
            }
            else if ("com.mivorio.dev455392.app604548.Audio438309.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that the list is not saved here, because
                // requestPlaylistExpand already asks the manager to save after expanding. The
                // refresh action is collapsed at the end, even when no list came back.
                boolean currentQueue = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        ! audioService.getPlaylist().matches(playlist)) {
                    currentQueue = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio438309_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (currentQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev455392.app604548.Audio438309.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev455392.app604548.Audio438309.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field, so the shown title is not touched.
                // valueOf throws for text that names no status.
                String statusText = intent.getStringExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    // Only ERROR_EXPANDING is handled, by collapsing the refresh action; other
                    // errors change nothing on screen.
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

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newQueue) {
        // The check below compares against the playlist field, which both callers have already set
        // to newQueue. When the service's queue belongs to another list altogether, the method
        // returns without handing anything over. Otherwise it keeps the service's track: if the
        // queue's index no longer points at the playing item, that item is looked up in newQueue,
        // first as an item and then by URI. Example: index 4 holds X but Y is playing; finding Y
        // at 7 makes 7 current.
        if (audioService != null && newQueue != null) {
            Playlist audioQueue = audioService.getPlaylist();
            if (audioQueue != null) {
                Playlist.logState();
                if (! audioQueue.isIdenticalTo(playlist)) {
                    if (! audioQueue.matches(newQueue)) {
                        return;
                    }
                    int trackIndex = audioQueue.getCurrentIndex();
                    if (trackIndex == -1 ||
                            ! AudioItem.areSame(audioQueue.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newQueue.indexOfItem(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newQueue.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index that is not valid in newQueue, including -1, leaves newQueue's
                    // current index as it was.
                    if (newQueue.isValidIndex(trackIndex)) {
                        newQueue.setCurrentIndex(trackIndex);
                    }
                }
                // The player's state is copied onto the new list whenever the service had a queue.
                newQueue.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newQueue);
            audioService.startIndex = 0;
        }
    }

    /**
     * The manager reads the list from its static slot, so setCurrentPlaylist must come before
     * startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app604548.Audio438309.PlaylistManager.action.SAVE",
                                   null, Audio438309.this,
                                   Audio438309_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", "Audio438309_playlist.json");
        Audio438309_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is created once, with this activity as both the click listener and the context
     * menu listener; later calls only swap its playlist. The scroll position is then restored from
     * the saved row index.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                            playlist, R.layout.audio_list_row_audio438309));
            }
            else {
                PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.setPlaylist(playlist);
                }
            }

            restoreListScrollPosition();

            // A requested start happens only when the service is stopped, or paused on another
            // list; while anything plays, or while this list is paused, nothing starts. The index
            // and the pending flag are cleared either way.
            if (playlist != null && audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    Playlist audioQueue = audioService.getPlaylist();
                    boolean currentQueue = playlist.matches(audioQueue);
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && ! currentQueue)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                }
                else if (autoPlayPending) {
                    Playlist audioQueue = audioService.getPlaylist();
                    boolean currentQueue = playlist.matches(audioQueue);
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && ! currentQueue)) {
                        playTrackAt(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Expands the refresh item's action view now, or defers that until onCreateOptionsMenu when
     * the menu does not exist yet.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            startProgressWhenReady = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a later menu creation does not expand the item.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager fills the playlist it finds in its static slot, so an empty one with this
     * screen's name, id and modes is put there first. The resource array ids tell the manager what
     * to build, and it saves to the same file used by load and save. The refresh action stays
     * expanded until the EXPANDED or ERROR_EXPANDING broadcast collapses it.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev455392.app604548.Audio438309.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(),
                                   Audio438309_PlaylistManager.class);
        String listId = "Audio438309/playlist_3";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = listId;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist emptyPlaylist = builder.build();
        Audio438309_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio438309_track_files);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio438309_track_titles);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio438309_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio438309_track_types);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", "Audio438309_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The manager uses the age limit to decide whether the saved file can be used, and replies
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes one day, or 0 when track info
     * is open or being fetched.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev455392.app604548.Audio438309.PlaylistManager.action.LOAD",
                                   null, this,
                                   Audio438309_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.FILENAME", "Audio438309_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app604548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Reads the activity's own preferences file, which is separate from AUDIO_PREFS; with no saved
     * value the list scrolls to the top.
     */
    private void restoreListScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }

        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (for example, when the
     * list is empty), together with the playlist's player state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon, or removed from the menu when the switch
        // is off.
        if (shareMenuActionEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // A refresh request deferred from before the menu existed is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument version finishes building the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat entries follow the
     * current modes, read with the preference first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem menuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The shuffle entries leave handled false, so the base class also sees them; the repeat
        // entries count as handled only when a playlist exists.
        switch (item.getItemId()) {
        case R.id.refresh:
            // The scroll position is saved before expanding so the rebuilt list can return to it.
            saveListState();
            requestPlaylistExpand();
            handled = true;
            buildEventName();
            getActivityTitleForAnalytics();
            break;

        // Only shows a toast; the list is not scrolled.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                           Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Stop from the menu goes to the service even when the service plays another list.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                                        null, Audio438309.this,
                                        audioService.getClass()));
            }

            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.share:
            String shareText = "";
            // A prepared service supplies its now-playing text (skipped when it is the
            // placeholder) and, for a shareable item, its URI. Without a prepared service, the
            // playlist's current item is described by describeTrack. If neither gives anything,
            // the app name fills the "listening to" text.
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        ! nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem playingItem = audioService.getCurrentItem();
                if (playingItem != null && playingItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += playingItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;

        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is kept for registering and unregistering the receivers in
        // onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio438309_activity_title);

        // setInflatedId(NO_ID) leaves the inflated controls with their own root id. If inflation
        // returns nothing, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // One onClick handles every control in the bar and tells them apart by view id.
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

        ImageButton button = findViewById(R.id.prev);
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

        // Used without a null check, so the audio_main layout must contain the recycler view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoredTrackInfo = false;
        // On recreation the track info fields, title text and menu flags come back from instance
        // state. The title is shown at once so the bar is not blank until the service connects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoredTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        Intent args = getIntent();
        if (args != null) {
            // -1 means no track was requested.
            autoPlayTrackIndex = args.getIntExtra("AutoPlayTrack", -1);
            args.getBooleanExtra("fromNotification", false);
        }

        String listId;
        autoPlayPending = false;
        // When the manager is not loading or expanding, an expandable list is loaded from its saved
        // file, with the answer arriving in PlaylistManagerReceiver, and any other list is built
        // from the resource arrays right here. A busy manager's broadcast brings the list later.
        if (!Audio438309_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio438309_track_types,
                    R.array.Audio438309_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved list older than a day is not used; with track info open or being
                // fetched, 0 is passed instead.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoredTrackInfo) {
                    maxAgeMillis = 0L;
                }
                requestPlaylistLoad(maxAgeMillis);
            }
            else {
                // Must stay equal to the name in requestPlaylistExpand, so both ways of building
                // this screen's list give the same name (its asset folder).
                listId = "Audio438309/playlist_3";
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = listId;
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio438309_track_files,
                        R.array.Audio438309_track_titles,
                        R.array.Audio438309_track_descriptions,
                        R.array.Audio438309_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // After recreation the flags were already restored from state, so isExpandable is
            // computed only on first creation. While the manager is expanding, the refresh action
            // is expanded.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio438309_track_types,
                        R.array.Audio438309_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio438309_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its tints from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is written back unless the manager is busy saving or expanding it.
        if (playlistExpandable && ! Audio438309_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task is cancelled with interruption allowed.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is unbound too. Both flags are reset, so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Unbinding the cache service also drops its reference, so later code falls back to
        // sending intents.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // The receivers are unregistered while the screen is stopped, so broadcasts sent in that
        // time are not received; onStart's refreshPlayerUi and the service connection bring the
        // bar up to date.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null){
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
        // type 0 travel in the binding intent.
        if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev455392.app604548.audio.action.START",
                                       null, Audio438309.this,
                                       AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound too; on connect it switches to the shared cache file.
        if (! cacheBound) {
            // cacheBound records whether bindService accepted the request, before any connection
            // arrives.
            cacheBound = bindService(new Intent("com.mivorio.dev455392.app604548.AudioCache.action.START", null, this,
                                                AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each filter lists every action its receiver tells apart, and CATEGORY_DEFAULT is added
        // to each.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev455392.app604548.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app604548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app604548.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app604548.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app604548.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev455392.app604548.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev455392.app604548.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev455392.app604548.Audio438309.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app604548.Audio438309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app604548.Audio438309.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev455392.app604548.Audio438309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev455392.app604548.Audio438309.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refreshes from whatever service reference is held at this point; onServiceConnected
        // refreshes again once the binding connects.
        refreshPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause.
        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // This key must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtmlUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog is showing; otherwise onCreate
        // reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, the manager's status picks the next step: EXPANDED asks for a
        // fresh expansion, and SAVED reloads the file if it is younger than a day. Any other
        // status does nothing.
        if (playlistExpandable) {
            AdHelper.resetState();
            PlaylistStatus status = Audio438309_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        // Dialog 3 is the progress shown while info is fetched. Cancelling it cancels the fetch,
        // forgets the item and removes the dialog so it is built afresh next time; with no fetch
        // running, nothing else happens.
        case 3:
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
                     removeDialog(3);
                 }
            }});
            break;

        case 2:
            // Dialog 2 holds the inflated info layout. OK and cancel both clear showingTrackInfo,
            // which onSaveInstanceState stores.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                     showingTrackInfo = false;
                }})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                }})
                .create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, after the dialog is created. Each row with an empty value
        // hides its heading, divider and text together, and a row with text shows all three.
        if (id == 2) {
            TextView view;
            View headingView;
            View lineView;

            if (showingTrackInfo && trackInfoView != null) {
                view = trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    view.setText(title);
                }
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                view = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                view = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                view = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                view = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout has measured the new
                            // text. It restores the saved offset, and it happens only when a
                            // description exists.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Each showDialog(3) starts a new fetch for trackInfoItem. Live streams get a metadata
            // fetch unless their URI equals lastBadHtmlUrl; bundled assets get an AssetInfoTask on
            // the opened file; other items get a RemoteTrackInfoTask on the URI. Without an item,
            // a failure notice is posted.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataLoadCallback listener = new MetadataLoadCallback(this, item);

                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            String playlistFolder = playlist.folder;
                            String assetUri;
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // URI "a.mp3" open "music/a.mp3". An empty folder uses the URI alone.
                            if (playlistFolder != null && ! "".equals(playlistFolder)) {
                                assetUri = playlistFolder + "/" + url;
                            }
                            else {
                                assetUri = url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetUri);

                            task.execute(new AssetFileDescriptor[]{ afd });
                        }
                        catch (IOException ioe) {
                            // A file that cannot be opened clears the fetch state and posts
                            // TrackInfoFallback for the item.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new TrackInfoFallback(this, item));
                            }
                            return;
                        }
                    }
                    else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            }
            else if (mainHandler != null) {
                mainHandler.post(new TrackInfoFailureNotifier(this));
            }
        }
    }

    /**
     * Shows info for an item from stream metadata, which may be empty, as in the lastBadHtmlUrl
     * shortcut in onPrepareDialog. The fetch state is cleared at once. The dialog work is posted
     * to the main thread, where the progress dialog is removed, the info fields are set and dialog
     * 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                removeDialog(3);

                String title;
                String shoutcast = "";
                // Metadata that is neither null nor the object StreamMetadata.empty() returns adds
                // the song title after a blank line, plus listener statistics. Example: "Radio X"
                // playing "Tune" gives "Radio X", an empty line, then "Tune".
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        title = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                    }
                    else {
                        title = item.title;
                    }
                    // A nonzero onlineStatus reads as online. Then come lines for current and
                    // unique listeners, peak listeners, maximum listeners and bitrate.
                    shoutcast = getString(
                        metadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    shoutcast += lineSeparator;
                    shoutcast += getString(R.string.metadata_current_listeners,
                                          Integer.valueOf(metadata.currentListeners),
                                          Integer.valueOf(metadata.uniqueListeners));
                    shoutcast += lineSeparator;
                    shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
                    shoutcast += lineSeparator;
                    shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
                    shoutcast += lineSeparator;
                    shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                }
                else {
                    title = item.title;
                }

                trackInfoTitle = title;
                trackInfoShoutcast = shoutcast;
                // Artist, album and year are cleared, so onPrepareDialog hides those rows, and the
                // scroll starts at the top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(2);
                differsFromLastBadHtml(item.uri);
            }});
        }
    }

    /**
     * A null URI never differs, so a live item without a URI goes straight to empty metadata.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && ! url.equals(lastBadHtmlUrl);
    }

    // The steps of the track info helpers (TrackInfoCallback, TrackInfoFallback): drop the finished
    // fetch, open the info scrolled to the top, and build the info dialog afresh.
    void clearTrackInfoState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void resetTrackInfoDialog() {
        removeDialog(2);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the configuration is being retained; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled, and with AsyncTask this also prevents its onPostExecute
        // from running.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // The service reference is dropped here; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same layout when the delayed load fires.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position and its group id is the action;
        // onContextItemSelected reads both back. The track info entry needs an item at the
        // position, and the ringtone entry needs a voice-capable device.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MNU_GROUP_TRACK_INFO, position, Menu.NONE,
                         R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && deviceHasVoice()) {
                menu.add(MNU_GROUP_RINGTONE, position, Menu.NONE,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MNU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MNU_GROUP_ALARM_SOUND, position, Menu.NONE,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MNU_GROUP_SHARE, position, Menu.NONE,
                         R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set in onCreateTrackContextMenu. -1 belongs to
        // other menus and goes to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        boolean doEventTracking = false;
        // The sound groups first secure the write-settings right through the system screen, then
        // storage permission through requestSoundSetting.
        switch (item.getGroupId()) {
        case MNU_GROUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    // onPrepareDialog for dialog 3 reads this item and starts the fetch.
                    trackInfoItem = trackItem;
                    showDialog(3);
                }
            }
            break;

        case MNU_GROUP_RINGTONE:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    requestSoundSetting(REQUEST_RINGTONE, position);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                }
            }
            break;

        case MNU_GROUP_NOTIFICATION_SOUND:
             if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestSoundSetting(REQUEST_NOTIFICATION_SOUND, position);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                }
            }
            break;

        case MNU_GROUP_ALARM_SOUND:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestSoundSetting(REQUEST_ALARM_SOUND, position);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                }
            }
            break;

        case MNU_GROUP_SHARE:
            if (shareMenuEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        String shareText = describeTrack(trackItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        case MNU_GROUP_PLAY_FROM_CACHE:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null && trackItem.isCacheable() && ! trackItem.type.isLiveStream()) {
                    // A second code comes from RequestCodes.next for the load PendingIntent. With
                    // flags 0, getService returns an existing PendingIntent, extras included, for
                    // an equal intent with the same code, so fresh codes keep each PendingIntent
                    // separate.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String trackTitle = trackItem.title;
                    // The play intent tells AudioService which track, list and title to play, and
                    // it carries a PendingIntent that reloads the saved list. The play intent is
                    // itself wrapped in a PendingIntent that is handed to the cache service with
                    // the download.
                    Intent playIntent = new Intent("com.mivorio.dev455392.app604548.audio.action.PLAY",
                                                   null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev455392.app604548.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio438309_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && ! trackTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev455392.app604548.extra.TITLE", trackTitle);
                    }
                    Intent loadIntent = Audio438309_PlaylistManager.createLoadIntent(this,
                                                                                      "Audio438309_playlist.json");
                    playIntent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this,
                        requestCode,
                        playIntent,
                        0);
                    if (autoPlayIntent != null) {
                        // With the cache service bound, the download starts directly; otherwise a
                        // DOWNLOAD intent with autoplay is built and sent at the end of this
                        // method.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true, autoPlayIntent);
                        }
                        else {
                            intent =
                                    new Intent("com.mivorio.dev455392.app604548.AudioCache.action.DOWNLOAD",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app604548.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev455392.app604548.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev455392.app604548.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        }
                        doEventTracking = true;
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case MNU_GROUP_CACHE:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null && trackItem.isCacheable() && ! trackItem.type.isLiveStream()) {
                    // If the cache service is not bound, a DOWNLOAD intent without autoplay is
                    // sent at the end of this method; if it is bound, downloadFile is called
                    // directly.
                    if (audioCacheService == null) {
                        intent =
                                new Intent("com.mivorio.dev455392.app604548.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev455392.app604548.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.mivorio.dev455392.app604548.extra.AUTOPLAY", false);
                    }
                    else {
                        audioCacheService.downloadFile(trackItem.uri);
                    }
                }
            }
            break;

        case MNU_GROUP_CANCEL_CACHE:
            if (playlist != null && audioCacheService != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    audioCacheService.cancelDownload(trackItem.uri);
                }
            }
            break;

        case MNU_GROUP_PLAY:
        case MNU_GROUP_DEFAULT:
            playTrackAt(position);
            doEventTracking = true;
            break;

        case MNU_GROUP_PAUSE:
            // Pause and stop act only when the position is the current track of the service's
            // queue.
            if (audioService != null && playlist != null &&
                    (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                String pauseAction = audioService.getPauseAction();
                intent = new Intent(pauseAction, null,
                                    Audio438309.this, audioService.getClass());
            }
            break;

        case MNU_GROUP_STOP:
            if (audioService != null && playlist != null &&
                    (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                String stopAction = audioService.getStopAction();
                intent = new Intent(stopAction, null,
                                    Audio438309.this, audioService.getClass());
            }
            break;

        case MNU_GROUP_RESET_PROGRESS:
            // For the playing track, playback restarts from 0 and its stored progress is zeroed.
            // For any other track only the stored progress is zeroed, which needs the bound cache
            // service. The list is redrawn only when something was reset.
            if (audioService != null && playlist != null) {
                boolean progressReset = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    }
                    progressReset = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    progressReset = true;
                }
                if (progressReset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case MNU_GROUP_DELETE:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    if (audioCacheService == null) {
                        intent =
                                new Intent("com.mivorio.dev455392.app604548.AudioCache.action.DELETE",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev455392.app604548.extra.FROM_URI", trackItem.uri);
                    }
                    else {
                        audioCacheService.deleteCache(trackItem.uri);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // Any intent built by a branch above is sent here, and every handled group returns true.
        if (intent != null) {
            startService(intent);
        }

        if (doEventTracking) {
            buildEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands this list to the service and plays its current index (0 without a playlist).
        // Unlike playTrackAt, it leaves the service's autoplay setting unchanged.
        if (id == R.id.play) {
            String playAction;
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                playAction = audioService.getPlayAction();
                Intent intent = new Intent(playAction, null, Audio438309.this,
                                           audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev455392.app604548.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev455392.app604548.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                String pauseAction = audioService.getPauseAction();
                Intent intent = new Intent(pauseAction, null, Audio438309.this,
                                           audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                String stopAction = audioService.getStopAction();
                Intent intent = new Intent(stopAction, null, Audio438309.this,
                                           audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When this list is the service's queue, the service moves to the other track.
            // Otherwise only the list's own position moves and the list is redrawn, without
            // starting playback.
            if (isCurrentQueue()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                                                 null, Audio438309.this,
                                           audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isCurrentQueue()) {
                Intent intent = new Intent(audioService.getNextAction(),
                                                 null, Audio438309.this,
                                           audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, starting from the mode read with the
            // preference first.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String msg;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                msg = getString(R.string.audio_shuffle_is_on);
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                msg = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(shuffleMode, msg);
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            String msg;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    msg = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, msg);
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, msg);
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, msg);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Updates the bar from the service and posts itself again every 1000 ms while the service
     * reports playing, so the loop ends on its own when playback stops. A position of -1 shows
     * 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
        if (audioService != null) {
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timecode = TimeFormatter.format(position);
                    showCurrentTime(timecode);
                }
                else {
                    seekBar.setProgress(position);
                    showCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
        }
   };

    /**
     * Keys in the AUDIO_PREFS file; their values are enum constant names.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String AUDIO_PREFS = "com.mivorio.dev455392.app604548.AudioActivity";

    /**
     * Used both as permission request codes and as the pending type, and they must not clash with
     * 50, the write-settings request code.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group and takes the track
     * position from the item id.
     */
    private static final int MNU_GROUP_RINGTONE = 1;
    private static final int MNU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MNU_GROUP_ALARM_SOUND = 3;
    private static final int MNU_GROUP_SHARE = 4;
    private static final int MNU_GROUP_TRACK_INFO = 6;

    private static final int MNU_GROUP_PLAY_FROM_CACHE = 11;
    private static final int MNU_GROUP_CACHE = 12;
    private static final int MNU_GROUP_CANCEL_CACHE = 13;
    private static final int MNU_GROUP_PLAY = 14;
    private static final int MNU_GROUP_DEFAULT = 15;
    private static final int MNU_GROUP_PAUSE = 16;
    private static final int MNU_GROUP_STOP = 17;
    private static final int MNU_GROUP_RESET_PROGRESS = 18;
    private static final int MNU_GROUP_DELETE = 19;

}
