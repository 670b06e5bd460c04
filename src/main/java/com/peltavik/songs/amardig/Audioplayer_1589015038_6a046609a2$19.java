/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.peltavik.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1589015038_6a046609a2$19
  implements Runnable
{
  final Audioplayer_1589015038_6a046609a2 outer;

  Audioplayer_1589015038_6a046609a2$19(Audioplayer_1589015038_6a046609a2 paramAudioplayer_1589015038_6a046609a2)
  {
    this.outer = paramAudioplayer_1589015038_6a046609a2;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // The 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
