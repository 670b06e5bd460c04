/*
 * Passes a lookup result back to the owning Audioplayer_1589015828_8a932f1f57 together with the
 * item it was made for; a message is stored as trackInfoError only for codes -3 and -1, and others
 * are dropped.
 */
package com.peltavik.songs.amardig;

final class AudioItemCallbackImpl
  implements AudioItemLookup.AudioItemCallback
{
  final Audioplayer_1589015828_8a932f1f57 owner;
  final AudioItem item;

  AudioItemCallbackImpl(Audioplayer_1589015828_8a932f1f57 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  @Override
  public final void onResult(AudioItemResult result) {
    owner.handleAudioItemResult(item, result);
  }
  
  @Override
  public final void onMessage(String message, int code) {
    if ((code == -3) || (code == -1)) {
      owner.trackInfoError = message;
    }
  }
}
