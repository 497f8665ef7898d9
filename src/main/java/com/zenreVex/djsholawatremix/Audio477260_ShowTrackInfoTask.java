/*
 * Fallback that opens the track-info dialog for an item without fetched details: it drops dialog 3
 * and the pending task and item, keeps the item's title and description, and blanks every other
 * field before showing dialog 2.
 */
package com.zenreVex.djsholawatremix;

final class Audio477260_ShowTrackInfoTask implements Runnable {
    final Audio477260 activity;
    final AudioItem item;

    Audio477260_ShowTrackInfoTask(final Audio477260 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = this.item.title;
        // Blanked so no earlier item's values show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
