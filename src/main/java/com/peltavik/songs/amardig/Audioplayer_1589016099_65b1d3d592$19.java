/*
 * Failure path: removes dialog 3 and shows a toast with the unable_to_get_track_info text instead
 * of opening any track info dialog.
 */
package com.peltavik.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1589016099_65b1d3d592$19
    implements Runnable
{

    final Audioplayer_1589016099_65b1d3d592 activity;

    Audioplayer_1589016099_65b1d3d592$19(Audioplayer_1589016099_65b1d3d592 audioplayer_1589016099_65b1d3d592)
    {
        activity = audioplayer_1589016099_65b1d3d592;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
