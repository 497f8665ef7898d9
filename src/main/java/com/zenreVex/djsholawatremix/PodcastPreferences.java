package com.zenreVex.djsholawatremix;

import android.content.Context;

/**
 * Settings for playing podcast episodes and other remote tracks.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * The way remote tracks are played. Episodes are streamed from their address.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
