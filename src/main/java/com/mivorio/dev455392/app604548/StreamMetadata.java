/*
 * Plain holder of the six numbers and song title parsed from one status page. Its fields are
 * public and writable, so writing to the shared empty() instance would change every caller's
 * no-metadata value.
 */
package com.mivorio.dev455392.app604548;

/**
 * The status of a live stream's server as its SHOUTcast status page (/7.html) reports it. The
 * shared empty() instance stands for "no metadata" and is compared by reference.
 */
public class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata();

	public int currentListeners;
	/** 0 = offline, else online. */
	public int onlineStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	String songTitle = "";

	public static StreamMetadata empty() {
		return EMPTY;
	}

	/** The title of the song now playing, "" when the server names none. */
	public String getSongTitle() {
		return songTitle;
	}
}
