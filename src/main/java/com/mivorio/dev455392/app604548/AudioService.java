/*
 * Drives a single MediaPlayer for the held Playlist. onStartCommand sends each action to play,
 * pause, stop or a playlist step, and play() releases any old player, builds a new one and
 * prepares it asynchronously so that onPrepared starts it. Every state change goes through
 * setState, which copies the state into the playlist, broadcasts it and updates the foreground
 * notification. A PLAY that names another playlist is parked in autoPlay and pendingPlaylistId,
 * and is finished later by the static hooks, which reach the service through the running field on
 * the main thread. When a track completes, the service advances the playlist or stops itself.
 */
package com.mivorio.dev455392.app604548;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays a playlist through MediaPlayer. The screens bind it (action START) to read its state and
 * hand it their playlist, then start it with the play, pause, stop, previous and next actions. It
 * answers with local broadcasts (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED, ERROR) and shows a notification while a track plays. Asset tracks play from the
 * playlist's folder in assets, the others by URI.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Stopped is also the state after a track
     * fails.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev455392.app604548.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, told by the playlist managers' hooks; set on the main thread only. */
    private static AudioService running;

    /**
     * The track that a PLAY request waiting for its playlist starts with once the playlist
     * arrives (see setAutoPlay). The screens reset it to 0 whenever they hand over a playlist.
     */
    public int startIndex;
    /**
     * autoPlay, pendingPlaylistId and pendingLoadIntent together describe one waiting PLAY. Only
     * onPlayRequest sets them; onPlaylistLoaded or a cancelled load intent clears autoPlay.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private PendingIntent pendingLoadIntent;

    private Playlist playlist;
    private AudioItem currentItem;
    /** The playlist that currentItem was started from. */
    private Playlist playingPlaylist;
    private MediaPlayer player;
    /**
     * Guards every call that needs a prepared player (duration, position, seek). releasePlayer
     * resets it to false.
     */
    private boolean prepared;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The static hooks find this instance through running. onDestroy clears it only if it
        // still points at this instance.
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without the extra keeps the previous playerType, and that value goes out with
        // every state broadcast.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            onPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Previous always restarts a track from its beginning, whatever index
            // playlist.previous() leaves. A missing or empty playlist ignores the action.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // A track plays only when next() reports a move; otherwise the current playback goes
            // on untouched.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // After the system kills the service it does not recreate it, so a playback lost that way
        // has to be started again by a screen.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing here frees the player and its wake lock when the service ends.
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /**
     * A PLAY for another playlist than the one held (a download's autoplay intent) waits for that
     * playlist: its load intent asks the manager to load it, and onPlaylistLoaded then plays it.
     */
    private void onPlayRequest(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: the held playlist is "a" and a PLAY arrives for "b" with index 3. Index 3 is
        // parked in startIndex, the title (if one is given) shows at once, and the load intent is
        // fired; nothing plays until onPlaylistLoaded sees "b". A PLAY without a playlist id
        // always uses the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            startIndex = index;
            autoPlay = true;
            pendingPlaylistId = playlistId;
            pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            requestPendingPlaylist();
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.audio_service_error_no_track));
            return;
        }
        // An index of -1 (extra missing) or one out of range falls back to the current index, or
        // to 0 if that is invalid too. For example, with size 5, index 7 and current index 2,
        // track 2 plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // Asking for the track already started from this playlist only moves the index, and
        // resumes it if paused; it does not restart the track. If that track is Stopped, it starts
        // again from the beginning.
        if (playlist.matches(playingPlaylist) && item.isSameAs(currentItem)
                && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        play(index);
    }

    private void requestPendingPlaylist() {
        if (pendingLoadIntent != null) {
            try {
                // If the intent was cancelled, the waiting PLAY is dropped by clearing autoPlay,
                // but the parked id is left as it is.
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoPlay = false;
            }
        }
    }

    /** Starts the playlist's track at a valid index from its beginning. */
    private void play(int index) {
        // The old player is released first, so only one MediaPlayer exists at a time. The caller
        // must pass a valid index, because getItem is not checked here.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        currentItem = item;
        playingPlaylist = playlist;
        // TRACK_CHANGED goes out before preparation starts, so listeners see the new item while
        // the state is still the old one, until setState(Preparing).
        setNowPlayingText(item.title != null ? item.title : "");
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder "rock" and uri "a.mp3" give the asset path "rock/a.mp3". With no
                // folder, the uri is taken as a path from the assets root.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri
                        : item.uri;
                // Any failure here, including a missing asset, ends in failTrack. The finally
                // block closes the descriptor even if setDataSource throws.
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
                streaming = false;
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
                streaming = AudioItem.isUrl(item.uri);
            }
            // Preparing is set only once the data source is in place, so a bad source goes
            // straight to Stopped through failTrack with no Preparing broadcast.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            failTrack();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of a track, the playlist's next(END_OF_TRACK) decides whether another track
        // follows; if none does, the service stops itself.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failTrack();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance to the next track.
        return true;
    }

    private void failTrack() {
        // The title is read before anything is released, so the error message names the failed
        // track. A missing title gives the message an empty name.
        String title = currentItem != null && currentItem.title != null ? currentItem.title : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.audio_service_error_playing, title));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Ends the service itself. setState(Stopped) has already removed the notification through
        // stopForeground(true).
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The held playlist's playerState follows every change, even when the held playlist is not
        // the one the track came from.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT, because every category on an intent has
        // to appear in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** A foreground notification while preparing or playing; it stays, dismissable, when paused. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. Creating the same channel again on each
        // update only refreshes its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        boolean paused = state == PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(paused
                        ? R.string.audio_service_notification_paused
                        : R.string.audio_service_notification_playing))
                .setOngoing(!paused);
        Notification notification = builder.build();
        // When paused, stopForeground(false) keeps the notification on screen but lets it be
        // swiped away, and notify swaps in the paused icon. While playing or preparing, the
        // service stays in the foreground.
        if (paused) {
            stopForeground(false);
            manager.notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist the screens show; what plays goes on until a PLAY asks for a track. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False drops a PLAY request that is still waiting for its playlist. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track comes over the network rather than from a file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The length of the prepared track in ms, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** The position in the prepared track in ms, -1 when there is none. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        // A seek before preparation is dropped without a broadcast.
        if (prepared) {
            player.seekTo(ms);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * A playlist manager loaded a saved playlist (on its worker thread). A PLAY request waiting for
     * that playlist takes it and plays its track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper moves the work off the manager's worker thread onto the
        // thread where running and the service's fields are used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Only the playlist whose id matches the waiting PLAY is taken; others loaded in
                // the meantime are ignored. A startIndex of -1, or one out of range, plays track
                // 0.
                if (service != null && loaded != null && service.autoPlay
                        && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.autoPlay = false;
                    service.setPlaylist(loaded);
                    service.play(loaded.isValidIndex(service.startIndex) ? service.startIndex : 0);
                }
            }
        });
    }

    /**
     * A playlist manager rebuilt a playlist; original is the one before expansion. A PLAY request
     * waiting for that playlist asks for it again, so it gets the rebuilt one once the manager
     * has saved it.
     */
    static void onPlaylistExpanded(final Playlist original) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && original != null && service.autoPlay
                        && original.id != null && original.id.equals(service.pendingPlaylistId)) {
                    // Once only: a rebuilt playlist that was not saved would load as missing again.
                    service.requestPendingPlaylist();
                    service.pendingLoadIntent = null;
                }
            }
        });
    }
}
