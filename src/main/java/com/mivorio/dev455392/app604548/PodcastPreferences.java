/*
 * Answers settings queries with fixed values; the Context argument is accepted but never read.
 */
package com.mivorio.dev455392.app604548;

import android.content.Context;

/** The audio player settings. The app has no settings screen, so each is its default. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The player type: streaming, the only one there is. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
