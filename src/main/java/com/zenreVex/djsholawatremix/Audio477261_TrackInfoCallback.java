/*
 * Listener that takes fetched track info and copies it, with the item's title and description,
 * into the owner's track-info fields, then shows dialog 2 in place of dialog 3.
 */
package com.zenreVex.djsholawatremix;

final class Audio477261_TrackInfoCallback implements InfoListener {
    final Audio477261 owner;
    final AudioItem item;

    Audio477261_TrackInfoCallback(Audio477261 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	owner.removeDialog(3);
	owner.infoTask = null;
	owner.trackInfoTitle = item.title;
	if (trackInfo != null) {
	    owner.trackInfoArtist = trackInfo.artist;
	    owner.trackInfoAlbum = trackInfo.album;
	    owner.trackInfoYear = trackInfo.year;
	} else {
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	}
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.trackInfoScrollY = 0;
	owner.showingTrackInfo = true;
	// The fetch is done, so the saved state no longer carries it.
	owner.pendingItem = null;
	owner.showDialog(2);
    }
}
