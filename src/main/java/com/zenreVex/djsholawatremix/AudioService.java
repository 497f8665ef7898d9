package com.zenreVex.djsholawatremix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. This first form holds only the playback states that Playlist and the
 * screens name; the player itself is written on top of it.
 */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	@Override public IBinder onBind(Intent intent) {
		return null;
	}
}
