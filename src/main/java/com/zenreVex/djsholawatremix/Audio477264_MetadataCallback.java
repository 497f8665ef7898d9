package com.zenreVex.djsholawatremix;

final class Audio477264_MetadataCallback implements MetadataFetchTask.Callback {

	final Audio477264 outer;
	final AudioItem item;

	Audio477264_MetadataCallback(Audio477264 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override public void onMetadata(ShoutcastInfo payload) {
		this.outer.showTrackInfo(this.item, payload);
	}

	@Override public void onError(String url, int errorCode) {
		// Only ERROR_NOT_STATUS and ERROR_NO_PAGE store the address of the failed stream in lastBadUrl.
		// Any other code leaves it unchanged.
		if (errorCode == MetadataFetchTask.ERROR_NOT_STATUS || errorCode == MetadataFetchTask.ERROR_NO_PAGE) {
			this.outer.lastBadUrl = url;
		}
	}
}
