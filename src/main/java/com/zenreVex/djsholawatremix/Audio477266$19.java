package com.zenreVex.djsholawatremix;

import android.widget.Toast;

final class Audio477266$19 implements Runnable {
	final Audio477266 owner;

	Audio477266$19(Audio477266 audioplayerrenewpro) {
		owner = audioplayerrenewpro;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
