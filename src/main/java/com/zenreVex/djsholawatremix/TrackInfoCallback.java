/*
 * Fills the owner's track-info fields from a fetched TrackInfo, using blanks for artist, album and
 * year when info is null, then swaps the fetching dialog for the track-info dialog. Title and
 * description come from the item, and the shoutcast text is cleared.
 */
package com.zenreVex.djsholawatremix;

final class TrackInfoCallback implements InfoListener {

	final Audio477262 owner;
	final AudioItem item;

	TrackInfoCallback(Audio477262 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(Audio477262.DIALOG_FETCHING_TRACK_INFO);

		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;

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

		owner.trackInfoScrollY = 0;
		// The flag is set before showDialog(DIALOG_TRACK_INFO) and after the scroll reset.
		owner.showingTrackInfo = true;

		// pendingItem is cleared only after every field is filled.
		owner.pendingItem = null;
		owner.showDialog(Audio477262.DIALOG_TRACK_INFO);
	}
}
