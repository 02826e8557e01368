package com.mivorio.dev455392.app604548;

import android.content.Context;
import android.preference.PreferenceManager;

/** The audio player settings kept in the app's default shared preferences. */
public final class PodcastPreferences {
	static final String PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/** The stored player type; STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
