/*
 * Relays a stream metadata fetch for one item to its Audio477266 screen: metadata goes to
 * showTrackInfo, and failures only update lastBadUrl.
 */
package com.zenreVex.djsholawatremix;

final class Audio477266_MetadataCallback implements MetadataFetchTask.Callback {
	final Audio477266 owner;

	final AudioItem item;

	Audio477266_MetadataCallback(Audio477266 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only these two result codes remember the URL
		switch (errorCode) {
			case MetadataFetchTask.ERROR_NOT_STATUS:
			case MetadataFetchTask.ERROR_NO_PAGE: {
				// Replaces any address kept from an earlier failure.
				owner.lastBadUrl = url;
			}
		}
	}
}
