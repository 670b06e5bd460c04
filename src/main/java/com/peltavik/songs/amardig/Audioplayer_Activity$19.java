package com.peltavik.songs.amardig;

import android.widget.Toast;

final class Audioplayer_Activity$19 implements Runnable {
   final Audioplayer_Activity this$0;

   Audioplayer_Activity$19(Audioplayer_Activity activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      // The duration argument 1 is Toast.LENGTH_LONG.
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
