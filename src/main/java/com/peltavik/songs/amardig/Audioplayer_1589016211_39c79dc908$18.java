/*
 * Shows the info dialog for one item without any metadata. Only the title and path come from the
 * item, and every other track field is set to an empty string. The outer calls run in the same
 * order as in the TrackInfoCallback.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589016211_39c79dc908$18
    implements Runnable {
  final /* synthetic */ Audioplayer_1589016211_39c79dc908 outer;

  final /* synthetic */ AudioItem item;

  Audioplayer_1589016211_39c79dc908$18(
      Audioplayer_1589016211_39c79dc908 audioplayer_1589016211_39c79dc908,
      AudioItem audioItem)
  {
    this.outer = audioplayer_1589016211_39c79dc908;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Audioplayer_1589016211_39c79dc908.access$5300(this.outer);
    this.outer.trackTitle = this.item.title;
    // Blanking these fields keeps values from a previously shown track out of the dialog.
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackGenre = "";
    this.outer.trackComment = "";
    this.outer.trackPath = this.item.path;
    Audioplayer_1589016211_39c79dc908.access$5100(
        this.outer);
    this.outer.showingTrackInfo = true;
    Audioplayer_1589016211_39c79dc908.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
