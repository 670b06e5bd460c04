/*
 * Fills the activity's track-info fields from the item and the returned TrackInfo, then shows
 * dialog 2 in place of dialog 3. The title and path always come from the item, and the comment is
 * always cleared.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_Activity$17 implements DialogCallback {
   final AudioItem item;
   final Audioplayer_Activity outer;

   Audioplayer_Activity$17(Audioplayer_Activity activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      Audioplayer_Activity.access$5300(this.outer);
      this.outer.infoTitle = this.item.title;
      // A null TrackInfo still opens the dialog, with artist, album and genre set to empty strings
      // rather than left at earlier values.
      if(info != null) {
         this.outer.infoArtist = info.artist;
         this.outer.infoAlbum = info.album;
         this.outer.infoGenre = info.genre;
      } else {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoGenre = "";
      }

      this.outer.infoComment = "";
      this.outer.infoPath = this.item.path;
      Audioplayer_Activity.access$5100(this.outer);
      // The fields and the flag are set before access$5500 and showDialog(2), in the same order as
      // the info callback.
      this.outer.trackInfoShown = true;
      Audioplayer_Activity.access$5500(this.outer);
      this.outer.showDialog(2);
   }
}
