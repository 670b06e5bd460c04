/*
 * Opens the track-info dialog for an item when no metadata is available. Only the title and path
 * are filled.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_Activity$18 implements Runnable {
   final AudioItem item;
   final Audioplayer_Activity outer;

   Audioplayer_Activity$18(Audioplayer_Activity activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // A fallback with the same steps as the info callback but empty metadata.
      this.outer.removeDialog(3);
      Audioplayer_Activity.access$5300(this.outer);
      this.outer.infoTitle = this.item.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
      this.outer.infoComment = "";
      this.outer.infoPath = this.item.path;
      // The fields are set before dialog 2 is shown, so it never shows the previous track's
      // artist, album or genre.
      Audioplayer_Activity.access$5100(this.outer);
      this.outer.trackInfoShown = true;
      Audioplayer_Activity.access$5500(this.outer);
      this.outer.showDialog(2);
   }
}
