package com.zenreVex.djsholawatremix;

/**
 * Shows only the item's title and description, with every other field blanked.
 */
final class Audio477261$18 implements Runnable {
    final Audio477261 owner;
    final AudioItem item;

    Audio477261$18(Audio477261 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    
    @Override
    public final void run() {
	owner.removeDialog(3);
	owner.stopWaiting();
	// Called before the fields below are set.
	owner.prepareTrackInfoDialog();
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.collapseList();
	owner.showingTrackInfo = true;
	owner.showDialog(2);
    }
}
