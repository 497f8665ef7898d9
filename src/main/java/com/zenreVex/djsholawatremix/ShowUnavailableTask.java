package com.zenreVex.djsholawatremix;

import android.widget.Toast;

final class ShowUnavailableTask implements Runnable {

	final Audio477262 owner;

	ShowUnavailableTask(Audio477262 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, as in the other track-info tasks.
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
