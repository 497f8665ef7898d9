package com.zenreVex.djsholawatremix;

/**
 * Handles metadata results for a single AudioItem shown in the track-info dialog.
 */
final class Audio477260_MetadataCallback implements MetadataFetchTask.Callback {
    final Audio477260 activity;
    final AudioItem item;

    Audio477260_MetadataCallback(final Audio477260 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadata(final ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public void onError(final String url, final int code) {
        // Only the fetch errors ERROR_NOT_STATUS and ERROR_NO_PAGE store the stream address in
        // lastBadUrl. Any other code leaves the earlier value as it is.
        if (code != MetadataFetchTask.ERROR_NOT_STATUS && code != MetadataFetchTask.ERROR_NO_PAGE) {
            return;
        }
        activity.lastBadUrl = url;
    }
}
