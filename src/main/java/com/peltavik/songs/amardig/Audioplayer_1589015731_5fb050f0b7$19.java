/*
 * Removes dialog 3, hides the owner's loading state and reports that track info could not be
 * obtained.
 */
package com.peltavik.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1589015731_5fb050f0b7$19
    implements Runnable
{
    final Audioplayer_1589015731_5fb050f0b7 outer;

    Audioplayer_1589015731_5fb050f0b7$19(Audioplayer_1589015731_5fb050f0b7 owner)
    {
        super();
        outer = owner;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1589015731_5fb050f0b7.hideLoadingState(outer);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
