package com.zenreVex.djsholawatremix;

final class Audio477266$17 implements InfoListener {
	final Audio477266 owner;

	final AudioItem item;

	Audio477266$17(Audio477266 audioplayerrenewpro, AudioItem audioItem) {
		owner = audioplayerrenewpro;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo meta) {
		owner.removeDialog(3);
		owner.dismissTrackInfoLoading();
		owner.trackInfoTitle = item.title;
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
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoState();
		owner.showDialog(2);
	}
}
