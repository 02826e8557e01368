/*
 * Tests AudioService playback under Robolectric, with ShadowMediaPlayer standing for the media
 * player. setUp registers every packaged Audio433447 tone with a 2000 ms length, keyed by the
 * asset's start offset, and turns each playback broadcast into a short string in the broadcasts
 * list. A test hands the service a Playlist, sends action intents to onStartCommand, and advances
 * the main looper clock so track ends fire. takeBroadcasts compares what arrived since the last
 * call as one string, in the order it was sent.
 */
package com.mivorio.dev455392.app604548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService started and bound as the audio screens do, playing the two tones of Audio433447. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mivorio.dev455392.app604548.";
    /**
     * Length given to every registered tone; idling this long reaches the end of a track.
     */
    private static final int TRACK_MS = 2000;

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // The shadow player knows each packaged tone by its offset in the assets.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        for (String file : context.getResources().getStringArray(R.array.Audio433447_track_files)) {
            AssetFileDescriptor fd = context.getAssets().openFd("Audio433447/playlist_1/" + file);
            // A MediaInfo with 0 preparation delay, so preparing ends without the clock moving.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                    new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
            fd.close();
        }
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps only the short action name, such as ERROR, after the broadcast prefix.
                String action = intent.getAction().substring((P + "broadcast.").length());
                String state = intent.getStringExtra(P + "extra.STATE");
                String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // First match wins: a state name, then the now-playing text, then action and error
                // message, then action and seek position, then the bare action. A seek to 500
                // gives "POSITION_CHANGED 500"; valueOf rejects a STATE extra that is no
                // PlaybackState.
                broadcasts.add(state != null ? AudioService.PlaybackState.valueOf(state).name()
                        : text != null ? text
                        : error != null ? action + " " + error
                        : intent.hasExtra(P + "extra.SEEK_POSITION")
                        ? action + " " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1)
                        : action);
            }
        }, filter);

        // The same START intent, with player type 0, is used both to create the service and to
        // bind it.
        Intent bindIntent = new Intent(P + "audio.action.START", null, context, AudioService.class);
        bindIntent.putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bindIntent).create();
        service = (AudioService) ((LocalBinder) controller.get().onBind(bindIntent)).serviceRef.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Resets DataSource, so the offset transform is undone after each test.
        DataSource.reset();
    }

    private Playlist playlist(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context,
                "com.mivorio.dev455392.app604548.Audio433447", "Audio433447/playlist_1");
        builder.repeatMode = repeatMode;
        return builder.addTracks(context, R.array.Audio433447_track_files, R.array.Audio433447_track_titles,
                R.array.Audio433447_track_descriptions, R.array.Audio433447_track_types).build();
    }

    /** As a screen's row tap: hand over the playlist, then start the play action for a track. */
    private void handOverAndPlay(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        // The track that plays comes from the intent's TRACK_INDEX, not from startIndex.
        service.startIndex = 0;
        service.setAutoPlay(false);
        send(service.getPlayAction(), index);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, as the pause, next, previous and stop
        // actions do.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Idling for zero time runs what is already posted without moving the clock.
        idle(Duration.ZERO);
    }

    private void idle(Duration duration) {
        // Moves the looper clock ahead, firing the shadow player's events due within that time,
        // such as a track's completion.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private List<String> takeBroadcasts() {
        // Copies and then clears, so each check sees only the broadcasts since the previous call.
        List<String> taken = new ArrayList<String>(broadcasts);
        broadcasts.clear();
        return taken;
    }

    @Test
    public void playsPausesResumesSkipsAndSeeksWithTheScreensBroadcasts() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        assertFalse(service.isPrepared());
        // Before any track is prepared the position is -1.
        assertEquals(-1, service.getCurrentPosition());

        handOverAndPlay(playlist, 0);
        // A new track broadcasts its now-playing text, then TRACK_CHANGED, then Preparing, then
        // Playing.
        assertEquals("[Tone A (440 Hz), TRACK_CHANGED, Preparing, Playing]", takeBroadcasts().toString());
        assertTrue(service.isPlaying());
        assertTrue(service.isPrepared());
        assertFalse(service.isStreaming());
        assertEquals(TRACK_MS, service.getDuration());
        assertEquals("Tone A (440 Hz)", service.getNowPlayingText());
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        service.seekTo(500);
        idle(Duration.ZERO);
        assertEquals("[POSITION_CHANGED 500]", takeBroadcasts().toString());
        assertEquals(500, service.getCurrentPosition());

        send(service.getPauseAction(), -1);
        assertEquals("[Paused]", takeBroadcasts().toString());
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
        // Pausing drops the foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());

        // The Play button sends the current index: the paused track goes on where it was.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals("[Playing]", takeBroadcasts().toString());
        // Play with the current index resumes at 500 rather than restarting.
        assertEquals(500, service.getCurrentPosition());

        send(service.getNextAction(), -1);
        assertEquals("[Tone C (523 Hz), TRACK_CHANGED, Preparing, Playing]", takeBroadcasts().toString());
        assertEquals(1, playlist.getCurrentIndex());
        // The next track starts from position 0.
        assertEquals(0, service.getCurrentPosition());

        send(service.getPreviousAction(), -1);
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        takeBroadcasts();

        send(service.getStopAction(), -1);
        assertEquals("[Stopped]", takeBroadcasts().toString());
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // After stop the player is unprepared, and the duration reads -1.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void theRepeatModeChoosesTheTrackAfterOneEnds() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        handOverAndPlay(playlist, 0);
        takeBroadcasts();

        // OFF: the first track's end starts the second, the last one's end stops.
        idle(Duration.ofMillis(TRACK_MS));
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        idle(Duration.ofMillis(TRACK_MS));
        assertTrue(service.isStopped());
        assertEquals("[Tone C (523 Hz), TRACK_CHANGED, Preparing, Playing, Stopped]",
                takeBroadcasts().toString());

        // ALL_TRACKS: the last track's end goes round to the first.
        handOverAndPlay(playlist, 1);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(Duration.ofMillis(TRACK_MS));
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // ONE_TRACK: the track starts again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // setRepeatMode writes through to the playlist the service holds.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        takeBroadcasts();
        idle(Duration.ofMillis(TRACK_MS));
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        // ONE_TRACK restarts the same item with the full new-track broadcast sequence.
        assertEquals("[Tone A (440 Hz), TRACK_CHANGED, Preparing, Playing]", takeBroadcasts().toString());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistWaitsForTheManagerToLoadIt() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        Intent load = new Intent(context, Audio433447_PlaylistManager.class);
        // The PLAY intent names a playlist the service does not hold, plus a PendingIntent that
        // asks Audio433447_PlaylistManager to load it.
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(P + "extra.TITLE", "Tone C");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        idle(Duration.ZERO);

        // The playlist load is asked for, and its title shows meanwhile.
        assertEquals(Audio433447_PlaylistManager.class.getName(),
                shadowOf(context).getNextStartedService().getComponent().getClassName());
        // Meanwhile the TITLE extra is broadcast as the now-playing text.
        assertEquals("[Tone C]", takeBroadcasts().toString());
        assertNull(service.getPlaylist());

        // An expansion of that playlist asks once more; the load then plays the requested track.
        AudioService.onPlaylistExpanded(playlist);
        idle(Duration.ZERO);
        assertNotNull(shadowOf(context).getNextStartedService());
        // The loaded playlist is a new instance with the same id; the service plays index 1, the
        // index the PLAY intent held.
        AudioService.onPlaylistLoaded(playlist(Playlist.RepeatMode.OFF));
        idle(Duration.ZERO);
        assertEquals("com.mivorio.dev455392.app604548.Audio433447", service.getPlaylist().id);
        assertEquals(service.getPlaylist().getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aSameNamedTrackOfAnotherScreensPlaylistPlaysFromThatPlaylistsFolder() throws Exception {
        handOverAndPlay(playlist(Playlist.RepeatMode.OFF), 0);
        // The other screen's tone_a.wav is registered at 3000 ms, so the duration shows which
        // folder's file was opened.
        AssetFileDescriptor fd = context.getAssets().openFd("Audio438309/playlist_3/tone_a.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                new ShadowMediaPlayer.MediaInfo(TRACK_MS + 1000, 0));
        fd.close();
        Playlist other = new Playlist.PlaylistBuilder(context, P + "Audio438309", "Audio438309/playlist_3")
                .addTracks(context, R.array.Audio438309_track_files, R.array.Audio438309_track_titles,
                        R.array.Audio438309_track_descriptions, R.array.Audio438309_track_types).build();
        takeBroadcasts();

        handOverAndPlay(other, 0);
        assertEquals("[Tone A (440 Hz), TRACK_CHANGED, Preparing, Playing]", takeBroadcasts().toString());
        assertEquals("Short A tone of screen 438309", service.getCurrentItem().description);
        assertEquals(TRACK_MS + 1000, service.getDuration());
    }

    @Test
    public void aTrackThatCannotPlayAnswersErrorAndStops() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context, "broken", "broken");
        // The array overload of addTracks, with one ASSET track that is not in the assets.
        Playlist broken = builder.addTracks(new String[] {"missing.wav"}, new String[] {"Missing"},
                new String[] {""}, new String[] {"ASSET"}).build();
        handOverAndPlay(broken, 0);
        // A failed track broadcasts Stopped before the ERROR that names it.
        assertEquals("[Missing, TRACK_CHANGED, Stopped, ERROR Unable to play Missing]",
                takeBroadcasts().toString());
        assertTrue(service.isStopped());
    }
}
