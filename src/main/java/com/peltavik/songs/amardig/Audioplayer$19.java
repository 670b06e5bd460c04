package com.peltavik.songs.amardig;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be got.
 */
final class Audioplayer$19 implements Runnable {
	final Audioplayer outer;
	
	Audioplayer$19(final Audioplayer outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
			Toast.makeText(
				outer, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG
			).show();
	}
}
