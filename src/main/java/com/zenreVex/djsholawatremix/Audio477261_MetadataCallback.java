package com.zenreVex.djsholawatremix;

/**
 * Ties a metadata fetch result to the item captured when the fetch began.
 */
final class Audio477261_MetadataCallback implements MetadataFetchTask.Callback {
    final Audio477261 owner;
    final AudioItem item;

    Audio477261_MetadataCallback(Audio477261 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    
    @Override
    public final void onMetadata(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }
    
    @Override
    public final void onError(String url, int err) {
        // Only remember the url for ERROR_NO_PAGE and ERROR_NOT_STATUS
        if (err != MetadataFetchTask.ERROR_NOT_STATUS && err != MetadataFetchTask.ERROR_NO_PAGE) {
            return;
        }
        // Overwrites the url kept from any earlier failure.
        owner.lastBadUrl = url;
    }
}
