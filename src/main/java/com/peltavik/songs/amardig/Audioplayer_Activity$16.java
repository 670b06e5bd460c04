package com.peltavik.songs.amardig;

final class Audioplayer_Activity$16 implements Loader.LoadListener {
   final AudioItem val$item;
   final Audioplayer_Activity this$0;

   Audioplayer_Activity$16(Audioplayer_Activity activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onResult(ItemResult result) {
      Audioplayer_Activity.access$3300(this.this$0, this.val$item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 keep their message; other errors are dropped.
      if(code == -3 || code == -1) {
         this.this$0.lastErrorMessage = message;
      }

   }
}
