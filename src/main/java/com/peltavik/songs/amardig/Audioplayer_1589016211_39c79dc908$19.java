/*
 * Handles a failed track-info lookup by closing dialog 3 and showing a toast. It changes none of
 * the outer player's track fields.
 */
package com.peltavik.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1589016211_39c79dc908$19
    implements Runnable {
  final /* synthetic */ Audioplayer_1589016211_39c79dc908 outer;

  Audioplayer_1589016211_39c79dc908$19(
      Audioplayer_1589016211_39c79dc908 audioplayer_1589016211_39c79dc908)
  {
    this.outer = audioplayer_1589016211_39c79dc908;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(
            this.outer, R.string.unable_to_get_track_info, 1)
        .show();
  }
}
