/*
 * Runnable that fills the owner's track-info fields from the item's title and description alone,
 * clears the fetch task, and replaces dialog 3 with dialog 2.
 */
package com.zenreVex.djsholawatremix;

final class Audio477261_ShowTrackInfoTask implements Runnable {
    final Audio477261 owner;
    final AudioItem item;

    Audio477261_ShowTrackInfoTask(Audio477261 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    
    @Override
    public final void run() {
	owner.removeDialog(3);
	owner.infoTask = null;
	// The fetch is done, so the saved state no longer carries it.
	owner.pendingItem = null;
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	// Reset to zero so a newly shown info view does not keep an earlier scroll position.
	owner.trackInfoScrollY = 0;
	owner.showingTrackInfo = true;
	owner.showDialog(2);
    }
}
