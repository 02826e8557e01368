/*
 * Task that reads the tags of one asset, given as a file descriptor with an offset and a length,
 * and hands the resulting TrackInfo, or null on failure, to the listener passed at construction.
 */
package com.mivorio.dev455392.app604548;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a packaged (uncompressed) asset file and closes its descriptor. */
public class AssetInfoTask extends BaseLoadTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit reading to the asset's own bytes inside the larger file
			// the descriptor belongs to.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackInfo.read(retriever);
		} catch(RuntimeException e) {
			return null;
		} finally {
			// The finally block runs on success and on failure, so the retriever is always
			// released and the descriptor closed; a failing close is ignored.
			TrackInfo.release(retriever);
			try {
				afd.close();
			} catch(IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfoLoaded(trackInfo);
	}
}
