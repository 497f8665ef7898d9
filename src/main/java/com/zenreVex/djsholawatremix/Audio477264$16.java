package com.zenreVex.djsholawatremix;

final class Audio477264$16 implements MetadataFetchTask.Callback {

	final Audio477264 outer;
	final AudioItem item;

	Audio477264$16(Audio477264 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override public void onMetadata(ShoutcastInfo payload) {
		this.outer.showTrackInfo(this.item, payload);
	}

	@Override public void onError(String htmlText, int errorCode) {
		// Only error codes -3 and -1 store the address of the failed stream in lastBadHtml. Any other
		// code leaves it unchanged.
		if (errorCode == -3 || errorCode == -1) {
			this.outer.lastBadHtml = htmlText;
		}
	}
}
