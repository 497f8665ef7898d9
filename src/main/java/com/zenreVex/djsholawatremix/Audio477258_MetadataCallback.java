package com.zenreVex.djsholawatremix;

/**
 * Handles metadata results for a single AudioItem shown in the track-info dialog.
 */
final class Audio477258_MetadataCallback implements MetadataFetchTask.Callback {
    final Audio477258 activity;
    final AudioItem item;

    Audio477258_MetadataCallback(final Audio477258 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadata(final ShoutcastInfo shoutcastInfo) {
        activity.showShoutcastInfo(this.item, shoutcastInfo);
    }

    @Override
    public void onError(final String url, final int errorCode) {
        // Only fetch error codes -3 and -1 store the stream address in lastBadUrl. Any
        // other code leaves the earlier value as it is.
        if (errorCode != MetadataFetchTask.ERROR_NOT_STATUS && errorCode != MetadataFetchTask.ERROR_NO_PAGE) {
            return;
        }
        activity.lastBadUrl = url;
    }
}
