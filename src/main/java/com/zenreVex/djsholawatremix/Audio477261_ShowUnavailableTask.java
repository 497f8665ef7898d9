/*
 * Runnable for an Audio477261 screen that reports an unavailable track-info lookup as a long toast
 * instead of opening the info dialog.
 */
package com.zenreVex.djsholawatremix;

import android.widget.Toast;

final class Audio477261_ShowUnavailableTask implements Runnable {
    final Audio477261 owner;

    Audio477261_ShowUnavailableTask(Audio477261 audio) {
        owner = audio;
    }
    
    @Override
    public final void run() {
	owner.removeDialog(3);
	// Closes dialog 3 and changes no track info field.
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
