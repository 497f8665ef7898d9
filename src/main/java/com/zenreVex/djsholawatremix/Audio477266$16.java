package com.zenreVex.djsholawatremix;

/**
 * Listener tied to one item. It forwards loaded track info to the owner and may record the URL it
 * reports.
 */
final class Audio477266$16 implements MetadataFetchTask.Callback {
	final Audio477266 owner;

	final AudioItem item;

	Audio477266$16(Audio477266 audioplayerrenewpro, AudioItem audioItem) {
		owner = audioplayerrenewpro;
		item = audioItem;
	}

	@Override
	public final void onMetadata(ShoutcastInfo track) {
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String url, int trackType) {
		// Only these two result codes remember the URL
		switch (trackType) {
			case -3:
			case -1: {
				owner.lastBadHtml = url;
			}
		}
	}
}
