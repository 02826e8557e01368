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
import org.robolectric.shadows.ShadowSettings;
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
	private final List<Intent> otherServices = new ArrayList<>();
	private final List<String> serverCalls = new ArrayList<>();
	private ServiceController<AudioService> audio;
	private ActivityController<Audio438433> controller;
	private Audio438433 screen;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// The shadow player and retriever know each packaged tone by its offset in the assets.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for(String file : new String[]{ "tone_a.wav", "more/tone_c.wav", "more/tone_e.wav" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset(file)), new ShadowMediaPlayer.MediaInfo(2000, 0));
		audio = Robolectric.buildService(AudioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(P + "audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class),
				Robolectric.buildService(AudioCacheService.class).create().get().onBind(new Intent()));
	}

	@After
	public void tearDown() {
		if(server != null)
			server.stop(0);
	}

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
		for(Intent next; (next = shadowOf(app).getNextStartedService()) != null; idle()) {
			String service = next.getComponent().getClassName();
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
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		for(int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		return rows;
	}

	private String text(int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithItsExpandedTracksIdleControlsAndTheCacheBound() {
		open();
		assertEquals("Audio438433", screen.getSupportActionBar().getTitle().toString());
		assertEquals("[Tone A (440 Hz), Tone C (523 Hz), Tone E (659 Hz)]", rows().toString());
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(app.getFileStreamPath("Audio438433_playlist.json").exists());
	}
}
