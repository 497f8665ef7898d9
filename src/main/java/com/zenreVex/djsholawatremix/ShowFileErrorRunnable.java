package com.zenreVex.djsholawatremix;

/**
 * Shows track info with only the title and description filled. Every other field is left empty.
 */
final class ShowFileErrorRunnable implements Runnable {
    final Audio477268 audio;

    final AudioItem item;

    ShowFileErrorRunnable(Audio477268 aAudio, AudioItem aItem) {
        audio = aAudio;
        item = aItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio477268.DIALOG_TRACK_INFO_PROGRESS);
        audio.trackInfoTask = null;
        // Unlike FileMetadataCallback, this drops the pending item before the fields are set.
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio477268.DIALOG_TRACK_INFO);
    }
}
