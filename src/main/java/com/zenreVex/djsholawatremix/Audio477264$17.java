package com.zenreVex.djsholawatremix;

final class Audio477264$17 implements InfoListener {

	final Audio477264 outer;
	final AudioItem item;

	Audio477264$17(Audio477264 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.stopBlinking();
		this.outer.trackInfoTitle = this.item.title;

		// With a null trackInfo, artist, album and year become empty strings rather than null. The
		// shoutcast field is always cleared. Title and description always come from the item.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;

		this.outer.updateRefreshMenu();
		this.outer.showingTrackInfo = true;
		this.outer.clearPendingItem();
		this.outer.showDialog(2);
	}
}
