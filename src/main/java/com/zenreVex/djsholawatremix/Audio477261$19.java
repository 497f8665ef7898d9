package com.zenreVex.djsholawatremix;

import android.widget.Toast;

final class Audio477261$19 implements Runnable {
    final Audio477261 owner;

    Audio477261$19(Audio477261 audio) {
        owner = audio;
    }
    
    @Override
    public final void run() {
	owner.removeDialog(3);
	// Closes dialog 3 and changes no track info field.
	Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
