/*
 * Copies four tag strings out of a MediaMetadataRetriever whose data source the caller has already
 * set. release frees the retriever afterwards and swallows the IOException that release declares.
 */
package com.mivorio.dev455392.app604548;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The tags of an audio file, each null when the file has none. */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
	public String genre;

	/** Reads the tags from a retriever whose data source is set. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		// read never releases the retriever it is given; the caller calls release once reading is
		// done.
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch(IOException ignored) {
			// nothing left to free
		}
	}
}
