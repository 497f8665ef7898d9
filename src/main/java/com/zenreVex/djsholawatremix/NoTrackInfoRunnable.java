package com.zenreVex.djsholawatremix;

import android.widget.Toast;

/**
 * Closes the track info progress dialog and shows a toast. It does not mark the lookup finished
 * or the info ready.
 */
final class NoTrackInfoRunnable implements Runnable {
    final Audio477268 audio;

    NoTrackInfoRunnable(Audio477268 aAudio) {
        audio = aAudio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio477268.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
