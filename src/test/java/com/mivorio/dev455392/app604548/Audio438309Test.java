package com.mivorio.dev455392.app604548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio438309 started from its launcher intent, with AudioService and AudioCacheService bound to it
 * as the system binds them and every service intent it sends run by its service.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio438309Test {

    private static final String P = "com.mivorio.dev455392.app604548.";
    private static final String FOLDER = "Audio438309/playlist_3/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> statusRequests = new ArrayList<String>();
    private ServiceController<AudioService> audioController;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The shadow player and retriever know each packaged tone by its offset in the assets.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        for (String file : app.getResources().getStringArray(R.array.Audio438309_track_files)) {
            ShadowMediaPlayer.addMediaInfo(asset(file), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        Audio438309_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio438309_cache.dat", null);

        Intent audioBind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        audioController = Robolectric.buildService(AudioService.class, audioBind).create();
        IBinder audioBinder = audioController.get().onBind(audioBind);
        audioService = (AudioService) ((LocalBinder) audioBinder).serviceRef.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioBinder);
        Intent cacheBind = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        IBinder cacheBinder = Robolectric.buildService(AudioCacheService.class).create().get().onBind(cacheBind);
        cacheService = (AudioCacheService) ((LocalBinder) cacheBinder).serviceRef.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
                new ComponentName(app, AudioCacheService.class), cacheBinder);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        audioController.destroy();
    }

    private DataSource asset(String file) throws Exception {
        AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + file);
        fd.close();
        return DataSource.toDataSource("asset@" + fd.getStartOffset());
    }

    private Audio438309 launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio438309.class);
        ActivityController<Audio438309> controller = Robolectric.buildActivity(Audio438309.class, launcher).setup();
        runStartedServices();
        return controller.get();
    }

    /** Runs what the screen started: AudioService and the cache's file workers; returns the rest. */
    private List<Intent> runStartedServices() {
        List<Intent> others = new ArrayList<Intent>();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent() != null ? next.getComponent().getClassName() : "";
            if (name.equals(AudioService.class.getName())) {
                audioController.withIntent(next).startCommand(0, 1);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, next).create().get().onHandleIntent(next);
            } else {
                others.add(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View row(Audio438309 activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(Audio438309 activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The row menu entry of a group for a track, as the screen's context menu holds it. */
    private static MenuItem rowMenuItem(Audio438309 activity, int group, int position) {
        return new RoboMenu(activity).add(group, position, 0, "");
    }

    @Test
    public void opensWithItsTracksAndPlaysPausesSkipsAndSeeksTheTappedRow() {
        Audio438309 activity = launch();
        assertEquals(activity.getString(R.string.Audio438309_activity_title), activity.getSupportActionBar() != null
                ? activity.getSupportActionBar().getTitle().toString() : activity.getTitle().toString());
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
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, audioService.getCurrentPosition());
        assertEquals("0:01", text(activity.getWindow().getDecorView(), R.id.time_current));
    }
}
