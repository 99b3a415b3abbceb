/*
 * Reads the chosen PlayerType from app-private preferences, and uses STREAM when nothing is
 * stored.
 */
package com.evsalix.maydayimenes;

import android.content.Context;

final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * A stored string that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(context.getSharedPreferences(
				"com.evsalix.maydayimenes.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
