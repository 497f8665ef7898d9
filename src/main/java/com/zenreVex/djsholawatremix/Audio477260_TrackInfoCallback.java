/*
 * Takes the fetched details for one item and opens the track-info dialog with them: it drops
 * dialog 3 and the pending task, copies artist, album and year when details arrived, resets the
 * scroll and shows dialog 2.
 */
package com.zenreVex.djsholawatremix;

final class Audio477260_TrackInfoCallback implements InfoListener {
    final Audio477260 activity;
    final AudioItem item;

    Audio477260_TrackInfoCallback(final Audio477260 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog; artist, album and year are then blanked so an
        // earlier item's values do not show.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // Dialog 2 is scrolled back to the top only after every trackInfo field is assigned, so
        // it sees this item's values.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
