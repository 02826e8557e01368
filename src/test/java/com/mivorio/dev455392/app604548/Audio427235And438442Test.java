/*
 * Drives the two playlist screens Audio427235 and Audio438442 through the same scenarios in a
 * loop, under Robolectric with a paused main looper. Each screen is started from a launcher
 * intent. runManager then takes every service intent the screen started and runs the matching
 * playlist manager's onHandleIntent on the test thread, idling the looper after each one so the
 * screen reacts to the manager's answers. The collected action names show the order of load,
 * expand and save. Track info is reached through the real context menu, and a local HttpServer
 * serves the live stream's status page.
 */
package com.mivorio.dev455392.app604548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screens Audio427235 and Audio438442, started as the launcher starts them, with their managers run in place. */
@RunWith(RobolectricTestRunner.class)
public class Audio427235And438442Test {
	/**
	 * Both screens must behave alike, so each test loops over them; what the first screen left
	 * behind, such as its saved file, is still there while the second runs.
	 */
	private static final List<Class<? extends MivorioActivity>> SCREENS =
			Arrays.<Class<? extends MivorioActivity>>asList(Audio427235.class, Audio438442.class);
	/**
	 * The expected row titles of both screens, in list order, as List.toString prints them.
	 */
	private static final String TRACKS = "[Tone A (440 Hz), Tone C (523 Hz), Tone E (659 Hz)]";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Last segment of each started manager action, e.g. a.b.LOAD is recorded as LOAD.
	 */
	private final List<String> actions = new ArrayList<>();
	/**
	 * Paths the local server was asked for, used to count status-page requests.
	 */
	private final List<String> serverCalls = new ArrayList<>();
	/**
	 * Every controller a test started, so tearDown can destroy the ones still open.
	 */
	private final List<ActivityController<? extends MivorioActivity>> opened = new ArrayList<>();
	private ActivityController<? extends MivorioActivity> controller;
	private HttpServer server;

	@Before
	public void setUp() {
		// The info tasks run at once when they are started.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Asset descriptors are keyed by their start offset, so metadata registered under asset@
		// plus that offset matches what the screen's retriever opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	@After
	public void tearDown() {
		// The broadcast manager outlives the test: screens left open would hear the next test's managers.
		for(ActivityController<? extends MivorioActivity> screen : opened)
			if(!screen.get().isDestroyed())
				screen.pause().stop().destroy();
		if(server != null)
			server.stop(0);
	}

	private static String folder(Class<?> screen) {
		// Each screen keeps its playlist assets under its own folder; the live-stream test builds
		// its playlist with the same folder.
		return screen == Audio427235.class ? "Audio427235/playlist_5" : "Audio438442/playlist_6";
	}

	private MivorioActivity open(Class<? extends MivorioActivity> screen) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
		// setup() takes the activity through create, start, resume and visible, as a launch would.
		controller = Robolectric.buildActivity(screen, launcher).setup();
		opened.add(controller);
		runManager();
		return controller.get();
	}

