/*
 * Runnable for an Audio477258 screen that reports a track-info lookup with no result as a long
 * toast, leaving infoTask, pendingItem and every track-info field as they were.
 */
package com.zenreVex.djsholawatremix;

import android.widget.Toast;

final class Audio477258_ShowUnavailableTask implements Runnable {
    final Audio477258 activity;

    Audio477258_ShowUnavailableTask(final Audio477258 activity) {
        this.activity = activity;

    }

    @Override
    public void run() {
        activity.removeDialog(Audio477258.TRACK_INFO_WAIT_DIALOG);
        // The wait dialog is removed before the failure message appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
