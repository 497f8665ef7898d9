package com.zenreVex.djsholawatremix;

/**
 * Same result as TrackInfoCallback with null info, except that pendingItem is dropped before the fields
 * are set here.
 */
final class ShowTrackInfoTask implements Runnable {

	final Audio477262 owner;
	final AudioItem item;

	ShowTrackInfoTask(Audio477262 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio477262.DIALOG_FETCHING_TRACK_INFO);

		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.showDialog(Audio477262.DIALOG_TRACK_INFO);
	}
}
