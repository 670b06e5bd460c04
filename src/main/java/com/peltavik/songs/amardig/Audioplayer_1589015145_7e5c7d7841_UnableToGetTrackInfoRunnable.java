package com.peltavik.songs.amardig;

import android.widget.Toast;

/**
 * Shows an error when track information could not be retrieved.
 */
final class Audioplayer_1589015145_7e5c7d7841_UnableToGetTrackInfoRunnable implements Runnable {

    /** Outer audioplayer object. */
    private final Audioplayer_1589015145_7e5c7d7841 outer;

    /**
     * Constructor.
     *
     * @param ap
     *            The audioplayer triggering the call.
     *
     */
    Audioplayer_1589015145_7e5c7d7841_UnableToGetTrackInfoRunnable(final Audioplayer_1589015145_7e5c7d7841 ap) {

        outer = ap;
    }

    @Override
    public void run() {

        // Dialog 3 is removed first, and a long toast reports the failure in its place.
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
