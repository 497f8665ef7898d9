package com.zenreVex.djsholawatremix;

import android.widget.Toast;

final class ShowUnavailableTask implements Runnable {

	final Audio477262 owner;

	ShowUnavailableTask(Audio477262 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The fetching dialog is removed before the toast, as in the other track-info tasks.
		owner.removeDialog(Audio477262.DIALOG_FETCHING_TRACK_INFO);

		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
