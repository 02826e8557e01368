/*
 * Drives Audio438309 end to end under Robolectric. setUp registers the packaged tones with the
 * shadow media player, creates AudioService and AudioCacheService, and hands their binders to the
 * shadow application so the screen's bindService calls reach those same instances. launch() builds
 * the screen from its launcher intent, and runStartedServices() then drains every service intent
 * it queued: AudioService commands go to the one bound controller, cache loader and saver intents
 * run inline, and anything else is returned for the test to inspect. Each test acts on the screen
 * through clicks, menu entries and dialogs, then drains services again before asserting. tearDown
 * stops any HTTP servers and destroys every launched screen before the services.
 */
package com.mivorio.dev455392.app604548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Audio438309 started from its launcher intent, with AudioService and AudioCacheService bound to it
 * as the system binds them and every service intent it sends run by its service.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio438309Test {

    /**
     * Package prefix shared by the service actions and the preference file name built below.
     */
    private static final String P = "com.mivorio.dev455392.app604548.";
    /**
     * Ends with a slash, so asset() can append a track file name directly.
     */
    private static final String FOLDER = "Audio438309/playlist_3/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One "status path" entry per request, for either server started by serve(), in arrival order.
     * This lets a test prove that a failing server was asked only once.
     */
    private final List<String> statusRequests = new ArrayList<String>();
    /**
     * Every screen launched in a test is kept here, because a test may launch a second screen
     * while the first is still alive; tearDown destroys them all.
     */
    private final List<ActivityController<Audio438309>> screens = new ArrayList<ActivityController<Audio438309>>();
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    /**
     * Taken from the LocalBinder, so it is the same instance the screen talks to through its
     * binding.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The first server started by serve(); a second call puts its server in badServer instead.
     */
    private HttpServer server;
    private HttpServer badServer;

    @Before
    public void setUp() throws Exception {
        // The shadow player and retriever know each packaged tone by its offset in the assets.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        // Each track is registered as 2000 ms long with no preparation delay. Playback therefore
        // starts as soon as the looper idles, and seeks within two seconds are valid.
        for (String file : app.getResources().getStringArray(R.array.Audio438309_track_files)) {
            ShadowMediaPlayer.addMediaInfo(asset(file), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // Both the shared cache file name and this screen's own cache file name are registered
        // before any service or screen exists.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio438309_cache.dat", null);

        Intent audioBind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        audioController = Robolectric.buildService(AudioService.class, audioBind).create();
        IBinder audioBinder = audioController.get().onBind(audioBind);
        // The cast assumes onBind returns a LocalBinder; serviceRef gives back the service object
        // itself.
        audioService = (AudioService) ((LocalBinder) audioBinder).serviceRef.get();
        // This variant matches any bindService call to AudioService's component, whatever the
        // intent carries.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioBinder);
        Intent cacheBind = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        // Built without an intent; cacheBind is used only for onBind and for the match below.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        IBinder cacheBinder = cacheController.get().onBind(cacheBind);
        cacheService = (AudioCacheService) ((LocalBinder) cacheBinder).serviceRef.get();
        // This variant hands out the binder only when the screen's bind intent equals cacheBind.
        // The screen must therefore bind with exactly the AudioCache START action and this class.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
                new ComponentName(app, AudioCacheService.class), cacheBinder);
    }

    @After
    public void tearDown() {
        // Only tests that called serve() have servers, so null entries are skipped; stop(0) closes
        // them without waiting.
        for (HttpServer started : new HttpServer[] {server, badServer}) {
            if (started != null) {
                started.stop(0);
            }
        }
        // Their receivers would otherwise hear the next test's local broadcasts.
        for (ActivityController<Audio438309> screen : screens) {
            // The lifecycle is walked in order, because destroy is only valid after pause and
            // stop.
            screen.pause().stop().destroy();
        }
        // Services are destroyed after the screens, so each screen has already unbound when its
        // service goes.
        audioController.destroy();
        cacheController.destroy();
    }

    /**
     * Opens the asset only to read where it starts in the packaged assets. The "asset@offset" key
     * it returns is the same one the transform in setUp makes for the player's descriptor.
     */
    private DataSource asset(String file) throws Exception {
        AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + file);
        fd.close();
        return DataSource.toDataSource("asset@" + fd.getStartOffset());
    }

    private Audio438309 launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio438309.class);
        // setup() runs create, start, resume and makes the screen visible, so its rows are laid
        // out and its service bindings requested before the services are drained.
        ActivityController<Audio438309> controller = Robolectric.buildActivity(Audio438309.class, launcher).setup();
        screens.add(controller);
        runStartedServices();
        return controller.get();
    }

    /** Runs what the screen started: AudioService and the cache's file workers; returns the rest. */
    private List<Intent> runStartedServices() {
        List<Intent> others = new ArrayList<Intent>();
        // Runs posted work first, such as service connections, so the intents they start are
        // already queued.
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until the queue is empty; a service handled here may start further services, which
        // the same loop then picks up.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            // An intent with no component gets an empty name and falls through to the returned
            // list.
            String name = next.getComponent() != null ? next.getComponent().getClassName() : "";
            if (name.equals(AudioService.class.getName())) {
                // Every command uses startId 1 and no flags, through the same controller whose
                // binder the screen holds.
                audioController.withIntent(next).startCommand(0, 1);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                // A fresh loader is made for each intent, and onHandleIntent runs on the test
                // thread, so its file work is finished before the next intent.
                Robolectric.buildService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, next).create().get().onHandleIntent(next);
            } else {
                others.add(next);
            }
            // Lets broadcasts and callbacks from the service just run reach the screen before the
            // next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View row(Audio438309 activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, which would
        // throw here. Callers only ask for rows visible after setup.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(Audio438309 activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The entry of a group in a row's long-press menu, as the screen fills it. */
    private static MenuItem rowMenuItem(Audio438309 activity, int group, int position) {
        // createContextMenu lets the row and the screen fill this builder, just as a long press
        // would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The screen uses the row's position as the item id. For example,
            // rowMenuItem(activity, 4, 1) returns the group 4 entry whose id is 1.
            if (menu.getItem(i).getGroupId() == group && menu.getItem(i).getItemId() == position) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu entry " + group + " on row " + position);
    }

    @Test
    public void opensWithItsTracksAndPlaysPausesSkipsAndSeeksTheTappedRow() {
        Audio438309 activity = launch();
        assertEquals(activity.getString(R.string.Audio438309_activity_title),
                activity.getSupportActionBar().getTitle().toString());
        assertEquals("Tone A (440 Hz)", text(row(activity, 0), R.id.row_title));
        assertEquals("Tone C (523 Hz)", text(row(activity, 1), R.id.row_title));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));

        row(activity, 0).performClick();
        runStartedServices();
        assertTrue(audioService.isPlaying());
        assertEquals("tone_a.wav", audioService.getCurrentItem().uri);
        assertEquals("Tone A (440 Hz)", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(activity, R.id.pause);
        runStartedServices();
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        click(activity, R.id.next);
        runStartedServices();
        assertEquals("tone_c.wav", audioService.getCurrentItem().uri);
        assertEquals("Tone C (523 Hz)", text(activity.getWindow().getDecorView(), R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; the idle
        // lets the posted update run.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, audioService.getCurrentPosition());
        assertEquals("0:01", text(activity.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeToastAreStoredAndHoldOnANewScreen() {
        Audio438309 activity = launch();
        click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        List<String> repeatToasts = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            click(activity, R.id.indicator_repeat);
            repeatToasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList(activity.getString(R.string.repeating_current_song),
                activity.getString(R.string.repeating_all_songs), activity.getString(R.string.repeat_is_off),
                activity.getString(R.string.repeating_current_song)), repeatToasts);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));

        // A new screen checks the stored modes in its menu.
        Audio438309 second = launch();
        // The menu is built and prepared by hand, because checking the stored modes happens in
        // onPrepareOptionsMenu.
        MenuBuilder menu = new MenuBuilder(second);
        second.onCreateOptionsMenu(menu);
        second.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheTrackTextAndABadRowGivesItsToast() {
        Audio438309 activity = launch();
        // No track is playing yet, so the shared text names the app instead of a track.
        activity.onOptionsItemSelected(new RoboMenu(activity).add(0, R.id.share, 0, ""));
        assertEquals("Listening to " + activity.getString(R.string.app_name),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The group 4 entry on row 1 shares that row's title as plain text.
        activity.onContextItemSelected(rowMenuItem(activity, 4, 1));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Tone C (523 Hz)", sent.getStringExtra(Intent.EXTRA_TEXT));

        // A row that is gone by the time its entry is chosen.
        activity.onContextItemSelected(new RoboMenu(activity).add(4, 5, 0, ""));
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsNotificationSoundAsksForWriteSettingsThenReachesSetRingtoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio438309 activity = launch();
        activity.onContextItemSelected(rowMenuItem(activity, 2, 1));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        // SetRingtoneService is not one the helper runs, so it arrives first in the returned list
        // and is run by hand below.
        List<Intent> started = runStartedServices();
        assertEquals(SetRingtoneService.class.getName(), started.get(0).getComponent().getClassName());
        Robolectric.buildIntentService(SetRingtoneService.class, started.get(0)).create().handleIntent();
        // A default notification sound exists only after the service has handled the intent.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void theCacheServiceIsBoundAndTheScreensOldCacheFileMergedIntoTheSharedOne() throws Exception {
        // A one-line, tab-separated entry in the screen's own cache file, written before launch so
        // binding the cache service finds it.
        FileOutputStream out = app.openFileOutput("Audio438309_cache.dat", Context.MODE_PRIVATE);
        out.write("http://127.0.0.1:9/old.mp3\tDOWNLOADED\ttrue\told.mp3\t1500\n".getBytes("UTF-8"));
        out.close();
        launch();
        // The merge runs in the loader started on binding, so the test waits for the entry to
        // appear as DOWNLOADED in the bound service.
        await("the old cache file merged", () ->
                cacheService.getCacheItem("http://127.0.0.1:9/old.mp3").state == CacheItem.CacheState.DOWNLOADED);
        assertNotNull(AudioCacheService.getCache("audio_cache.dat"));
        // The screen's own file is deleted once its entries are merged into the shared cache.
        await("the old cache file deleted", () -> !app.getFileStreamPath("Audio438309_cache.dat").exists());
    }

    /** Runs the main looper and the started services until done, for at most five seconds. */
    private void await(String what, Callable<Boolean> done) throws Exception {
        // At most 500 rounds of 10 ms, which gives the five seconds. Each round also drains
        // services, because background work may start more of them.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            runStartedServices();
        }
        // done is evaluated once more, so a condition met on the very last round still passes.
        assertTrue(what, done.call());
    }

    /** The track info dialog once the screen's background load has shown it. */
    private Dialog awaitInfoDialog() throws Exception {
        // A showing dialog is not enough; the title view appears only once the screen has set the
        // dialog's content.
        await("the track info dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Closes the info dialog with its button. It is removed as well, because Robolectric's
     * showDialog prepares a managed dialog only when it creates it.
     */
    private static void close(Audio438309 activity, Dialog info) {
        ((android.support.v7.app.AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dialog id 2 is the info dialog that this helper closes.
        activity.removeDialog(2);
    }

    private static String shown(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden view reads as "(hidden)", so one joined string checks text and visibility
        // together.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "(hidden)";
    }

    @Test
    public void trackInfoOfATaggedAssetShowsItsTagsAndNoItemGivesTheToast() throws Exception {
        DataSource toneA = asset("tone_a.wav");
        // The tags are keyed to the same data source the player uses for tone_a.wav, so the info
        // load on row 0 finds them.
        ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuning Fork");
        ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio438309 activity = launch();
        activity.onContextItemSelected(rowMenuItem(activity, 6, 0));
        Dialog info = awaitInfoDialog();
        // An asset has no stream status, so that field is hidden, while the description comes from
        // the screen's playlist.
        assertEquals("Tone A (440 Hz) | Tuning Fork | Tones | 1999 | (hidden) | Short A tone of screen 438309",
                shown(info, R.id.title_text) + " | " + shown(info, R.id.artist_text) + " | "
                + shown(info, R.id.album_text) + " | " + shown(info, R.id.year_text) + " | "
                + shown(info, R.id.shoutcast_text) + " | " + shown(info, R.id.description_text));
        close(activity, info);

        // With no item chosen, dialog 3 shows the unable-to-get-track-info toast instead of info.
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private String serve(int status, String page) throws Exception {
        final int code = status;
        final byte[] body = page.getBytes("ISO-8859-1");
        // Port 0 takes a free local port. Each request logs its status code and path, then gets
        // the fixed body with its exact length.
        HttpServer started = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        started.createContext("/", exchange -> {
            statusRequests.add(code + " " + exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        started.start();
        // The first server started in a test goes into server and the second into badServer, so
        // tearDown stops both.
        if (server != null) {
            badServer = started;
        } else {
            server = started;
        }
        // The returned URL ends in /stream, yet the requests logged below arrive at /7.html.
        return "http://127.0.0.1:" + started.getAddress().getPort() + "/stream";
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndAFailingServerIsSkippedNextTime() throws Exception {
        // The page's comma-separated numbers come back in the dialog as 12 listeners (9 unique),
        // peak 40, maximum 100 and 128 kbps, with "Band - Song" under the title.
        String live = serve(200, "<html><body>12,1,40,100,9,128,Band - Song</body></html>");
        String failing = serve(404, "no page");
        // The service already plays this screen's list, holding two streams; the screen adopts it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app, Audio438309.class.getName(),
                "Audio438309/playlist_3");
        // The service's playlist is set before launch, and the rows and context entries below
        // refer to its two streams.
        audioService.setPlaylist(builder.addTracks(new String[] {live, failing}, new String[] {"Live", "Down"},
                new String[] {"", ""}, new String[] {"LIVE_STREAM", "LIVE_STREAM"}).build());
        Audio438309 activity = launch();

        activity.onContextItemSelected(rowMenuItem(activity, 6, 0));
        Dialog info = awaitInfoDialog();
        // The dialog joins its lines with the platform line separator.
        String n = System.getProperty("line.separator");
        assertEquals("Live" + n + n + "Band - Song", shown(info, R.id.title_text));
        assertEquals("Stream is online" + n + "Listeners: 12 (9 unique)" + n + "Peak listeners: 40" + n
                + "Maximum listeners: 100" + n + "Bitrate: 128 kbps", shown(info, R.id.shoutcast_text));
        close(activity, info);

        // The failing row is opened twice, but the log holds a single 404 request. After one
        // failure, the server is not asked again.
        for (int i = 0; i < 2; i++) {
            activity.onContextItemSelected(rowMenuItem(activity, 6, 1));
            info = awaitInfoDialog();
            assertEquals("Down | (hidden)", shown(info, R.id.title_text) + " | " + shown(info, R.id.shoutcast_text));
            close(activity, info);
        }
        assertEquals("[200 /7.html, 404 /7.html]", statusRequests.toString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is mounted and permitted, so the refusal comes from the row being a live stream,
        // not from storage.
        activity.onContextItemSelected(rowMenuItem(activity, 2, 0));
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
    }
}
