/*
 * Runnable for an Audio477255 screen that ends a failed track-info lookup: the waiting dialog goes
 * away and a long toast appears, with no track-info field changed.
 */
package com.zenreVex.djsholawatremix;

import android.widget.Toast;

final class Audio477255_ShowUnavailableTask
  implements Runnable
{
  final Audio477255 owner;
  
  Audio477255_ShowUnavailableTask(Audio477255 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(Audio477255.GETTING_TRACK_INFO_DIALOG);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