	/** Runs the manager intents the screen starts, in order, keeping their actions. */
	private void runManager() {
		idle();
		// Started intents are taken off the queue in order; idling after each one lets the
		// manager's broadcasts reach the screen, which may start a further intent that this loop
		// then picks up.
		for(Intent next; (next = shadowOf(app).getNextStartedService()) != null; idle()) {
			actions.add(next.getAction().substring(next.getAction().lastIndexOf('.') + 1));
			// Intents are routed by their component's class name; every intent not meant for
			// Audio427235's manager goes to Audio438442's, each to a freshly created service
			// instance.
			if(next.getComponent().getClassName().equals(Audio427235_PlaylistManager.class.getName()))
				Robolectric.buildService(Audio427235_PlaylistManager.class, next).create().get().onHandleIntent(next);
			else
				Robolectric.buildService(Audio438442_PlaylistManager.class, next).create().get().onHandleIntent(next);
		}
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private RecyclerView list() {
		RecyclerView list = (RecyclerView)controller.get().findViewById(R.id.recycler);
		// measure(0, 0) asks for an unspecified size, and the fixed 480 by 2000 layout makes the
		// RecyclerView bind its rows; without a layout pass getChildCount stays 0.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private String rows() {
		List<String> rows = new ArrayList<>();
		for(int i = 0; i < list().getChildCount(); i++)
			rows.add(((TextView)list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		return rows.toString();
	}

	/** Long-presses the row into its context menu and picks Track info. */
	private void trackInfo(int row) throws Exception {
		// ContextMenuBuilder is an internal framework class, so it is built through reflection;
		// the row's own createContextMenu then fills a real menu.
		ContextMenu menu = (ContextMenu)Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(controller.get());
		list().getChildAt(row).createContextMenu(menu);
		// This relies on the screen giving the Track info entry an item id equal to the row
		// position.
		assertEquals("Track info", menu.findItem(row).getTitle().toString());
		controller.get().onContextItemSelected(menu.findItem(row));
		idle();
	}

	/** The shown texts of the info dialog, the third row with its heading. */
	private static String shown(Dialog dialog) {
		StringBuilder text = new StringBuilder();
		// Fields are read in a fixed order and hidden ones are skipped; newlines become /, so an
		// empty line shows as //.
		for(int id : new int[]{ R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_heading, R.id.year_text,
				R.id.shoutcast_text, R.id.description_text }) {
			TextView view = (TextView)dialog.findViewById(id);
			if(view.getVisibility() == View.VISIBLE)
				text.append(text.length() > 0 ? " | " : "").append(view.getText());
		}
		return text.toString().replace('\n', '/');
	}

	@Test
	public void eachScreenExpandsItsMissingPlaylistSavesItAndLoadsItNextTime() {
		// On the first open there is no saved playlist, so the manager expands it and writes the
		// screen's _playlist.json. After destroy, a second open must show the same rows, and the
		// actions of both opens together must match the asserted order.
		for(Class<? extends MivorioActivity> screen : SCREENS) {
			actions.clear();
			open(screen);
			assertEquals(screen.getSimpleName(), controller.get().getSupportActionBar().getTitle().toString());
			assertEquals(TRACKS, rows());
			assertTrue(app.getFileStreamPath(screen.getSimpleName() + "_playlist.json").exists());
			controller.pause().stop().destroy();
			open(screen);
			assertEquals(TRACKS, rows());
			assertEquals("[LOAD, EXPAND, LOAD, SAVE]", actions.toString());
		}
	}

	@Test
	public void trackInfoShowsTheTagsGenreOn427235YearOn438442() throws Exception {
		List<String> shown = new ArrayList<>();
		for(Class<? extends MivorioActivity> screen : SCREENS) {
			// The descriptor is opened only to learn its start offset, the key under which the
			// shadow retriever looks up the tags registered below.
			AssetFileDescriptor fd = app.getAssets().openFd(folder(screen) + "/tone_a.wav");
			fd.close();
			DataSource source = DataSource.toDataSource("asset@" + fd.getStartOffset());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
			open(screen);
			trackInfo(0);
			shown.add(shown(ShadowDialog.getLatestDialog()));
		}
		// Both screens get the same four tags; 427235 shows a Genre row third and 438442 a Year
		// row, each followed by the screen's own description.
		assertEquals("[Tone A (440 Hz) | Artist | Album | Genre | Jazz | Short A tone of screen 427235, "
				+ "Tone A (440 Hz) | Artist | Album | Year | 1999 | Short A tone of screen 438442]", shown.toString());
	}

	/** The system rebuilds a screen's open dialogs after recreation (Robolectric leaves that to the test). */
	@Test
	public void afterRecreationTheInfoIsShownAgainAndAFetchThatWasCutShortGivesTheFailureToast() throws Exception {
		// Robolectric does not rebuild open dialogs after recreate, so the test shows ids 2 and 3
		// itself. Id 2 must rebuild the info dialog with the same text; id 3 must give the failure
		// toast for the fetch that recreation cut short.
		for(Class<? extends MivorioActivity> screen : SCREENS) {
			open(screen);
			trackInfo(1);
			String shown = shown(ShadowDialog.getLatestDialog());
			assertTrue(shown, shown.startsWith("Tone C (523 Hz) | Tones listed in a"));
			controller.recreate();
			controller.get().showDialog(2);
			idle();
			assertEquals(shown, shown(ShadowDialog.getLatestDialog()));
			controller.get().showDialog(3);
			idle();
			assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
			// Cleared so the second screen's toast cannot be mistaken for the first screen's.
			ShadowToast.reset();
		}
	}

	@Test
	public void liveStreamInfoShowsTheServerStatusAndAFailedServerIsSkippedNextTime() throws Exception {
		// A one-element array lets the handler lambda read a status that the test changes between
		// requests.
		final int[] status = { 200 };
		// Port 0 lets the system pick a free port, which getAddress reports back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			serverCalls.add(exchange.getRequestURI().getPath());
			byte[] body = "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes("ISO-8859-1");
			// The same parseable body goes out with whatever status is current, so after the
			// switch to 404 only the status code causes the failure.
			exchange.sendResponseHeaders(status[0], body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		for(Class<? extends MivorioActivity> screen : SCREENS) {
			// The saved playlist holds one live stream; the screen's manager loads it.
			Playlist playlist = new Playlist.PlaylistBuilder(app, screen.getName(), folder(screen))
					.addTracks(new String[]{ uri }, new String[]{ "Radio" }, new String[]{ "Live" }, new String[]{ "LIVE_STREAM" })
					.build();
			// The playlist is saved under the screen's file name before the screen opens, so the
			// manager loads this one instead of expanding the packaged playlist.
			new Playlist.PlaylistLoader(playlist).save(app, screen.getSimpleName() + "_playlist.json");
			open(screen);
			assertEquals("[Radio]", rows());
			// Status and call log are reset for each screen, so the first screen's requests do not
			// count for the second.
			status[0] = 200;
			serverCalls.clear();
			trackInfo(0);
			// With code 200 the page parses; the title field holds the title, a blank line and the
			// song, shown here as //.
			assertEquals("Radio//Band - Song | Stream is online/Listeners: 12 (9 unique)/Peak listeners: 40/"
					+ "Maximum listeners: 100/Bitrate: 128 kbps | Live", shown(ShadowDialog.getLatestDialog()));
			status[0] = 404;
			trackInfo(0);
			// After the 404 only the title and the description remain visible.
			assertEquals("Radio | Live", shown(ShadowDialog.getLatestDialog()));
			trackInfo(0);
			assertEquals("Radio | Live", shown(ShadowDialog.getLatestDialog()));
			// Three info views but only two status requests: the server that failed is remembered,
			// and the third view does not ask it again.
			assertEquals("[/7.html, /7.html]", serverCalls.toString());
		}
	}
}
