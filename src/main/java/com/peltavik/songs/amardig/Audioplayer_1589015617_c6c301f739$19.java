/*
 * Runnable that removes dialog 3 and reports failure with a long toast; unlike the other runnable,
 * it changes no track fields on the owner.
 */
package com.peltavik.songs.amardig;

import android.widget.Toast;

/** Callback class. */
final class Audioplayer_1589015617_c6c301f739$19 implements Runnable {
  final Audioplayer_1589015617_c6c301f739 owner;

  Audioplayer_1589015617_c6c301f739$19(Audioplayer_1589015617_c6c301f739
      owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG)
        .show();
  }
}
