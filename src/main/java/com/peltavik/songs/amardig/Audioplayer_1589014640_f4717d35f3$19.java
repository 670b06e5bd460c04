/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast on the outer activity.
 */
package com.peltavik.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1589014640_f4717d35f3$19
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1589014640_f4717d35f3 outer;

    Audioplayer_1589014640_f4717d35f3$19(Audioplayer_1589014640_f4717d35f3 audioplayer_1589014640_f4717d35f3)
    {
        super();
        outer = audioplayer_1589014640_f4717d35f3;
    }
}
