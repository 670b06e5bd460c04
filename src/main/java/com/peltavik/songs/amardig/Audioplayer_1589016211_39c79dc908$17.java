/*
 * Fills the outer player's track fields for one item, with the title and path taken from the item
 * and the rest from TrackInfo, then closes dialog 3 and opens dialog 2 with showingTrackInfo set
 * to true.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589016211_39c79dc908$17
    implements TrackInfoCallback {
  final /* synthetic */ Audioplayer_1589016211_39c79dc908 outer;

  final /* synthetic */ AudioItem item;

  Audioplayer_1589016211_39c79dc908$17(
      Audioplayer_1589016211_39c79dc908 audioplayer_1589016211_39c79dc908,
      AudioItem audioItem)
  {
    this.outer = audioplayer_1589016211_39c79dc908;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    Audioplayer_1589016211_39c79dc908.access$5300(this.outer);
    this.outer.trackTitle = this.item.title;
    // When trackInfo is null, artist, album and genre are set to empty strings rather than keeping
    // the previous track's values; the comment field is always cleared.
    if (trackInfo != null) {
      this.outer.trackArtist = trackInfo.artist;
      this.outer.trackAlbum = trackInfo.album;
      this.outer.trackGenre = trackInfo.genre;
    } else {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
    }
    this.outer.trackComment = "";
    this.outer.trackPath = this.item.path;
    Audioplayer_1589016211_39c79dc908.access$5100(
        this.outer);
    this.outer.showingTrackInfo = true;
    Audioplayer_1589016211_39c79dc908.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
