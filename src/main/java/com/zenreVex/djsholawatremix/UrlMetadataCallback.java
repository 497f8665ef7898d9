package com.zenreVex.djsholawatremix;

/**
 * Passes metadata for one item to Audio477268.
 */
final class UrlMetadataCallback implements MetadataFetchTask.Callback {
    final Audio477268 audio;

    final AudioItem item;

    UrlMetadataCallback(Audio477268 aAudio, AudioItem aItem) {
        audio = aAudio;
        item = aItem;
    }

    @Override
    public final void onMetadata(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two codes record the stream url. All other errors are ignored.
        if (errorCode == MetadataFetchTask.ERROR_NOT_STATUS || errorCode == MetadataFetchTask.ERROR_NO_PAGE)
            audio.lastTrackUrl = url;
    }
}
