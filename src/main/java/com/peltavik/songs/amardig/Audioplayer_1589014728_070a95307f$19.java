package com.peltavik.songs.amardig;

import android.widget.Toast;

/**
 * Closes the request dialog and tells the user that the track info
 * could not be obtained.
 */
final class Audioplayer_1589014728_070a95307f$19 implements Runnable {
    final Audioplayer_1589014728_070a95307f outer;

    Audioplayer_1589014728_070a95307f$19(Audioplayer_1589014728_070a95307f activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        // The request dialog is removed first so the toast is not left behind an open dialog.
        outer.removeDialog(3);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
