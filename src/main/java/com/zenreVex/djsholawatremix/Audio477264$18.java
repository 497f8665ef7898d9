package com.zenreVex.djsholawatremix;

final class Audio477264$18 implements Runnable {

	final Audio477264 outer;
	final AudioItem item;

	Audio477264$18(Audio477264 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// This is the same display as the track info listener without any lookup result: every
		// field except title and description is cleared.
		outer.removeDialog(3);
		outer.stopBlinking();
		outer.clearPendingItem();
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;

		outer.updateRefreshMenu();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
