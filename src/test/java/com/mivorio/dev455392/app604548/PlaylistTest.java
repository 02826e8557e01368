/*
 * Tests the Playlist model directly. A local HTTP server on a free port serves one M3U and one PLS
 * list and answers 404 to anything else. The builder gets a mix of asset names and list URLs, so
 * build must replace each list by its entries, resolve relative entries against the list's URL,
 * and return null when a list cannot be read or the build was cancelled. Other tests step the
 * current index under each repeat and shuffle mode.
 */
package com.mivorio.dev455392.app604548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Rules of the playlist model: expanding listed playlists, and how the current track moves. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private Context context;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // The M3U has a length -1 entry with an absolute URL and a relative song.mp3; the
                // PLS has a relative file and an absolute stream of length -1 without a title.
                String body = path.equals("/lists/radio.m3u")
                        ? "#EXTM3U\n#EXTINF:-1,Live radio\n" + base + "/live\n\n#EXTINF:120,Song\nsong.mp3\n"
                        : path.equals("/lists/more.pls")
                        ? "[playlist]\nFile1=other.mp3\nTitle1=Other\nLength1=30\nFile2=" + base + "/stream\nLength2=-1\nNumberOfEntries=2\n"
                        : null;
                byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
                // A length of -1 tells HttpServer that no body follows, as used for the empty 404
                // reply.
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        // The handler reads base only when a request arrives, which is after this assignment, so
        // the list bodies carry the real port.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Entry i gets title "Entry i" and description "About i" and a null type; the folder is the
     * 438433 asset folder, so plain names resolve there.
     */
    private Playlist.PlaylistBuilder builder(String... files) {
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Entry " + i;
            descriptions[i] = "About " + i;
        }
        return new Playlist.PlaylistBuilder(context, "id", "Audio438433/playlist_4")
                .addTracks(files, titles, descriptions, new String[files.length]);
    }

    @Test
    public void listedPlaylistsFromUrlsAndAssetsAreReplacedByTheirTracks() {
        // "more.m3u" is a list packaged in the asset folder, expanded to entries under more/.
        Playlist playlist = builder("tone_a.wav", base + "/lists/radio.m3u", base + "/lists/more.pls", "more.m3u").build();
        List<String> uris = new ArrayList<String>();
        List<String> titles = new ArrayList<String>();
        List<AudioItem.TrackType> types = new ArrayList<AudioItem.TrackType>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
            titles.add(playlist.getItem(i).title);
            types.add(playlist.getItem(i).type);
        }
        // Relative entries resolve against the list's directory, e.g. song.mp3 in /lists/radio.m3u
        // becomes base + "/lists/song.mp3"; the untitled PLS stream keeps its list entry's title
        // "Entry 2".
        assertEquals(Arrays.asList("tone_a.wav", base + "/live", base + "/lists/song.mp3", base + "/lists/other.mp3",
                base + "/stream", "more/tone_c.wav", "more/tone_e.wav"), uris);
        assertEquals(Arrays.asList("Entry 0", "Live radio", "Song", "Other", "Entry 2", "Tone C (523 Hz)", "Tone E (659 Hz)"), titles);
        AudioItem.TrackType asset = AudioItem.TrackType.ASSET, remote = AudioItem.TrackType.REMOTE,
                live = AudioItem.TrackType.LIVE_STREAM;
        // Length -1 entries become LIVE_STREAM, other URL entries REMOTE, and asset names stay
        // ASSET.
        assertEquals(Arrays.asList(asset, live, remote, remote, live, asset, asset), types);
        // Track 2 came from list entry 1, so it carries that entry's description "About 1".
        assertEquals("About 1", playlist.getItem(2).description);
        assertTrue(playlist.getItem(2).isCacheable() && playlist.getItem(2).hasShareableUri());
        // The live stream is not cacheable and the asset has no shareable uri, unlike the remote
        // song.
        assertFalse(playlist.getItem(1).isCacheable() || playlist.getItem(0).hasShareableUri());
    }

    @Test
    public void unreadableOrCancelledExpansionBuildsNothing() {
        // One list answering 404 makes the whole build return null rather than a partial playlist.
        assertNull(builder("tone_a.wav", base + "/lists/gone.m3u").build());
        // absent.pls names no file in the asset folder.
        assertNull(builder("absent.pls").build());
        Playlist.PlaylistBuilder cancelled = builder("tone_a.wav");
        // Cancelling before build makes build return null and leaves isCancelled true.
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void onlyArraysWithAListedPlaylistAreExpandable() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio438433_track_types, R.array.Audio438433_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio427235_track_types, R.array.Audio427235_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio438442_track_types, R.array.Audio438442_track_files));
        // The 433447 arrays list no playlist, so that screen is not expandable.
        assertFalse(Playlist.isExpandable(context, R.array.Audio433447_track_types, R.array.Audio433447_track_files));
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        // Under the builder's default repeat mode END_OF_TRACK stops at the last item and returns
        // false, while MANUAL wraps to 0 and previous from 0 wraps back to 2.
        Playlist playlist = builder("a.wav", "b.wav", "c.wav").build();
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index on END_OF_TRACK, but MANUAL still moves to the next item.
        assertTrue(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrent() {
        Playlist playlist = builder("a.wav", "b.wav", "c.wav", "d.wav", "e.wav").build();
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffled order must start at the current index 3; set.add returns false on a repeat,
        // so the loop fails on any index played twice and five adds mean every track once.
        playlist.shuffle();
        HashSet<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) assertTrue(played.add(playlist.getCurrentIndex()));
        assertEquals(5, played.size());
        // Back to item order as soon as the mode changes, as the screens switch it.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(1);
        // With SEQUENTIAL, next from 1 goes to 2 without shuffle being called again.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
    }
}
