package com.zenreVex.djsholawatremix;

final class TrackInfoCallback implements InfoListener {

	final Audio477262 owner;
	final AudioItem item;

	TrackInfoCallback(Audio477262 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoReady(TrackInfo info) {
		owner.removeDialog(3);

		Audio477262.access$5300(owner);
		owner.trackInfoTitle = item.title;

		// A null info clears artist, album and year, so the fields set by an earlier track are not
		// shown.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio477262.access$5100(owner);
		// The flag is set before showDialog(2) and after access$5100.
		owner.showingTrackInfo = true;

		Audio477262.access$5500(owner);
		owner.showDialog(2);
	}
}
