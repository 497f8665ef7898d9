package com.zenreVex.djsholawatremix;

/**
 * Callback that passes fetched metadata on to the activity and keeps the HTML
 * of a failed fetch.
 */
final class MetadataCallback implements MetadataFetchTask.Callback {

	final Audio477262 owner;
	final AudioItem item;

	MetadataCallback(Audio477262 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(ShoutcastInfo info) {
		Audio477262.access$3300(owner, item, info);
	}

	@Override
	public final void onFetchFailed(String html, int failureCode) {
		// Only codes -3 and -1 keep the HTML. Any other code leaves lastBadHtml unchanged.
		switch (failureCode) {
		case -3:
			owner.lastBadHtml = html;
			break;
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
