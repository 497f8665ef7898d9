package com.zenreVex.djsholawatremix;

final class Audio477266$18 implements Runnable {
	final Audio477266 owner;
	final AudioItem item;

	Audio477266$18(Audio477266 audioplayerrenewpro, AudioItem audioItem) {
		owner = audioplayerrenewpro;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.dismissTrackInfoLoading();
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
