/*
 * Exercises the Audio433447 player screen end to end under Robolectric. The real AudioService and
 * AudioCacheService are created in setUp and registered as bind targets, so the screen's
 * bindService calls reach them. After each user action, run() idles the paused main looper and
 * delivers every started service intent by hand: AudioService gets onStartCommand, while
 * AudioCacheLoader and SetRingtoneService get a fresh instance whose handler runs on the test
 * thread. Shared static state is reset before each test, and every screen and service is destroyed
 * after it. Live-stream tests start a local HttpServer that counts status-page requests.
 */
package com.mivorio.dev455392.app604548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio433447 started from its launcher entry, with the real AudioService and AudioCacheService
 * bound to it: the services' requests that the screen starts are handed to them as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio433447Test {

    /**
     * Package prefix of the action strings the screen and services use.
     */
    private static final String P = "com.mivorio.dev455392.app604548.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as controllers so tearDown can run their destroy lifecycle.
     */
    private ServiceController<?>[] services;
    private AudioService service;
    private AudioCacheService cache;
    /**
     * Every screen a test started, destroyed by tearDown in start order.
     */
    private final List<ActivityController<Audio433447>> started = new ArrayList<>();
    private Audio433447 screen;
    private HttpServer server;
    /**
     * Number of /7.html requests the local server has answered; other paths are served but not
     * counted.
     */
    private int statusPages;

    @Before
    public void setUp() throws Exception {
        // The shadow player and tag reader know each packaged tone by its offset in the assets.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        // Every packaged track gets a 2000 ms duration and no preparation delay, which the screen
        // shows as 0:02.
        for (String file : app.getResources().getStringArray(R.array.Audio433447_track_files)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset(file)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // LocalBroadcastManager and the cache files' registry are static and outlive a test: the
        // receivers of screens and services that other tests left behind would answer too.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // null is registered under both cache file names the screen uses, so no cache map left
        // over from an earlier test is found.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio433447_cache.dat", null);
        // Both services are created once per test and reused for every request, unlike the intent
        // services that run() builds anew each time.
        services = new ServiceController<?>[] {Robolectric.buildService(AudioService.class).create(),
                Robolectric.buildService(AudioCacheService.class).create()};
        service = (AudioService) services[0].get();
        cache = (AudioCacheService) services[1].get();
        // The bind intents must match the screen's own bind intents, or binding finds no service.
        bindable(AudioService.class, P + "audio.action.START", service);
        bindable(AudioCacheService.class, P + "AudioCache.action.START", cache);
    }

    @After
    public void tearDown() {
        // The screens' and services' receivers go with them, for the tests that run after.
        for (ActivityController<Audio433447> controller : started) {
            // Screens are destroyed before the services, so they unbind and unregister while the
            // services still exist.
            controller.pause().stop().destroy();
        }
        services[0].destroy();
        services[1].destroy();
        if (server != null) {
            server.stop(0);
        }
    }

    private String asset(String file) throws Exception {
        // The descriptor is opened only to learn the asset's start offset, which is still valid
        // after closing.
        AssetFileDescriptor fd = app.getAssets().openFd("Audio433447/playlist_1/" + file);
        fd.close();
        return "asset@" + fd.getStartOffset();
    }

    private void bindable(Class<?> type, String action, android.app.Service created) {
        Intent intent = new Intent(action, null, app, type);
        // onBind is called once here, and its binder is handed out for every later bind with this
        // intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                created.onBind(intent));
    }

    private Audio433447 start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio433447.class.getName());
        // setup() runs create, start, resume and visible; run() then lets the services' replies
        // reach the screen.
        started.add(Robolectric.buildActivity(Audio433447.class, launcher).setup());
        screen = started.get(started.size() - 1).get();
        run();
        return screen;
    }

    /** Idles the main thread and hands each service request the screen started to its service. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Loops until no started service remains, because a reply from one service can make the
        // screen start another.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // An intent without an explicit component is taken off the queue but delivered
            // nowhere.
            String name = next.getComponent() != null ? next.getComponent().getClassName() : "";
            if (name.equals(AudioService.class.getName())) {
                // Delivered to the one bound instance with flags 0 and startId 1, so the playback
                // state ends up in the service the assertions read.
                service.onStartCommand(next, 0, 1);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                // A fresh instance handles each intent, and the handler runs on the test thread
                // instead of a worker.
                Robolectric.buildService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, next).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private Menu optionsMenu(Audio433447 activity) {
        // A PopupMenu supplies a real Menu to inflate into; onPrepareOptionsMenu is called as
        // well, so checked and hidden entries match what the screen would show.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Long-press on a row: the menu the screen builds for it, and the chosen entry of a group. */
    private void rowMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The group id selects the action: the tests use 2 for the notification-sound entry, 4 for
        // share and 6 for track info.
        screen.onCreateTrackContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                run();
                return;
            }
        }
        throw new AssertionError("no menu entry of group " + group);
    }

    /** A playlist with one live stream, handed to the screen as its manager hands a loaded one. */
    private void showLiveStream(String url) {
        Playlist live = new Playlist.PlaylistBuilder(app, Audio433447.class.getName(), "Audio433447/playlist_1")
                .addTracks(new String[] {url}, new String[] {"Radio"}, new String[] {"A live stream"},
                        new String[] {"LIVE_STREAM"}).build();
        // The manager's static current playlist is replaced before the broadcast, so the screen
        // finds the live stream when PLAYLIST_LOADED arrives.
        Audio433447_PlaylistManager.setCurrentPlaylist(live);
        // CATEGORY_DEFAULT is added because a broadcast only matches filters that list all of its
        // categories.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "Audio433447.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        run();
    }

    private String serveStatus(final int code, final String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only requests for the status page are counted.
            statusPages += exchange.getRequestURI().getPath().equals("/7.html") ? 1 : 0;
            byte[] body = page.getBytes("ISO-8859-1");
            // Every path gets the same code and body, so with 404 the failure comes from the
            // status code alone.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** The track info dialog after its fetch has run. */
    private View trackInfo() throws Exception {
        // metadataTask is the screen's running fetch; get() blocks until its background work ends,
        // and run() then delivers the result on the main looper.
        if (screen.metadataTask != null) {
            screen.metadataTask.get();
        }
        run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog has to stay open after its fetch, whether the fetch succeeded or not.
        assertTrue(dialog.isShowing());
        // The dialog's scroll view is returned, and shown() looks each field up inside it.
        return dialog.findViewById(R.id.scrollview);
    }

    /** The track info dialog of a live stream whose server answers with code and page, fetched once. */
    private View liveStreamInfo(int code, String page) throws Exception {
        start();
        showLiveStream(serveStatus(code, page));
        rowMenu(0, 6);
        View info = trackInfo();
        // Exactly one status request per opened info dialog.
        assertEquals(1, statusPages);
        return info;
    }

    private static String shown(View info, int id) {
        TextView view = info.findViewById(id);
        // A hidden field reads as an empty string, so assertions compare "" for a section the
        // dialog left out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void opensWithTitleTracksAndIdleControls() {
        start();
        assertEquals("Audio433447", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Both tracks of the packaged playlist are bound as rows once setup has laid the list out.
        assertEquals(2, list.getChildCount());
        assertEquals("Tone A (440 Hz)", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Tone C (523 Hz)", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        // No track is loaded yet, so both times read 0:00 and the seek bar is disabled.
        assertEquals("0:00 0:00", text(R.id.time_current) + " " + text(R.id.time_total));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void rowTapPlaysAndTheControlsFollowPauseNextAndSeek() {
        start();
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        run();
        // Tapping the second row plays it; its 2000 ms media info makes the total read 0:02.
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Tone C (523 Hz)", service.getCurrentItem().title);
        assertEquals("Tone C (523 Hz)", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current time is hidden but keeps its layout space (INVISIBLE, not
        // GONE).
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        // Next on the second and last row lands on Tone A, the first row.
        assertEquals("Tone A (440 Hz)", service.getCurrentItem().title);
        assertEquals("Tone A (440 Hz)", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The listener is called as if the user dragged the bar to 1500 ms; the service seeks
        // there, and the label drops the partial second and shows 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        run();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.stop));
        run();
        // Stop resets the shown position to 0:00 and brings the play button back.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void goToCurrentTrackToastsThatThereIsNone() {
        start();
        // The option is handled (true), but with nothing played only the toast answers.
        assertTrue(screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.goto_current_track)));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatChangeToastAndSurviveANewScreen() {
        start();
        // Each indicator click changes the mode and toasts it; two clicks on repeat go from the
        // current song to all songs.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // Picking repeat single from the menu sets that mode directly, replacing the all-songs
        // mode the indicator left.
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.repeat_mode_single));

        // A second screen must read the modes back: shuffle on and repeat single are checked in
        // its menu, and the refresh entry is absent.
        Menu menu = optionsMenu(start());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertNull(menu.findItem(R.id.refresh));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu(screen).findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheTrackTextOrTheAppName() {
        start();
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // With no track playing, the share text names the app.
        assertEquals("Listening to app604548", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 on row 0 shares that row's title without playing it.
        rowMenu(0, 4);
        assertEquals("Listening to Tone A (440 Hz)",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        run();
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.share));
        assertEquals("Listening to Tone C (523 Hz)",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // A row entry whose index the list lacks.
        Menu menu = new PopupMenu(screen, null).getMenu();
        // Group 4 with item id 7, beyond the two rows, takes the error path and toasts.
        screen.onContextItemSelected(menu.add(4, 7, 0, "Share"));
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationSoundFromAnAssetReachesSetRingtoneServiceAndALiveStreamIsRefused() throws Exception {
        // Mounted storage, the storage write permission and the write-settings app op are all
        // granted, so the copy and the RingtoneManager call can complete.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                        AppOpsManager.MODE_ALLOWED);
        start();
        // Group 2 on row 1 sends Tone C to SetRingtoneService, which run() executes; afterwards a
        // notification default must be set.
        rowMenu(1, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        showLiveStream("http://127.0.0.1:9/stream");
        // The same entry on a live stream ends in the toast below instead of a new default.
        rowMenu(0, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheServiceIsBoundAndItsFileLoadedWithTheScreensOldFileMerged() throws Exception {
        // The screen's own cache file holds one downloaded entry as tab-separated fields. After
        // start, that entry must be in the cache service, and the screen's file must no longer be
        // registered.
        try (FileOutputStream out = app.openFileOutput("Audio433447_cache.dat", Context.MODE_PRIVATE)) {
            out.write("http://old/track.mp3\tDOWNLOADED\ttrue\told.mp3\t1500\n".getBytes("UTF-8"));
        }
        start();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem("http://old/track.mp3").state);
        assertNull(AudioCacheService.getCache("Audio433447_cache.dat"));

        // Destroying the screen must unbind both bound services, AudioService and
        // AudioCacheService.
        started.remove(0).pause().stop().destroy();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void trackInfoOfATaggedAssetShowsTitleArtistAlbumAndYear() throws Exception {
        // Tags are registered under the asset's data source key before the screen opens it; no
        // genre is given.
        DataSource tone = DataSource.toDataSource(asset("tone_a.wav"));
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        start();
        // Group 6 opens track info for the first row.
        rowMenu(0, 6);
        View info = trackInfo();
        assertEquals("Tone A (440 Hz)", shown(info, R.id.title_text));
        assertEquals("The Band Tones 1999", shown(info, R.id.artist_text) + " " + shown(info, R.id.album_text)
                + " " + shown(info, R.id.year_text));
        // A file track has no server status, so that section stays hidden.
        assertEquals("", shown(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatusAndSong() throws Exception {
        View info = liveStreamInfo(200, "<html><body>12,1,40,100,9,128,Band - Song</body></html>");
        // The title field joins title and song with the platform line separator, leaving a blank
        // line between them.
        String separator = System.getProperty("line.separator");
        assertEquals("Radio" + separator + separator + "Band - Song", shown(info, R.id.title_text));
        assertEquals("Stream is online" + separator + "Listeners: 12 (9 unique)" + separator + "Peak listeners: 40"
                + separator + "Maximum listeners: 100" + separator + "Bitrate: 128 kbps", shown(info, R.id.shoutcast_text));
        assertEquals("A live stream", shown(info, R.id.description_text));
    }

    @Test
    public void aFailingStreamServerIsRememberedAndSkippedNextTime() throws Exception {
        // With a 404 status the server section is hidden and the title appears alone.
        View info = liveStreamInfo(404, "no status here");
        assertEquals("Radio", shown(info, R.id.title_text));
        assertEquals("", shown(info, R.id.shoutcast_text));

        // A second info request for the same stream does not contact the server, so statusPages
        // stays 1.
        rowMenu(0, 6);
        trackInfo();
        assertEquals(1, statusPages);
    }

    @Test
    public void noItemGivesTheUnableToGetTrackInfoToast() {
        start();
        // With no track chosen there is nothing to show, so dialog 3 answers with the toast.
        screen.showDialog(3);
        run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
