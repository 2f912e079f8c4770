/*
 * Holds a static player that is set from outside (the tests do it by reflection); pause() skips it
 * while it is null or not playing.
 */
package com.solvito.newer.tiku.util;

import android.media.MediaPlayer;

/**
 * Holds the app's other audio player, the KaoBa one, which the rest of the app plays; these services
 * only pause it, so that two players never sound at once.
 */
public class KaoBaPlayManager {
	private static MediaPlayer player;
	
	public static void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}
}
