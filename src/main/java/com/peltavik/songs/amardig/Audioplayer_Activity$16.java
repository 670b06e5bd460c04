/*
 * Holds an audio item and forwards the load result for it to the activity through access$3300. It
 * stores the error message on the activity only for error codes -3 and -1, and ignores all other
 * codes.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_Activity$16 implements Loader.LoadListener {
   final AudioItem item;
   final Audioplayer_Activity outer;

   Audioplayer_Activity$16(Audioplayer_Activity activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onResult(ItemResult result) {
      Audioplayer_Activity.access$3300(this.outer, this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      if(code == -3 || code == -1) {
         this.outer.lastErrorMessage = message;
      }

   }
}
