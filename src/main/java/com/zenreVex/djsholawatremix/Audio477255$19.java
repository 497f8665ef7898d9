package com.zenreVex.djsholawatremix;

import android.widget.Toast;

final class Audio477255$19
  implements Runnable
{
  final Audio477255 owner;
  
  Audio477255$19(Audio477255 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
