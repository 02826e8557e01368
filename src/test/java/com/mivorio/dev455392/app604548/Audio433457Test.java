/*
 * Robolectric tests that drive the Audio433457 screen against real AudioService and
 * AudioCacheService instances, which setUp creates and registers for binding. After each action,
 * run() drains the started-service queue: AudioService starts go to that same bound instance,
 * AudioCacheLoader work runs inline, and any other start is recorded in otherStarts. Tests tap
 * views, options items and row context items, then check service state, toasts, started intents
 * and the latest dialog. The live-stream cases load a one-track playlist through the playlist
 * manager, aimed at a local HttpServer that records each path it is asked for. Call open() only
 * after setUp, and call run() after any step that starts services.
 */
package com.mivorio.dev455392.app604548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Audio433457 started from its launcher intent, bound to a running AudioService and
 * AudioCacheService; the intents it starts are handed to those services as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio433457Test {
    /**
     * Prefix for the intent actions and extra keys the app uses; for example P +
     * "audio.action.START" is the action bindable() registers for AudioService.
     */
    private static final String P = "com.mivorio.dev455392.app604548.";
    /**
     * Asset folder of the screen's tracks; asset() appends each file name from
     * R.array.Audio433457_track_files to it.
     */
    private static final String FOLDER = "Audio433457/playlist_2/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started-service intents that run() does not dispatch, in start order; the ringtone test
     * reads the newest one.
     */
    private final List<Intent> otherStarts = new ArrayList<Intent>();
    /**
     * Paths the served HTTP server was asked for, in order; a failing server must appear here only
     * once.
     */
    private final List<String> statusRequests = new ArrayList<String>();
    /**
     * Every screen that open() built, kept so that tearDown can take each one down.
     */
    private final List<ActivityController<Audio433457>> screens = new ArrayList<ActivityController<Audio433457>>();
    /**
     * Created once in setUp; this one instance both answers binds and receives starts, so
     * audio.get() shows the state the screen sees.
     */
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    /**
     * Stays null unless serve() ran; tearDown stops it only in that case.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The shadow player and tag reader know each packaged tone by its offset in the assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every packaged track is registered as lasting 2000 ms with no prepare delay, so its
        // total time shows as "0:02".
        for (String file : app.getResources().getStringArray(R.array.Audio433457_track_files)) {
            ShadowMediaPlayer.addMediaInfo(asset(file), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // Only create() here: onStartCommand runs later, when run() delivers the starts the screen
        // makes.
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Without this registration, the screen's bindService for that action would get no binder
        // from the shadow application.
        bindable(audio.get(), "audio.action.START");
        bindable(cache.get(), "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: the screens and services leave it here.
        for (ActivityController<Audio433457> screen : screens) {
            // Steps back through the lifecycle in order, because setup() left each screen resumed.
            screen.pause().stop().destroy();
        }
        audio.destroy();
        cache.destroy();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Opens the asset only to read its start offset. Because the key "asset@" + offset matches the
     * transform set in setUp, media info and tags registered under this DataSource are found when
     * the app opens the same asset. For an offset of 44 the key is "asset@44".
     */
    private DataSource asset(String file) throws Exception {
        AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + file);
        fd.close();
        return DataSource.toDataSource("asset@" + fd.getStartOffset());
    }

    private void bindable(Service service, String action) {
        // The action and component must equal those of the intent the screen binds with, or the
        // shadow will not return this binder.
        Intent intent = new Intent(P + action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    private Audio433457 open() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio433457.class);
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<Audio433457> screen = Robolectric.buildActivity(Audio433457.class, launcher).setup();
        screens.add(screen);
        // Delivers the service starts made during create, so the tests can assert on service state
        // right away.
        run();
        return screen.get();
    }

    /** Idles the main thread and runs the services the screen started. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        // Pops one started intent at a time until the queue is empty. A handled start may start
        // more services, so the loop keeps polling after each idle.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Flags 0 and start id 1 for each delivered start.
                audio.withIntent(next).startCommand(0, 1);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                // A new loader instance is built for each intent and its onHandleIntent runs on
                // the test thread, so its work is done before the next idle.
                Robolectric.buildService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
            } else {
                otherStarts.add(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The item id carries the row's track index and the group id picks the action; these tests use
     * group 2 for set as notification, 4 for share and 6 for track info.
     */
    private static RoboMenuItem rowMenuItem(int group, int trackIndex) {
        RoboMenuItem item = new RoboMenuItem(trackIndex);
        item.setGroupId(group);
        return item;
    }

    /** Has the playlist manager load a playlist file holding one live stream, as on an expanded screen. */
    private void loadLiveStream(String uri) throws Exception {
        // A single track typed LIVE_STREAM, stored under the same asset folder name that the
        // screen uses.
        Playlist live = new Playlist.PlaylistBuilder(app, Audio433457.class.getName(), "Audio433457/playlist_2")
                .addTracks(new String[]{uri}, new String[]{"Live 433457"}, new String[]{"A stream"},
                        new String[]{"LIVE_STREAM"}).build();
        // The playlist is saved as a file, and the manager's load intent is then handled inline
        // rather than queued.
        new Playlist.PlaylistLoader(live).save(app, "Audio433457_playlist.json");
        Intent load = Audio433457_PlaylistManager.createLoadIntent(app, "Audio433457_playlist.json");
        Robolectric.buildService(Audio433457_PlaylistManager.class, load).create().get().onHandleIntent(load);
        // Carries whatever the load started through to the services and the screen.
        run();
    }

    /** A SHOUTcast-like server on 127.0.0.1 whose every page is the given answer. */
    private String serve(final int status, final String page) throws Exception {
        // Port 0 lets the system pick a free port, which the returned URL then reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            statusRequests.add(exchange.getRequestURI().getPath());
            // Every path gets the same status and body; the exact byte length is sent as the
            // content length before the body is written.
            byte[] body = page.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The stream URL ends in /stream, while the status lookup the tests expect requests
        // /7.html on the same host.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Opens track info for a row, waits for the lookup and returns the info dialog's view. */
    private View trackInfo(Audio433457 activity, int trackIndex) throws Exception {
        activity.onContextItemSelected(rowMenuItem(6, trackIndex));
        // The task can be null when no background lookup was started; get() waits for up to 10 s
        // and throws if the lookup takes longer.
        BaseLoadTask task = activity.trackInfoTask;
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
        }
        // Runs the main-thread work that the finished lookup posted, which shows the info dialog.
        run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Returns the dialog's scroll view, so that text() finds the fields inside it.
        return dialog.findViewById(R.id.scrollview);
    }

    @Test
    public void opensWithItsTracksAndIdleControls() {
        Audio433457 activity = open();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // One row for each of the two packaged tracks.
        assertEquals(2, list.getChildCount());
        assertEquals("Tone A (440 Hz)", text(list.getChildAt(0), R.id.row_title));
        assertEquals("Short C tone of screen 433457", text(list.getChildAt(1), R.id.row_description));
        View window = activity.getWindow().getDecorView();
        assertEquals("No track", text(window, R.id.track_title));
        assertEquals("0:00", text(window, R.id.time_current));
        // With no track loaded there is nothing to seek, so the bar starts disabled.
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
        assertNotNull(activity.findViewById(R.id.contentAdLayout));
    }

    @Test
    public void rowTapPlaysTheTrackAndTheControlsFollowTheService() {
        Audio433457 activity = open();
        View window = activity.getWindow().getDecorView();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        run();
        AudioService service = audio.get();
        assertTrue(service.isPlaying());
        assertEquals("Tone A (440 Hz)", text(window, R.id.track_title));
        assertEquals("0:02", text(window, R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A user-made change to 1500 ms seeks the service; the current time shows "0:01", so the
        // display drops the partial second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        run();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(window, R.id.time_current));

        activity.findViewById(R.id.pause).performClick();
        run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // The paused time blinks.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // After 500 ms the blinking time is visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // Next starts playing the second track even from the paused state, and the time stops
        // blinking.
        activity.findViewById(R.id.next).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals("Tone C (523 Hz)", text(window, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        activity.findViewById(R.id.stop).performClick();
        run();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeToastAndSurviveANewScreen() {
        Audio433457 activity = open();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The first repeat tap gives ONE_TRACK and the first shuffle tap gives SHUFFLE, as the
        // next two asserts check.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());

        // A new screen starts from the stored modes: the next taps go on from there.
        Audio433457 again = open();
        // On the new screen, repeat moves on from the stored ONE_TRACK to all songs, and shuffle
        // goes off again.
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        again.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // The options submenu sets a mode without a toast.
        assertTrue(shadowOf(again).clickMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, audio.get().getRepeatMode());
    }

    @Test
    public void shareSendsTheTrackTextAndTheMenuTellsItsErrors() {
        Audio433457 activity = open();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        // getNextStartedActivity removes the intent it returns, so each later call sees only newer
        // starts.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // With nothing playing, the options share names only the app.
        assertEquals("Listening to " + app.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 on row index 1 shares that row's title as plain text.
        activity.onContextItemSelected(rowMenuItem(4, 1));
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Tone C (523 Hz)", share.getStringExtra(Intent.EXTRA_TEXT));

        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A (440 Hz)",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Index 5 is beyond the two rows, so no item is found and a toast appears.
        activity.onContextItemSelected(rowMenuItem(4, 5));
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsNotificationReachesSetRingtoneServiceAndALiveStreamIsRefused() throws Exception {
        // Mounted storage and the write permission let the action go on to start
        // SetRingtoneService.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio433457 activity = open();
        activity.onContextItemSelected(rowMenuItem(2, 1));
        run();
        // run() does not dispatch SetRingtoneService, so its start ends up last in otherStarts.
        Intent set = otherStarts.get(otherStarts.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Audio433457/playlist_2", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        // The extra carries the chosen AudioItem, and its uri is the second track's file name.
        assertEquals("tone_c.wav", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);

        // Once this playlist is loaded, row 0 is the LIVE_STREAM track, which group 2 then refuses
        // with a toast.
        loadLiveStream("http://127.0.0.1:9/stream");
        activity.onContextItemSelected(rowMenuItem(2, 0));
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheServiceIsBoundAndTheOldCacheFileMergedIntoTheSharedOne() throws Exception {
        // An old per-screen cache file holding one tab-separated entry; its URI and progress value
        // (1500) are checked after the merge.
        try (FileOutputStream out = app.openFileOutput("Audio433457_cache.dat", Context.MODE_PRIVATE)) {
            out.write("http://old/track.mp3\tDOWNLOADED\ttrue\told.mp3\t1500\n".getBytes("UTF-8"));
        }
        open();
        AudioCacheService service = cache.get();
        // After open(), the shared cache exists and holds the old entry, and the old name no
        // longer has a cache of its own.
        assertNotNull(AudioCacheService.getCache("audio_cache.dat"));
        assertTrue(service.hasCacheEntry("http://old/track.mp3"));
        assertEquals(1500, service.getCacheItem("http://old/track.mp3").progress);
        assertNull(AudioCacheService.getCache("Audio433457_cache.dat"));
        // The old file is deleted by a background task: wait for it, bounded.
        for (int i = 0; i < 500 && app.getFileStreamPath("Audio433457_cache.dat").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("Audio433457_cache.dat").exists());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Keyed like the app's own asset opening, so the tag reader returns these tags for the
        // first track.
        DataSource tone = asset("tone_a.wav");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuning Fork");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Reference Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "1939");
        View info = trackInfo(open(), 0);
        assertEquals("Tone A (440 Hz)", text(info, R.id.title_text));
        assertEquals("Tuning Fork", text(info, R.id.artist_text));
        assertEquals("Reference Tones", text(info, R.id.album_text));
        assertEquals("1939", text(info, R.id.year_text));
        assertEquals("Short A tone of screen 433457", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatus() throws Exception {
        Audio433457 activity = open();
        // Each comma-separated field maps to a shown line: 12 listeners, 40 peak, 100 maximum, 9
        // unique, 128 kbps, and "Band - Song" as the song, which is appended to the title.
        loadLiveStream(serve(200, "<html><body>12,1,40,100,9,128,Band - Song</body></html>"));
        View info = trackInfo(activity, 0);
        // Only the status page is fetched, not the /stream path itself.
        assertEquals("[/7.html]", statusRequests.toString());
        assertEquals("Live 433457\n\nBand - Song", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        // For a stream the tag fields are hidden and the server status is shown in their place.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aFailingStreamServerIsRememberedAndSkippedAndNoItemIsToasted() throws Exception {
        Audio433457 activity = open();
        // With a 404 answer, the first lookup still shows the track's own title.
        loadLiveStream(serve(404, "no page"));
        assertEquals("Live 433457", text(trackInfo(activity, 0), R.id.title_text));
        // Dismissing it makes the next trackInfo read the newly shown dialog and not this one.
        ShadowDialog.getLatestDialog().dismiss();
        View info = trackInfo(activity, 0);
        // The second lookup did not ask the server again, so the list still holds the single first
        // request.
        assertEquals(Arrays.asList("/7.html"), statusRequests);
        assertEquals("Live 433457", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Nothing to look up: the progress dialog goes and a toast says so.
        activity.showDialog(3);
        run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
