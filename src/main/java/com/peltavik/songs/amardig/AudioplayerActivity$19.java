package com.peltavik.songs.amardig;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track info could not be
 * retrieved.
 */
final class AudioplayerActivity$19 implements Runnable {
	final AudioplayerActivity outer;

	
	AudioplayerActivity$19(
			AudioplayerActivity act) {
		super();
		
		this.outer = act;
	}


	@Override
	public final void run() {
		// Only closes the progress dialog. The song info fields are left as they were and no info
		// dialog is shown.
		outer.removeDialog(3);
		
		Toast.makeText(outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
