/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string on the owning
 * Audioplayer_1589015828_8a932f1f57.
 */
package com.peltavik.songs.amardig;

import android.widget.Toast;

final class ShowUnableToastRunnable
  implements Runnable
{
  final Audioplayer_1589015828_8a932f1f57 owner;

  ShowUnableToastRunnable(Audioplayer_1589015828_8a932f1f57 activity) {
    owner = activity;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
