/*
 * Drives all six playlist manager services through their EXPAND, SAVE, LOAD and CANCEL intents and
 * checks both the broadcasts they send and the status each one stores. Each Manager row names a
 * service class and the static methods it exposes under differing names, which the test reaches by
 * reflection. listen registers a local receiver for that manager's broadcast actions. handle runs
 * onHandleIntent on the test thread and idles the main looper so queued broadcasts arrive.
 * assertBroadcast checks the single broadcast and the status read back. Playlists pass between
 * steps through the manager's static current-playlist slot and through a file in the app's files
 * directory.
 */
package com.mivorio.dev455392.app604548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Drives each of the six playlist managers with its intents, as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key; suffixes such as FILENAME, STATUS and PLAYLIST_ID are appended at
     * each use, and the same prefix serves all six managers.
     */
    private static final String EXTRA = "com.mivorio.dev455392.app604548.PlaylistManager.extra.";
    /**
     * File name under getFilesDir() that save and load use; each loop deletes it before moving on,
     * so the next manager starts without it.
     */
    private static final String FILE = "test_playlist.json";

    /** One manager: its class, its screen's number and folder, and the names of its static members. */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String screen;
        final String folder;
        /**
         * Number of items the expanded playlist must hold for that screen, checked against size().
         */
        final int tracks;
        /**
         * The setter, getter, status reader and load-intent factory are named per manager, e.g.
         * getStatus on some and readStatus on others, so they are looked up by name rather than
         * called directly.
         */
        final String setter;
        final String getter;
        final String statusReader;
        final String loadIntent;

        Manager(Class<? extends IntentService> type, String screen, String folder, int tracks, String setter,
                String getter, String statusReader, String loadIntent) {
            this.type = type;
            this.screen = screen;
            this.folder = folder;
            this.tracks = tracks;
            this.setter = setter;
            this.getter = getter;
            this.statusReader = statusReader;
            this.loadIntent = loadIntent;
        }

        /**
         * For screen 427235 this gives "...Audio427235.PlaylistManager.", to which "action.LOAD"
         * or "broadcast.ERROR" is appended.
         */
        String prefix() {
            return "com.mivorio.dev455392.app604548.Audio" + screen + ".PlaylistManager.";
        }

        /**
         * Looks up a declared static method with exactly these parameter types and invokes it with
         * a null receiver; a wrong type list throws NoSuchMethodException.
         */
        Object call(String method, Class<?>[] types, Object... args) throws Exception {
            Method m = type.getDeclaredMethod(method, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        }

        void setPlaylist(Playlist playlist) throws Exception {
            call(setter, new Class<?>[] {Playlist.class}, playlist);
        }

        Playlist getPlaylist() throws Exception {
            return (Playlist) call(getter, new Class<?>[0]);
        }

        PlaylistStatus status(Context context) throws Exception {
            // The status reader is declared with a ContextWrapper parameter, so the lookup must
            // name that class even though an Application is passed.
            return (PlaylistStatus) call(statusReader, new Class<?>[] {ContextWrapper.class}, context);
        }

        /**
         * Resolves an array named after the screen, e.g. "Audio427235_track_files" for kind
         * "files"; getIdentifier returns 0 when no such array exists.
         */
        int array(String kind) {
            Context context = RuntimeEnvironment.getApplication();
            return context.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", context.getPackageName());
        }
    }

    /**
     * Each row pairs a manager class with its screen number, asset folder, the track count
     * expected after expansion, and its static method names.
     */
    private static final Manager[] MANAGERS = {
            new Manager(Audio427235_PlaylistManager.class, "427235", "Audio427235/playlist_5", 3,
                    "setCurrentPlaylist", "getCurrentPlaylist", "readStatus", "createLoadIntent"),
            new Manager(Audio433447_PlaylistManager.class, "433447", "Audio433447/playlist_1", 2,
                    "setCurrentPlaylist", "getCurrentPlaylist", "getStatus", "createLoadIntent"),
            new Manager(Audio433457_PlaylistManager.class, "433457", "Audio433457/playlist_2", 2,
                    "setLoadedPlaylist", "getLoadedPlaylist", "readStatus", "createLoadIntent"),
            new Manager(Audio438309_PlaylistManager.class, "438309", "Audio438309/playlist_3", 2,
                    "setCurrentPlaylist", "getCurrentPlaylist", "getStatus", "createLoadIntent"),
            new Manager(Audio438433_PlaylistManager.class, "438433", "Audio438433/playlist_4", 3,
                    "setCurrentPlaylist", "getCurrentPlaylist", "getStatus", "createLoadIntent"),
            new Manager(Audio438442_PlaylistManager.class, "438442", "Audio438442/playlist_6", 3,
                    "setCurrentPlaylist", "getCurrentPlaylist", "readStatus", "newLoadIntent"),
    };

    private Application context;
    /**
     * Broadcasts collected by every receiver this test registered; handle clears it before each
     * intent so its contents belong to one call.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Kept so tearDown can unregister them; listen runs once per manager in each loop, so one test
     * registers six.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a process-wide instance, so unregistering keeps one test's
        // receivers from catching the next test's broadcasts.
        for (BroadcastReceiver receiver : receivers) LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** Catches the manager's broadcasts as a screen's receiver does. */
    private void listen(Manager m) {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast suffixes are heard; a broadcast with any other action would
        // not reach received and would fail the size checks.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(m.prefix() + "broadcast." + b);
        }
        // An intent whose categories are not all in the filter is rejected, so DEFAULT is added to
        // let broadcasts carrying that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    private IntentService start(Manager m) {
        // Each call builds a fresh service and runs only onCreate; no onStartCommand, so the work
        // is done solely by the reflective onHandleIntent call.
        return Robolectric.buildService(m.type).create().get();
    }

    /** Hands the intent to a manager's worker entry point and returns the broadcasts it sent. */
    private List<Intent> handle(IntentService service, Intent intent) throws Exception {
        received.clear();
        // onHandleIntent is protected on IntentService; calling it by reflection runs the work on
        // the test thread, so it has finished when invoke returns.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // LocalBroadcastManager delivers through the main looper, so without idling received could
        // still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns a copy because the next handle call clears received.
        return new ArrayList<Intent>(received);
    }

    private List<Intent> handle(Manager m, Intent intent) throws Exception {
        return handle(start(m), intent);
    }

    private Intent action(Manager m, String action, String filename) {
        // The explicit component is the manager class and the action carries the screen prefix; a
        // null filename leaves the FILENAME extra out, which the LOAD-with-null case relies on.
        Intent intent = new Intent(m.prefix() + "action." + action, null, context, m.type);
        if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * Adds the four array resource ids and the save flag; the name is always FILE, so a save after
     * expanding writes the file the later checks look for.
     */
    private Intent expand(Manager m, boolean save) {
        return action(m, "EXPAND", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", m.array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", m.array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /** The empty playlist a screen hands over before EXPAND. */
    private Playlist seed(Manager m) {
        // The seed has the folder as its name, "Audio" plus the screen as its id, and SHUFFLE with
        // ALL_TRACKS, so the test can check that expansion keeps the id and both modes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = m.folder;
        builder.id = "Audio" + m.screen;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.build();
    }

    /**
     * Requires exactly one broadcast with the expected action. The STATUS extra is compared by
     * enum name only for ERROR and PLAYLIST_NOT_LOADED, and the status read from the manager is
     * compared in every case.
     */
    private void assertBroadcast(Manager m, List<Intent> broadcasts, String action, PlaylistStatus status) throws Exception {
        assertEquals(m.screen + " " + action, 1, broadcasts.size());
        assertEquals(m.screen, m.prefix() + "broadcast." + action, broadcasts.get(0).getAction());
        if (action.equals("ERROR") || action.equals("PLAYLIST_NOT_LOADED")) {
            assertEquals(m.screen, status.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(m.screen, status, m.status(context));
    }

    /**
     * Rewrites the saved JSON's timestamp to now minus ageMillis, e.g. 2 * 86400000 puts it two
     * days back and a negative age puts it in the future.
     */
    private void ageFile(long ageMillis) throws Exception {
        File file = new File(context.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Playlist.readAll(new FileInputStream(file)), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void expandBuildsFromTheArraysAndSavesOnRequest() throws Exception {
        // For each manager: expand without saving, then expand with saving, then expand with no
        // playlist set.
        for (Manager m : MANAGERS) {
            listen(m);
            m.setPlaylist(seed(m));
            List<Intent> broadcasts = handle(m, expand(m, false));
            assertBroadcast(m, broadcasts, "PLAYLIST_EXPANDED", PlaylistStatus.EXPANDED);
            Playlist expanded = m.getPlaylist();
            assertEquals(m.screen, "Audio" + m.screen, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(m.screen, m.tracks, expanded.size());
            assertEquals(m.screen, Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
            assertEquals(m.screen, Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
            for (int i = 0; i < expanded.size(); i++) {
                AudioItem item = expanded.getItem(i);
                assertTrue(m.screen + " " + item, item.isAsset());
                // Opening throws if folder plus uri names no packaged asset, so every expanded
                // track must exist in the APK's assets.
                context.getAssets().open(expanded.folder + "/" + item.uri).close();
            }
            // SAVE_AFTER_EXPANDING false must leave no file behind.
            assertFalse(new File(context.getFilesDir(), FILE).exists());

            m.setPlaylist(seed(m));
            broadcasts = handle(m, expand(m, true));
            // With saving, two broadcasts arrive in order, EXPANDED then SAVED, and the stored
            // status ends as SAVED rather than EXPANDED.
            assertEquals(m.screen, 2, broadcasts.size());
            assertEquals(m.prefix() + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
            assertEquals(m.prefix() + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
            assertEquals(PlaylistStatus.SAVED, m.status(context));
            // delete returns true only if the file existed, so this both confirms the save and
            // clears the file for the next manager.
            assertTrue(new File(context.getFilesDir(), FILE).delete());

            // With no current playlist the expand must fail and store ERROR_EXPANDING.
            m.setPlaylist(null);
            assertBroadcast(m, handle(m, expand(m, true)), "ERROR", PlaylistStatus.ERROR_EXPANDING);
        }
    }

    /** What a saved playlist keeps: id, modes, current index, and each track's title, uri and type. */
    private static String contents(Playlist playlist) {
        // Joins everything a save must keep into one string, so two playlists compare with a
        // single assertEquals that shows where they differ.
        StringBuilder text = new StringBuilder(playlist.id + " " + playlist.shuffleMode + " " + playlist.repeatMode
                + " " + playlist.getCurrentIndex());
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            text.append(" | ").append(item.title).append(' ').append(item.uri).append(' ').append(item.type);
        }
        return text.toString();
    }

    @Test
    public void savedPlaylistLoadsBackEqualWhileFresh() throws Exception {
        for (Manager m : MANAGERS) {
            listen(m);
            m.setPlaylist(null);
            // Saving with no current playlist reports ERROR_SAVING.
            assertBroadcast(m, handle(m, action(m, "SAVE", FILE)), "ERROR", PlaylistStatus.ERROR_SAVING);
            m.setPlaylist(seed(m));
            handle(m, expand(m, false));
            Playlist saved = m.getPlaylist();
            // Index 1 makes the saved current index distinct from a fresh playlist's, so the round
            // trip shows the index is kept.
            saved.setCurrentIndex(1);
            // An empty file name is also an ERROR with ERROR_SAVING, not a save.
            assertBroadcast(m, handle(m, action(m, "SAVE", "")), "ERROR", PlaylistStatus.ERROR_SAVING);
            List<Intent> broadcasts = handle(m, action(m, "SAVE", FILE));
            assertBroadcast(m, broadcasts, "PLAYLIST_SAVED", PlaylistStatus.SAVED);
            assertEquals(FILE, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));

            // Clearing the slot first shows that the loaded playlist comes from the file and not
            // from memory.
            m.setPlaylist(null);
            broadcasts = handle(m, action(m, "LOAD", FILE));
            assertBroadcast(m, broadcasts, "PLAYLIST_LOADED", PlaylistStatus.FRESH);
            assertEquals(saved.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist loaded = m.getPlaylist();
            assertEquals(m.screen, contents(saved), contents(loaded));
            // Checked apart from contents, which lists items in item order and so cannot show the
            // shuffle order.
            assertTrue(m.screen, saved.hasSameShuffleOrder(loaded));

            // Two days old: stale under the default one-day limit, loaded by a max age of 0.
            ageFile(2 * 86400000L);
            m.setPlaylist(null);
            assertBroadcast(m, handle(m, action(m, "LOAD", FILE)), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
            assertNull(m.getPlaylist());
            // Built by the manager's static factory from a Context and a file name; per the
            // comment above, this intent loads the two-day-old file that plain LOAD refused.
            Intent anyAge = (Intent) m.call(m.loadIntent, new Class<?>[] {Context.class, String.class}, context, FILE);
            assertBroadcast(m, handle(m, anyAge), "PLAYLIST_LOADED", PlaylistStatus.FRESH);
            assertEquals(contents(saved), contents(m.getPlaylist()));
            // Written in the future: stale too.
            ageFile(-60000L);
            assertBroadcast(m, handle(m, action(m, "LOAD", FILE)), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
            // Removes the file so the next manager's SAVE-with-null check starts without it.
            assertTrue(new File(context.getFilesDir(), FILE).delete());
        }
    }

    @Test
    public void missingEmptyOrBrokenFilesAreNotLoaded() throws Exception {
        for (Manager m : MANAGERS) {
            listen(m);
            // A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND, and the broadcast echoes
            // the requested file name.
            assertBroadcast(m, handle(m, action(m, "LOAD", "absent.json")), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
            assertEquals("absent.json", received.get(0).getStringExtra(EXTRA + "FILENAME"));
            // An empty or absent name is an ERROR broadcast, while a present file that will not
            // parse is PLAYLIST_NOT_LOADED; both store ERROR_LOADING.
            assertBroadcast(m, handle(m, action(m, "LOAD", "")), "ERROR", PlaylistStatus.ERROR_LOADING);
            assertBroadcast(m, handle(m, action(m, "LOAD", null)), "ERROR", PlaylistStatus.ERROR_LOADING);
            FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
            // JSON without its closing brace, so parsing the file must fail.
            out.write("{\"no\": \"playlist\"".getBytes("UTF-8"));
            out.close();
            assertBroadcast(m, handle(m, action(m, "LOAD", "broken.json")), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        }
    }

    @Test
    public void cancelEndsLoadAndExpandAndStatusQueriesReadTheStoredStatus() throws Exception {
        for (Manager m : MANAGERS) {
            listen(m);
            // One instance is kept, so the CANCEL delivered through onStartCommand and the later
            // LOAD and EXPAND all act on the same service.
            IntentService service = start(m);
            // Flags 0 and start id 1; the LOAD and EXPAND that follow must both end as cancelled.
            service.onStartCommand(action(m, "CANCEL", null), 0, 1);
            assertBroadcast(m, handle(service, action(m, "LOAD", FILE)), "ERROR", PlaylistStatus.CANCELLED_LOADING);
            m.setPlaylist(seed(m));
            // One cancel report, and the stored status stays CANCELLED_EXPANDING.
            List<Intent> broadcasts = handle(service, expand(m, true));
            assertBroadcast(m, broadcasts, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
            assertEquals("Audio" + m.screen, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // After the cancelled expand the seeded playlist still has no items and no file was
            // written, although saving was requested.
            assertEquals(m.screen, 0, m.getPlaylist().size());
            assertFalse(new File(context.getFilesDir(), FILE).exists());

            Method isExpanding = m.type.getDeclaredMethod("isExpanding", ContextWrapper.class);
            isExpanding.setAccessible(true);
            // isExpanding is static and takes a ContextWrapper; it must be false after a cancelled
            // expand.
            assertFalse((Boolean) isExpanding.invoke(null, context));
            // Writes STATUS straight into the preferences file named by the prefix without its
            // trailing dot, showing that the status readers return this stored value.
            context.getSharedPreferences(m.prefix().substring(0, m.prefix().length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", "EXPANDING").commit();
            assertEquals(PlaylistStatus.EXPANDING, m.status(context));
            assertTrue((Boolean) isExpanding.invoke(null, context));
        }
    }
}
