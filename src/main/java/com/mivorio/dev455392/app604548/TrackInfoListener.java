package com.mivorio.dev455392.app604548;

/** Receives the tags AssetInfoTask or RemoteTrackInfoTask read, on the main thread. */
public interface TrackInfoListener {
	/** trackInfo is null when the file could not be read. */
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
