/*
 * Runnable that makes the same owner updates as the track info callback, but with artist, title,
 * album and comment all blank, keeping only the item's location and title.
 */
package com.peltavik.songs.amardig;

/** Callback class. */
final class Audioplayer_1589015617_c6c301f739$18 implements Runnable {
  final Audioplayer_1589015617_c6c301f739 owner;
  final AudioItem audioItem;

  Audioplayer_1589015617_c6c301f739$18(Audioplayer_1589015617_c6c301f739
      owner, AudioItem audioItem) {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audioplayer_1589015617_c6c301f739.access$5300(this.owner);
    this.owner.trackLocation = this.audioItem.location;
    this.owner.trackArtist = "";
    this.owner.trackTitle = "";
    this.owner.trackAlbum = "";
    this.owner.trackComment = "";
    this.owner.itemTitle = this.audioItem.title;
    Audioplayer_1589015617_c6c301f739.access$5100(this.owner);
    // Ready is set even though every track detail is empty, just before dialog 2 is shown.
    this.owner.trackInfoReady = true;
    Audioplayer_1589015617_c6c301f739.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
