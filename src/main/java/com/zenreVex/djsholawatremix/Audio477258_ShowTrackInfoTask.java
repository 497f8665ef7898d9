package com.zenreVex.djsholawatremix;

final class Audio477258_ShowTrackInfoTask implements Runnable {
    final Audio477258 activity;
    final AudioItem item;

    Audio477258_ShowTrackInfoTask(final Audio477258 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // Fallback when there are no track details. Every field except title and description
        // is blanked, then the track-info dialog opens as in the listener path.
        activity.removeDialog(Audio477258.TRACK_INFO_WAIT_DIALOG);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio477258.TRACK_INFO_DIALOG);
    }
}
