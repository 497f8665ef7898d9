/*
 * Callback that, once track info arrives, closes the progress dialog, copies the track's title,
 * description and any artist, album and year into the owner's fields, resets the scroll position
 * and opens the track info dialog.
 */
package com.zenreVex.djsholawatremix;

final class Audio477255_TrackInfoCallback
  implements InfoListener
{
  final Audio477255 owner;
  final AudioItem item;
  
  Audio477255_TrackInfoCallback(Audio477255 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(Audio477255.GETTING_TRACK_INFO_DIALOG);
    owner.currentTask = null;
    owner.trackInfoTitle = item.title;
    // Without info, the fields are blanked so the dialog does not show values left over from a
    // previous track.
    if (info != null)
    {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingAudioItem = null;
    owner.showDialog(Audio477255.TRACK_INFO_DIALOG);
  }
}
