/*
 * Drives the stream-metadata task and the remote-tag task through paths that end in an error code
 * or in tags read from a file. serve starts a loopback HTTP server whose handler logs each request
 * into calls, and fetch runs a MetadataFetchTask whose listener stores metadata in loaded and logs
 * errors into the same list. One list therefore shows, in order, what the task asked for and what
 * it reported. Each task is awaited with get() and then the main looper is idled, because the
 * listener calls arrive on the main thread; asserts must come after both steps.
 */
package com.mivorio.dev455392.app604548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The track info tasks on the paths that the screens' track-info tests don't take. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	/**
	 * Set by serve and stopped after each test; it stays null in a test that never calls serve.
	 */
	private HttpServer server;
	private final List<String> calls = new ArrayList<>();
	private StreamMetadata loaded;

	private String serve(final int status, final String page) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the returned
		// URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Each entry is the path followed by the User-Agent header, e.g. "/7.html Mozilla/5.0"
			// in the first test, which shows the task asks for that path on the stream's host
			// rather than for the stream URL itself.
			calls.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
			// The page is sent as ISO-8859-1 bytes and the declared length is the byte count, so
			// the two always agree for characters in that set.
			byte[] body = page.getBytes("ISO-8859-1");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@After
	public void stopServer() {
		if(server != null)
			server.stop(0);
	}

	private void fetch(String uri) throws Exception {
		MetadataFetchTask task = new MetadataFetchTask(new StreamMetadataFetcher.TrackLoadListener() {
			@Override
			public void onMetadataLoaded(StreamMetadata metadata) {
				loaded = metadata;
			}

			@Override
			public void onMetadataError(String url, int errorCode) {
				calls.add("error " + url + " " + errorCode);
			}
		});
		// get() blocks until the background work ends; the listener runs later on the main looper,
		// which the idle call drains.
		task.execute(uri).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screens' tests reach the status page and an HTTP error answer; these two codes they don't. */
	@Test
	public void noStatusLineAndAClosedPortGiveTheirCodeThenEmptyMetadata() throws Exception {
		String uri = serve(200, "<html><body>ICY 200 OK</body></html>");
		fetch(uri);
		// The first entry is the server's log of the request, the second the listener's error: the
		// page answers 200 but holds no line the task accepts as a status, which gives -3.
		assertEquals("[/7.html Mozilla/5.0, error " + uri + " -3]", calls.toString());
		// assertSame: after the error the listener still receives metadata, and it is the one
		// shared empty instance rather than a new empty object.
		assertSame(StreamMetadata.empty(), loaded);
		server.stop(0);

		int closedPort;
		// Binding port 0 and closing the socket at once leaves a port that was just free, so
		// connecting to it is refused.
		try(ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		fetch("http://127.0.0.1:" + closedPort + "/");
		// Index 2 comes after the request and the first error; no new request reached a server,
		// and the refused connection is reported as -2.
		assertEquals("error http://127.0.0.1:" + closedPort + "/ -2", calls.get(2));
		assertSame(StreamMetadata.empty(), loaded);
	}

	/** No screen test has a remote (non-asset, non-stream) track: its tags are read here. */
	@Test
	public void remoteTagsReachTheListener() throws Exception {
		String uri = "http://127.0.0.1:9/song.mp3";
		// The shadow returns these tags only for a data source equal to the one the task sets,
		// which this test shows to be the URI with an empty header map.
		DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
		// A one-slot array lets the lambda hand its result out, since a lambda cannot assign a
		// local variable.
		final TrackInfo[] info = new TrackInfo[1];
		new RemoteTrackInfoTask(trackInfo -> info[0] = trackInfo).execute(uri).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Artist Album 1999 Jazz",
				info[0].artist + " " + info[0].album + " " + info[0].year + " " + info[0].genre);
	}
}
