package com.zenreVex.djsholawatremix;

/**
 * Callback that passes fetched metadata on to the activity and keeps the stream address
 * of a failed fetch, so that station is not asked again.
 */
final class MetadataCallback implements MetadataFetchTask.Callback {

	final Audio477262 owner;
	final AudioItem item;

	MetadataCallback(Audio477262 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int failureCode) {
		// Only ERROR_NOT_STATUS and ERROR_NO_PAGE keep the address. Any other code leaves lastBadUrl unchanged.
		switch (failureCode) {
		case MetadataFetchTask.ERROR_NOT_STATUS:
			owner.lastBadUrl = url;
			break;
		case MetadataFetchTask.ERROR_NO_PAGE:
			owner.lastBadUrl = url;
			break;
		}
	}
}
