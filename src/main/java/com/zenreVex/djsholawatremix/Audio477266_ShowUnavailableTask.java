/*
 * Reports a failed Audio477266 track-info lookup: the fetching dialog closes and a long toast
 * appears, with no other state changed.
 */
package com.zenreVex.djsholawatremix;

import android.widget.Toast;

final class Audio477266_ShowUnavailableTask implements Runnable {
	final Audio477266 owner;

	Audio477266_ShowUnavailableTask(Audio477266 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio477262.DIALOG_FETCHING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
