package com.zenreVex.djsholawatremix;

/**
 * Fills the track info fields for one item, then replaces the progress dialog with the track info
 * dialog.
 */
final class FileMetadataCallback implements InfoListener {
    final Audio477268 audio;
    final AudioItem item;

    FileMetadataCallback(Audio477268 aAudio, AudioItem aItem) {
        audio = aAudio;
        item = aItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(Audio477268.DIALOG_TRACK_INFO_PROGRESS);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;

        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set after the fields are applied and before the dialog is shown.
        audio.showingTrackInfo = true;
        audio.gettingTrackInfo = null;
        audio.showDialog(Audio477268.DIALOG_TRACK_INFO);
    }
}
