package com.zenreVex.djsholawatremix;

/**
 * Passes metadata for one item to Audio477268.
 */
final class ItemMetadataCallback implements ShoutcastInfoFetcher.Callback {
    final Audio477268 audio;

    final AudioItem item;

    ItemMetadataCallback(Audio477268 aAudio, AudioItem aItem) {
        audio = aAudio;
        item = aItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        audio.showShoutcastInfo(item, info);
    }

    @Override
    public final void onError(String info, int errorCode) {
        // Only these two codes record the message. All other errors are ignored.
        if (errorCode == -3 || errorCode == -1)
            audio.lastErrorMessage = info;
    }
}
