package com.zenreVex.djsholawatremix;

/**
 * Same result as TrackInfoCallback with null info, except that access$5500 runs before the fields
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
		owner.removeDialog(3);

		Audio477262.access$5300(owner);
		Audio477262.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio477262.access$5100(owner);
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
