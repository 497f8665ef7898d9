package com.zenreVex.djsholawatremix;

final class Audio477255$17
  implements InfoListener
{
  final Audio477255 owner;
  final AudioItem item;
  
  Audio477255$17(Audio477255 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    owner.removeDialog(3);
    owner.currentTask = null;
    owner.trackInfoTitle = item.title;
    // With no track info, artist, album and year are cleared, so values from a previously shown
    // item never carry over.
    if (paramTrackInfo != null)
    {
      owner.trackInfoArtist = paramTrackInfo.artist;
      owner.trackInfoAlbum = paramTrackInfo.album;
      owner.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The shoutcast field is always blank for this item.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingAudioItem = null;
    owner.showDialog(2);
  }
}
