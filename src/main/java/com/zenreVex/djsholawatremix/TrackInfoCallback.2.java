package com.zenreVex.djsholawatremix;

/**
 * Fills the track info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoCallback implements InfoListener {
    final Audio477268 audio;
    final AudioItem item;

    TrackInfoCallback(Audio477268 aAudio, AudioItem aItem) {
        audio = aAudio;
        item = aItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.onTrackInfoLookupFinished();
        audio.infoTitle = item.title;

        // A null result blanks artist, album and genre so values from an earlier track are not
        // shown.
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoGenre = info.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }

        audio.infoComment = "";
        audio.infoPath = item.path;
        audio.applyTrackInfo();
        // Set after the fields are applied and before the dialog is shown.
        audio.trackInfoReady = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
