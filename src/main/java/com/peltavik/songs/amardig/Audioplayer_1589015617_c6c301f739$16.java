/*
 * Relays an audio item lookup's outcome to its owner, passing a result on together with the item
 * it was made for.
 */
package com.peltavik.songs.amardig;

/** Callback class. */
final class Audioplayer_1589015617_c6c301f739$16 implements AudioItemResolver.AudioItemCallback {
  final Audioplayer_1589015617_c6c301f739 owner;
  final AudioItem audioItem;

  Audioplayer_1589015617_c6c301f739$16(Audioplayer_1589015617_c6c301f739
      owner, AudioItem audioItem) {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void onResult(AudioItemResult result) {
    Audioplayer_1589015617_c6c301f739.access$3300(
        this.owner, this.audioItem, result);
  }

  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 keep the message on the owner; any other code is ignored.
    if ((code == -3)
        || (code == -1)) {
      this.owner.errorMessage = message;
    }
  }
}
