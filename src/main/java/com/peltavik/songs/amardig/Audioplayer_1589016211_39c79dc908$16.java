/*
 * Callback given to AudioItemResolver for one item. It forwards each result with the captured item
 * to access$3300 on the outer player, and keeps a message as lastErrorMessage only when its code
 * is -3 or -1.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589016211_39c79dc908$16
    implements AudioItemResolver.AudioItemCallback {
  final /* synthetic */ Audioplayer_1589016211_39c79dc908 outer;

  final /* synthetic */ AudioItem item;

  Audioplayer_1589016211_39c79dc908$16(
      Audioplayer_1589016211_39c79dc908 audioplayer_1589016211_39c79dc908,
      AudioItem audioItem)
  {
    this.outer = audioplayer_1589016211_39c79dc908;
    this.item = audioItem;
  }

  @Override
  public final void onResult(AudioItemResult audioItemResult) {
    Audioplayer_1589016211_39c79dc908.access$3300(
        this.outer, this.item, audioItemResult);
  }

  @Override
  public final void onMessage(String str, int i) {
    if (i == -3 || i == -1) {
      this.outer.lastErrorMessage = str;
    }
  }
}
