package com.zenreVex.djsholawatremix;

import android.widget.Toast;

final class Audio477264$19 implements Runnable {

	final Audio477264 outer;

	Audio477264$19(Audio477264 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		// Removes dialog 3 first, then shows a long toast with no further state change.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
