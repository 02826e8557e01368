/*
 * Runs Audio438433 under Robolectric with its playlist manager and services handled in place.
 * setUp keys the packaged tones for the shadow player, creates AudioService and AudioCacheService,
 * and hands their binders out only for their exact START intents. open() launches the screen, and
 * runServices() drains every started service: the playlist manager, AudioService commands and the
 * cache loader run inline, the rest are collected in otherServices, and each one is logged with
 * its file name extra. The helpers always drain services after acting, and openWithLiveStream
 * first saves a two-track playlist that points at a local HTTP server. tearDown destroys the last
 * screen, the services and the server.
 */
package com.mivorio.dev455392.app604548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio438433 started as the launcher starts it, with its manager and services run in place. */
@RunWith(RobolectricTestRunner.class)
public class Audio438433Test {
	private static final String P = "com.mivorio.dev455392.app604548.";
	private static final String FOLDER = "Audio438433/playlist_4";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Started services that runServices does not run, such as SetRingtoneService, kept in start
	 * order.
	 */
	private final List<Intent> otherServices = new ArrayList<>();
	/**
	 * Request paths seen by the local server, in order.
	 */
	private final List<String> serverCalls = new ArrayList<>();
	/**
	 * One "Class filename" entry per started service, with the package prefix stripped. An intent
	 * without the extra logs "null" as its file name.
	 */
	private final List<String> started = new ArrayList<>();
	/**
	 * Read on every request, so a test can switch the server to failing partway through.
	 */
	private int serverStatus = 200;
	private ServiceController<AudioService> audio;
	private ServiceController<AudioCacheService> cache;
	/**
	 * Only the most recent screen; a test that reopens must destroy the earlier one itself,
	 * because tearDown destroys only this one.
	 */
	private ActivityController<Audio438433> controller;
	private Audio438433 screen;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// The shadow player and retriever know each packaged tone by its offset in the assets.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Two of the tones sit in a subfolder. Each is 2000 ms long, which is why a playing
		// track's total shows "0:02".
		for(String file : new String[]{ "tone_a.wav", "more/tone_c.wav", "more/tone_e.wav" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset(file)), new ShadowMediaPlayer.MediaInfo(2000, 0));
		audio = Robolectric.buildService(AudioService.class).create();
		// The binder is handed out only when the screen's bind intent equals this START intent for
		// AudioService.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(P + "audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class),
				(cache = Robolectric.buildService(AudioCacheService.class).create()).get().onBind(new Intent()));
	}

	@After
	public void tearDown() {
		// Receivers and services stay registered with the static LocalBroadcastManager otherwise.
		controller.pause().stop().destroy();
		audio.destroy();
		cache.destroy();
		if(server != null)
			server.stop(0);
	}

	/**
	 * Gives the key the transform in setUp makes, shared by the player's media info and the
	 * retriever's tags.
	 */
	private String asset(String file) throws Exception {
		AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/" + file);
		fd.close();
		return "asset@" + fd.getStartOffset();
	}

	/** Starts the screen from its launcher intent and runs what it asks of its services. */
	private Audio438433 open() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio438433.class);
		controller = Robolectric.buildActivity(Audio438433.class, launcher).setup();
		screen = controller.get();
		runServices();
		return screen;
	}

	private void runServices() {
		idle();
		// Idles after each service, so whatever it posts or starts is queued before the next
		// intent is read.
		for(Intent next; (next = shadowOf(app).getNextStartedService()) != null; idle()) {
			String service = next.getComponent().getClassName();
			started.add(service.substring(P.length()) + " " + next.getStringExtra(P + "extra.FILENAME"));
			if(service.equals(Audio438433_PlaylistManager.class.getName()))
				Robolectric.buildService(Audio438433_PlaylistManager.class, next).create().get().onHandleIntent(next);
			else if(service.equals(AudioService.class.getName()))
				audio.withIntent(next).startCommand(0, 1);
			else if(service.equals(AudioCacheLoader.class.getName()))
				Robolectric.buildService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
			else
				otherServices.add(next);
		}
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private RecyclerView list() {
		return (RecyclerView)screen.findViewById(R.id.recycler);
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		RecyclerView list = list();
		// Measure and layout at 480 by 2000 pixels, so that every row has a child view. Only
		// children that exist are read.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		for(int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		return rows;
	}

	private String text(int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	/** Starts the screen with a saved playlist of an asset tone and a live stream on a 127.0.0.1 server. */
	private String openWithLiveStream() throws Exception {
		// Port 0 picks a free local port. Every request is answered with the same status page and
		// the current serverStatus.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			serverCalls.add(exchange.getRequestURI().getPath());
			byte[] body = "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(serverStatus, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		Playlist saved = new Playlist.PlaylistBuilder(app, Audio438433.class.getName(), FOLDER)
				.addTracks(new String[]{ "tone_a.wav", stream }, new String[]{ "Tone A (440 Hz)", "Radio" },
						new String[]{ "", "A live radio" }, new String[]{ "ASSET", "LIVE_STREAM" }).build();
		// Saved under the screen's playlist file name before open, so the screen loads these two
		// tracks rather than its own folder.
		new Playlist.PlaylistLoader(saved).save(app, "Audio438433_playlist.json");
		open();
		assertEquals("[Tone A (440 Hz), Radio]", rows().toString());
		return stream;
	}

	private Menu menu() {
		return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		// Services are drained after every click, so playback state is current when the test
		// asserts.
		runServices();
	}

	/** Picks a row's context menu entry of the given group (1-3 sounds, 4 share, 6 track info). */
	private void rowAction(int row, int group) {
		// Lays the list out first, so getChildAt(row) has a view.
		rows();
		com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(screen);
		list().getChildAt(row).createContextMenu(menu);
		// Every entry of the group on that row is selected, not just one matched by id.
		for(int i = 0; i < menu.size(); i++)
			if(menu.getItem(i).getGroupId() == group)
				screen.onContextItemSelected(menu.getItem(i));
		runServices();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void opensWithItsExpandedTracksIdleControlsAndTheCacheBound() {
		open();
		assertEquals("Audio438433", screen.getSupportActionBar().getTitle().toString());
		assertEquals("[Tone A (440 Hz), Tone C (523 Hz), Tone E (659 Hz)]", rows().toString());
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		// The first open writes the screen's playlist file.
		assertTrue(app.getFileStreamPath("Audio438433_playlist.json").exists());
		// The cache service was bound: it loads the shared cache file and merges the screen's old one.
		assertNotNull(AudioCacheService.getCache("audio_cache.dat"));
		// Binding the cache service starts a loader for the screen's old cache file.
		assertTrue(started.toString(), started.contains("AudioCacheLoader Audio438433_cache.dat"));
	}

	@Test
	public void aRowTapPlaysThatTrackAndTheControlsFollow() {
		open();
		rows();
		list().getChildAt(1).performClick();
		runServices();
		assertTrue(audio.get().isPlaying());
		assertEquals("more/tone_c.wav", audio.get().getCurrentItem().uri);
		assertEquals("Tone C (523 Hz)", text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		// 1000 ms of a 2000 ms track shows as "0:01".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		idle();
		assertEquals(1000, audio.get().getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(audio.get().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		// While paused, one blink interval later the current time's visibility has flipped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.BLINK_INTERVAL));
		assertTrue("the paused time blinks", time.getVisibility() != before);

		click(R.id.next);
		assertTrue(audio.get().isPlaying());
		assertEquals("Tone E (659 Hz)", text(R.id.track_title));
		click(R.id.stop);
		assertTrue(audio.get().isStopped());
	}

	@Test
	public void shuffleAndRepeatChangeToastAndSurviveANewScreen() {
		open();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", toast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", toast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", toast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
		// The first screen is destroyed here; otherwise only the second would be destroyed in
		// tearDown.
		controller.pause().stop().destroy();

		open();
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
		// Choosing the entry changes the mode, and the menu is prepared again so its check marks
		// follow.
		menu().performIdentifierAction(R.id.repeat_mode_off, 0);
		screen.onPrepareOptionsMenu(menu());
		assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
		assertEquals(Playlist.RepeatMode.OFF, audio.get().getRepeatMode());
	}

	@Test
	public void sharesThePlayingTrackAndARow() {
		open();
		// Nothing is playing yet, so the jump-to-current entry only toasts.
		menu().performIdentifierAction(R.id.goto_current_track, 0);
		assertEquals("No current track", toast());
		rows();
		list().getChildAt(0).performClick();
		runServices();
		menu().performIdentifierAction(R.id.share, 0);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tone A (440 Hz)", share.getStringExtra(Intent.EXTRA_TEXT));
		// Row 2, group 4, shares the third tone even while Tone A plays.
		rowAction(2, 4);
		assertEquals("Listening to Tone E (659 Hz)", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setsANotificationSoundFromAnAssetAndRefusesALiveStream() throws Exception {
		// Both permissions are granted up front, so the screen starts SetRingtoneService without
		// asking.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openWithLiveStream();
		rowAction(0, 2);
		// The last collected intent is the one this row action started.
		Intent set = otherServices.get(otherServices.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("tone_a.wav", ((AudioItem)set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
		assertEquals(FOLDER, set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
		// Row 1 is the live stream from the saved playlist.
		rowAction(1, 2);
		assertEquals("A live stream cannot be set as notification sound", toast());
	}

	@Test
	public void refreshShowsTheExpandedList() throws Exception {
		openWithLiveStream();
		menu().performIdentifierAction(R.id.refresh, 0);
		idle();
		// While the reload waits in the service queue, the refresh entry shows its expanded
		// spinner.
		assertTrue("spinner", menu().findItem(R.id.refresh).isActionViewExpanded());
		runServices();
		// After the reload, the list is the folder's three tones, not the saved two-track
		// playlist, and the spinner is collapsed.
		assertEquals("[Tone A (440 Hz), Tone C (523 Hz), Tone E (659 Hz)]", rows().toString());
		assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
	}

	private View trackInfo(int row) throws Exception {
		// Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it each time.
		screen.removeDialog(2);
		rowAction(row, 6);
		// Waits on the screen's background load, if one is running; the idle then lets its result
		// reach the dialog.
		BaseLoadTask task = screen.currentTask;
		if(task != null)
			task.get();
		idle();
		return ((Dialog)ShadowDialog.getLatestDialog()).findViewById(R.id.scrollview);
	}

	private static String text(View view, int id) {
		View text = view.findViewById(id);
		// A hidden view reads as an empty string.
		return text.getVisibility() == View.VISIBLE ? ((TextView)text).getText().toString() : "";
	}

	@Test
	public void trackInfoShowsTagsOrStreamStatusAndSkipsAFailingServer() throws Exception {
		String stream = openWithLiveStream();
		// The tags are keyed to tone_a.wav's asset source, so row 0's info shows them.
		ShadowMediaMetadataRetriever.addMetadata(asset("tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset("tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(asset("tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		View info = trackInfo(0);
		assertEquals("Tone A (440 Hz) Artist Album 1999", text(info, R.id.title_text) + " " + text(info, R.id.artist_text)
				+ " " + text(info, R.id.album_text) + " " + text(info, R.id.year_text));

		info = trackInfo(1);
		// The stream title is followed by a blank line and then the page's current song.
		assertEquals("Radio\n\nBand - Song", text(info, R.id.title_text));
		assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
				+ "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals("A live radio", text(info, R.id.description_text));

		// From here on, every request gets a 404 page.
		serverStatus = 404;
		info = trackInfo(1);
		assertEquals("Radio", text(info, R.id.title_text));
		assertEquals("", text(info, R.id.shoutcast_text));
		// The failed stream's URL is remembered on the screen.
		assertEquals(stream, screen.lastBadHtmlUrl);
		info = trackInfo(1);
		assertEquals("Radio", text(info, R.id.title_text));
		// Only two requests ever arrive, both at /7.html. The third info load, after the failure,
		// asks no server.
		assertEquals("[/7.html, /7.html]", serverCalls.toString());

		// With no pending item, dialog 3 toasts instead of showing info.
		screen.pendingItem = null;
		screen.showDialog(3);
		idle();
		assertEquals("Unable to get track info", toast());

		// Turned while an asset's tags are read: the new screen, its list not yet loaded, shows the track's info.
		screen.pendingItem = new AudioItem("tone_a.wav", "Tone A (440 Hz)", "", AudioItem.TrackType.ASSET);
		screen.showDialog(3);
		// Recreating the screen mimics a rotation while the asset's tags are still being read.
		controller.recreate();
		screen = controller.get();
		// Android restores and prepares the managed dialog again; Robolectric leaves it out of the saved state.
		screen.showDialog(3);
		runServices();
		// The new screen still shows Tone A's info from the pending item, even though its list has
		// not loaded yet.
		assertEquals("Tone A (440 Hz)", text(((Dialog)ShadowDialog.getLatestDialog()).findViewById(R.id.scrollview), R.id.title_text));
		// After the services run, the list shows the saved playlist again.
		assertEquals("[Tone A (440 Hz), Radio]", rows().toString());
	}
}
