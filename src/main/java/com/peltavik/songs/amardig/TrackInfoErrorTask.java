/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be obtained.
 */
package com.peltavik.songs.amardig;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	private final Audioplayer_1589015505_03b2a44a7d owner;
	
	TrackInfoErrorTask(final Audioplayer_1589015505_03b2a44a7d owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
