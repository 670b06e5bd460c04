package com.peltavik.songs.amardig;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {
	final Audioplayer this0;
	
	Audioplayer$19(final Audioplayer this0) {
		this.this0 = this0;
	}
	
	@Override
	public final void run() {
		this0.removeDialog(3);
			Toast.makeText(
				this0, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG
			).show();
	}
}
