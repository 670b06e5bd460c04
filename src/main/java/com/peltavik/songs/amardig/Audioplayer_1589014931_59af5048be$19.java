/*
 * Removes dialog 3 and shows a toast saying the track info could not be obtained; a duration of 1
 * is Toast.LENGTH_LONG.
 */
package com.peltavik.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1589014931_59af5048be$19
    implements Runnable
{

    final Audioplayer_1589014931_59af5048be outer;

    Audioplayer_1589014931_59af5048be$19( final Audioplayer_1589014931_59af5048be activity )
    {
        this.outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog( 3 );
        Toast.makeText( outer, R.string.unable_to_get_track_info, 1 )
            .show();
    }
}
