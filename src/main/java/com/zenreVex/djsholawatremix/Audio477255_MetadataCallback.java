package com.zenreVex.djsholawatremix;

final class Audio477255_MetadataCallback
  implements MetadataFetchTask.Callback
{
  final Audio477255 owner;
  final AudioItem item;
  
  Audio477255_MetadataCallback(Audio477255 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(ShoutcastInfo info)
  {
    owner.showTrackInfo(item, info);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only ERROR_NOT_STATUS and ERROR_NO_PAGE keep the url in lastBadUrl; every other error is ignored.
    if ((code == MetadataFetchTask.ERROR_NOT_STATUS) || (code == MetadataFetchTask.ERROR_NO_PAGE)) {
      owner.lastBadUrl = url;
    }
  }
}
