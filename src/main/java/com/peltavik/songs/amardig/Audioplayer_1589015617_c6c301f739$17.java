/*
 * Fills the owner's track fields from a track info lookup for one audio item, then marks the info
 * ready and shows dialog 2.
 */
package com.peltavik.songs.amardig;

/** Callback class. */
final class Audioplayer_1589015617_c6c301f739$17 implements TrackInfoCallback {
  final Audioplayer_1589015617_c6c301f739 owner;
  final AudioItem audioItem;

  Audioplayer_1589015617_c6c301f739$17(Audioplayer_1589015617_c6c301f739
      owner, AudioItem audioItem) {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    Audioplayer_1589015617_c6c301f739.access$5300(this.owner);
    this.owner.trackLocation = this.audioItem.location;
    // A null track info leaves artist, title and album as empty strings, so these fields never
    // keep values from an earlier item.
    if (trackInfo != null) {
      this.owner.trackArtist = trackInfo.artist;
      this.owner.trackTitle = trackInfo.title;
      this.owner.trackAlbum = trackInfo.album;
    } else {
      this.owner.trackArtist = "";
      this.owner.trackTitle = "";
      this.owner.trackAlbum = "";
    }
    this.owner.trackComment = "";
    this.owner.itemTitle = this.audioItem.title;
    Audioplayer_1589015617_c6c301f739.access$5100(this.owner);
    // The ready flag is set only after every track field has been assigned.
    this.owner.trackInfoReady = true;
    Audioplayer_1589015617_c6c301f739.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
