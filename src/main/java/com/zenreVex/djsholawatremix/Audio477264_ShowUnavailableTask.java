package com.zenreVex.djsholawatremix;

import android.widget.Toast;

final class Audio477264_ShowUnavailableTask implements Runnable {

	final Audio477264 outer;

	Audio477264_ShowUnavailableTask(Audio477264 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		// Removes the fetching dialog first, then shows a long toast with no further state change.
		this.outer.removeDialog(Audio477262.DIALOG_FETCHING_TRACK_INFO);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
