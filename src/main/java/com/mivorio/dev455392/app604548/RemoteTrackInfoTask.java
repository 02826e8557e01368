/*
 * doInBackground opens the first URI with MediaMetadataRetriever and turns the tags into a
 * TrackInfo; onPostExecute hands the result to the listener.
 */
package com.mivorio.dev455392.app604548;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file given by its URI (e.g. an http URL). */
public class RemoteTrackInfoTask extends BaseLoadTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public RemoteTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// This overload takes a header map and is the one meant for network URIs; the empty
			// map sends no extra headers.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch(RuntimeException e) {
			return null;
		} finally {
			// Runs on success and on failure, so the retriever is always handed back.
			TrackInfo.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfoLoaded(trackInfo);
	}
}
