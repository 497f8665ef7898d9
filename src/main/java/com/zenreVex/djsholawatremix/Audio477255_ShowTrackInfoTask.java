/*
 * Runnable that opens an Audio477255 screen's track-info dialog for one item without any looked-up
 * tags. It removes the waiting dialog and clears the running task and the pending item. It copies
 * title and description from the item and opens the dialog scrolled to its top.
 */
package com.zenreVex.djsholawatremix;

final class Audio477255_ShowTrackInfoTask
  implements Runnable
{
  final Audio477255 owner;
  final AudioItem item;
  
  Audio477255_ShowTrackInfoTask(Audio477255 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Path without track info: every field except title and description is blanked before
    // showDialog(TRACK_INFO_DIALOG).
    owner.removeDialog(Audio477255.GETTING_TRACK_INFO_DIALOG);
    owner.currentTask = null;
    owner.pendingAudioItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(Audio477255.TRACK_INFO_DIALOG);
  }
}
