/*
 * fetch turns a stream URI into a StreamMetadata in three steps: it rejects schemes other than
 * http and https, downloads /7.html from the same host and port, and hands the text to parse. Each
 * failure returns null and leaves its reason in errorCode. That field belongs to the instance, so
 * it has to be read right after the fetch, on the same thread.
 */
package com.mivorio.dev455392.app604548;

import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of a live stream's SHOUTcast server. The page holds one line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate,
 * song title.
 */
public class StreamMetadataFetcher {
	/** The server has no status page there (not http, or an HTTP error answer). */
	public static final int NO_STATUS_PAGE = -1;
	/** The server could not be reached or read; it may answer another time. */
	public static final int UNREACHABLE = -2;
	/** The server answered with something that is no status line. */
	public static final int NOT_A_STATUS_LINE = -3;

	/** Receives the result of a fetch, on the main thread. */
	public interface TrackLoadListener {
		/** metadata is StreamMetadata.empty() after a failed fetch. */
		void onMetadataLoaded(StreamMetadata metadata);

		/** Called before onMetadataLoaded when the fetch fails, with the stream URI and a code above. */
		void onMetadataError(String url, int errorCode);
	}

	/** The code of the last failed fetch, 0 after a successful one. */
	int errorCode;

	/** The server's status for the stream URI, null on failure (see errorCode). */
	StreamMetadata fetch(String streamUri) {
		// Cleared first so that a success following a failure reports 0.
		errorCode = 0;
		Uri uri = Uri.parse(streamUri);
		// A URI without a scheme, or with a non-web one such as rtsp, has no status page to ask
		// for.
		if(!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
			errorCode = NO_STATUS_PAGE;
			return null;
		}
		String page;
		try {
			// Only scheme, host and port are kept, and the stream's path and query are replaced by
			// /7.html; a port of -1 (none given) makes URL use the scheme's default port.
			URL url = new URL(uri.getScheme(), uri.getHost(), uri.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			// Without a browser's agent the server sends the stream instead of the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Ten-second connect and read limits keep a silent server from blocking the caller
			// forever; a timeout arrives as an IOException and becomes UNREACHABLE.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = NO_STATUS_PAGE;
					return null;
				}
				page = read(connection.getInputStream());
			} finally {
				// Runs on every path, the non-200 early return included, so the connection is
				// always released.
				connection.disconnect();
			}
		} catch(IOException e) {
			errorCode = UNREACHABLE;
			return null;
		}
		StreamMetadata metadata = parse(page);
		if(metadata == null)
			errorCode = NOT_A_STATUS_LINE;
		return metadata;
	}

	/** The metadata of a 7.html page, null when its text is no status line. */
	static StreamMetadata parse(String page) {
		// Html.fromHtml strips the markup, so <html><body>12,1,40,100,9,128,Band -
		// Song</body></html> becomes 12,1,40,100,9,128,Band - Song. The limit of 7 keeps any comma
		// inside the song title in the last field.
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		// All six numbers are required; a line of exactly six fields has no title and leaves
		// songTitle empty.
		if(fields.length < 6)
			return null;
		StreamMetadata metadata = new StreamMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.onlineStatus = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch(NumberFormatException e) {
			// A single non-numeric field among the six rejects the whole line; no partly filled
			// result is returned.
			return null;
		}
		if(fields.length == 7)
			metadata.songTitle = fields[6].trim();
		return metadata;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for(int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
			// ISO-8859-1 maps every byte to one char, so no byte sequence can fail to decode.
			return out.toString("ISO-8859-1");
		} finally {
			in.close();
		}
	}
}
