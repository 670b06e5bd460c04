/*
 * Removes dialog 3 and tells the user that the track info could not be obtained.
 */
package com.peltavik.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1589015226_0ac85cee2d$19 implements Runnable {
    final Audioplayer_1589015226_0ac85cee2d owner;

    Audioplayer_1589015226_0ac85cee2d$19(final Audioplayer_1589015226_0ac85cee2d activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
