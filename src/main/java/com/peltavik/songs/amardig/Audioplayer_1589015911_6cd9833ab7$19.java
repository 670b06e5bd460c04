/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.peltavik.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1589015911_6cd9833ab7$19 implements Runnable {
	final Audioplayer_1589015911_6cd9833ab7 outer;

	Audioplayer_1589015911_6cd9833ab7$19(Audioplayer_1589015911_6cd9833ab7 activity)
	{
		this.outer = activity;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}

}
