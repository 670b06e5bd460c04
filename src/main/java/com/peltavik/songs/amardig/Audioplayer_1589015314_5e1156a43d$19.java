/*
 * Runnable that closes dialog 3 and reports the track-info failure in a toast.
 */
package com.peltavik.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1589015314_5e1156a43d$19
  implements Runnable
{
  final Audioplayer_1589015314_5e1156a43d outer;

  Audioplayer_1589015314_5e1156a43d$19(Audioplayer_1589015314_5e1156a43d activity)
  {
    outer = activity;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // The duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
