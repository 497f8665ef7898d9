/*
 * Info callback that fills Audio477264's track info fields when a lookup returns and then shows
 * the track info dialog. Artist, album and year come from the TrackInfo, or are blanked when it is
 * null. The title and description always come from the item, and the shoutcast field is always
 * cleared. The pending task is cleared first and the pending item just before the dialog is shown.
 */
package com.zenreVex.djsholawatremix;

final class Audio477264_TrackInfoCallback implements InfoListener {

	final Audio477264 outer;
	final AudioItem item;

	Audio477264_TrackInfoCallback(Audio477264 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(Audio477262.DIALOG_FETCHING_TRACK_INFO);
		this.outer.clearPendingTask();
		this.outer.trackInfoTitle = this.item.title;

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

		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		this.outer.clearPendingItem();
		this.outer.showDialog(Audio477262.DIALOG_TRACK_INFO);
	}
}
