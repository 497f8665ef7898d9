/*
 * Runnable for an Audio477260 screen that reports a track-info lookup with no result as a long
 * toast, leaving pendingTask and every track-info field as they were.
 */
package com.zenreVex.djsholawatremix;

import android.widget.Toast;

final class Audio477260_ShowUnavailableTask implements Runnable {
    final Audio477260 activity;

    Audio477260_ShowUnavailableTask(final Audio477260 activity) {
        this.activity = activity;

    }

    @Override
    public void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed before the failure message appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
