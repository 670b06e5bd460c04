package com.peltavik.songs.amardig;

final class Audioplayer_1589016211_39c79dc908$18
    implements Runnable {
  final /* synthetic */ Audioplayer_1589016211_39c79dc908 this$0;

  final /* synthetic */ AudioItem val$item;

  Audioplayer_1589016211_39c79dc908$18(
      Audioplayer_1589016211_39c79dc908 audioplayer_1589016211_39c79dc908,
      AudioItem audioItem)
  {
    this.this$0 = audioplayer_1589016211_39c79dc908;
    this.val$item = audioItem;
  }

  /**
   * Fallback with only the item's title and path; every other field is cleared before dialog 2 is
   * shown.
   */
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audioplayer_1589016211_39c79dc908.access$5300(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackGenre = "";
    this.this$0.trackComment = "";
    this.this$0.trackPath = this.val$item.path;
    Audioplayer_1589016211_39c79dc908.access$5100(
        this.this$0);
    this.this$0.showingTrackInfo = true;
    Audioplayer_1589016211_39c79dc908.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
