/*
 * Shows an Audio477266 item's looked-up tags: the fetching dialog closes, the owner's helpers end
 * the lookup, and the track-info dialog opens at its top.
 */
package com.zenreVex.djsholawatremix;

final class Audio477266_TrackInfoCallback implements InfoListener {
	final Audio477266 owner;

	final AudioItem item;

	Audio477266_TrackInfoCallback(Audio477266 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo meta) {
		owner.removeDialog(Audio477262.DIALOG_FETCHING_TRACK_INFO);
		owner.clearPendingTask();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so that an earlier item's values are not
		// kept.
		if (meta != null) {
			owner.trackInfoArtist = meta.artist;
			owner.trackInfoAlbum = meta.album;
			owner.trackInfoYear = meta.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoState();
		owner.showDialog(Audio477262.DIALOG_TRACK_INFO);
	}
}
