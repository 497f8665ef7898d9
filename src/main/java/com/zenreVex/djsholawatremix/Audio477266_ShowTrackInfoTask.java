/*
 * Opens the Audio477266 track-info dialog for one item with no looked-up tags. The fetching dialog
 * closes and the owner's helpers end the lookup. Only title and description are filled, and every
 * other field is left blank.
 */
package com.zenreVex.djsholawatremix;

final class Audio477266_ShowTrackInfoTask implements Runnable {
	final Audio477266 owner;
	final AudioItem item;

	Audio477266_ShowTrackInfoTask(Audio477266 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio477262.DIALOG_FETCHING_TRACK_INFO);
		owner.clearPendingTask();
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio477262.DIALOG_TRACK_INFO);
	}
}
