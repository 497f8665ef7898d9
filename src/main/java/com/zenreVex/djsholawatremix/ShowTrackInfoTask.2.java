package com.zenreVex.djsholawatremix;

/**
 * Shows track info with only the title and path filled. Every other field is left empty.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio477268 audio;

    final AudioItem item;

    ShowTrackInfoTask(Audio477268 aAudio, AudioItem aItem) {
        audio = aAudio;
        item = aItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.onTrackInfoLookupFinished();
        // Unlike TrackInfoCallback, this prepares the dialog before the fields are set.
        audio.prepareTrackInfoDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        audio.applyTrackInfo();
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
