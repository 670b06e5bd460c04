/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast; the duration argument
 * 1 is Toast.LENGTH_LONG.
 */
package com.peltavik.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1589014554_16ccad9755$19 implements java.lang.Runnable {
    final Audioplayer_1589014554_16ccad9755 owner;
    Audioplayer_1589014554_16ccad9755$19(Audioplayer_1589014554_16ccad9755 audioplayer_1589014554_16ccad9755) {
        owner = audioplayer_1589014554_16ccad9755;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
