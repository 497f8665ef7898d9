package com.zenreVex.djsholawatremix;

final class Audio477255$16
  implements MetadataFetchTask.Callback
{
  final Audio477255 owner;
  final AudioItem item;
  
  Audio477255$16(Audio477255 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(ShoutcastInfo paramShoutcastInfo)
  {
    owner.showTrackInfo(item, paramShoutcastInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the message in lastBadHtml; every other error is ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      owner.lastBadHtml = paramString;
    }
  }
}
