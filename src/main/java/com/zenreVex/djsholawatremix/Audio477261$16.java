package com.zenreVex.djsholawatremix;

/**
 * Ties a metadata fetch result to the item captured when the fetch began.
 */
final class Audio477261$16 implements MetadataFetchTask.Callback {
    final Audio477261 owner;
    final AudioItem item;

    Audio477261$16(Audio477261 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    
    @Override
    public final void onMetadata(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }
    
    @Override
    public final void onError(String input, int err) {
        // Only remember the input for errors -1 and -3
        if (err != -3 && err != -1) {
            return;
        }
        // Overwrites the input kept from any earlier failure.
        owner.lastBadHtml = input;
    }
}
