package com.zenreVex.djsholawatremix;

final class Audio477258_TrackInfoCallback implements InfoListener {
    final Audio477258 activity;
    final AudioItem item;

    Audio477258_TrackInfoCallback(final Audio477258 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * A null trackInfo still opens the track-info dialog. Artist, album and year are blanked so values from
     * an earlier item are not shown.
     */
    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(Audio477258.TRACK_INFO_WAIT_DIALOG);
        activity.infoTask = null;
        activity.trackInfoTitle = this.item.title;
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
        // The scroll position is reset only after every trackInfo field has been assigned.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(Audio477258.TRACK_INFO_DIALOG);
    }
}
