/*
 * Relays an audio item request's outcome to the held activity: a loaded result goes on with the
 * stored item to a static activity method, and some errors set the activity's errorMessage.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589015314_5e1156a43d$16
  implements PlaylistListener.AudioItemCallback
{
  final Audioplayer_1589015314_5e1156a43d outer;
  final AudioItem item;

  Audioplayer_1589015314_5e1156a43d$16(Audioplayer_1589015314_5e1156a43d activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void onItemLoaded(AudioItemResult result)
  {
    Audioplayer_1589015314_5e1156a43d.access$3300(outer, item, result);
  }

  @Override
  public final void onItemError(String message, int code)
  {
    // Only these two error codes keep their message
    if ((code == -3) || (code == -1))
      outer.errorMessage = message;
  }
}
