package com.peltavik.songs.amardig;

import android.widget.Toast;

/**
 * Closes the track info dialog and tells the user that the track info could not be fetched. 
 */
final class Audioplayer_1589014837_a915bce945$19 implements Runnable {
    final Audioplayer_1589014837_a915bce945 outer;

    Audioplayer_1589014837_a915bce945$19(Audioplayer_1589014837_a915bce945 audioplayer_1589014837_a915bce945) {
        super();
        outer = audioplayer_1589014837_a915bce945;
    }

    @Override
    public final void run() {
        // Close the dialog shown while fetching the track info.
        outer.removeDialog(3);
        // Only the waiting dialog is closed, and no track fields are reset.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
