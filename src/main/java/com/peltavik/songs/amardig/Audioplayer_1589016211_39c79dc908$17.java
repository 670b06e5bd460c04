package com.peltavik.songs.amardig;

final class Audioplayer_1589016211_39c79dc908$17
    implements TrackInfoCallback {
  final /* synthetic */ Audioplayer_1589016211_39c79dc908 this$0;

  final /* synthetic */ AudioItem val$item;

  Audioplayer_1589016211_39c79dc908$17(
      Audioplayer_1589016211_39c79dc908 audioplayer_1589016211_39c79dc908,
      AudioItem audioItem)
  {
    this.this$0 = audioplayer_1589016211_39c79dc908;
    this.val$item = audioItem;
  }

  /**
   * Hides dialog 3 before filling the track fields and showing dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.this$0.removeDialog(3);
    Audioplayer_1589016211_39c79dc908.access$5300(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    // Without track info the artist, album and genre become empty strings so no value from a
    // previous track remains.
    if (trackInfo != null) {
      this.this$0.trackArtist = trackInfo.artist;
      this.this$0.trackAlbum = trackInfo.album;
      this.this$0.trackGenre = trackInfo.genre;
    } else {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
    }
    // The comment is always cleared; it is not taken from the track info.
    this.this$0.trackComment = "";
    this.this$0.trackPath = this.val$item.path;
    Audioplayer_1589016211_39c79dc908.access$5100(
        this.this$0);
    this.this$0.showingTrackInfo = true;
    Audioplayer_1589016211_39c79dc908.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
