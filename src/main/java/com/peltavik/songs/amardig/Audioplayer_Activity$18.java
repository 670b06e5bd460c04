package com.peltavik.songs.amardig;

final class Audioplayer_Activity$18 implements Runnable {
   final AudioItem val$item;
   final Audioplayer_Activity this$0;

   Audioplayer_Activity$18(Audioplayer_Activity activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // A fallback with the same steps as the info callback but empty metadata.
      this.this$0.removeDialog(3);
      Audioplayer_Activity.access$5300(this.this$0);
      this.this$0.infoTitle = this.val$item.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
      this.this$0.infoComment = "";
      this.this$0.infoPath = this.val$item.path;
      Audioplayer_Activity.access$5100(this.this$0);
      this.this$0.trackInfoShown = true;
      Audioplayer_Activity.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
