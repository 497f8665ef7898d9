/*
 * Runnable that shows the track info dialog from the item alone: it dismisses the fetching dialog,
 * clears the pending task and item, fills the title and description, blanks the artist, album,
 * year and shoutcast fields, and resets the scroll position before showing the dialog.
 */
package com.zenreVex.djsholawatremix;

final class Audio477264_ShowTrackInfoTask implements Runnable {

	final Audio477264 outer;
	final AudioItem item;

	Audio477264_ShowTrackInfoTask(Audio477264 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio477262.DIALOG_FETCHING_TRACK_INFO);
		outer.clearPendingTask();
		outer.clearPendingItem();
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;

		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio477262.DIALOG_TRACK_INFO);
	}
}
