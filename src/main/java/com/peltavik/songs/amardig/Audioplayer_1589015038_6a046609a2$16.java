/*
 * Passes a loader's result for one captured item back to the outer object, and keeps an error
 * message only for error codes -3 and -1.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589015038_6a046609a2$16
  implements AudioItemLoader.AudioItemCallback
{
  final Audioplayer_1589015038_6a046609a2 outer;
  final AudioItem item;

  Audioplayer_1589015038_6a046609a2$16(Audioplayer_1589015038_6a046609a2 paramAudioplayer_1589015038_6a046609a2, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1589015038_6a046609a2;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(AudioItemResult paramAudioItemResult)
  {
    Audioplayer_1589015038_6a046609a2.access$3300(this.outer, this.item, paramAudioItemResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Other codes are dropped without touching lastErrorMessage.
    if ((paramInt == -3) || (paramInt == -1))
      this.outer.lastErrorMessage = paramString;
  }
}
