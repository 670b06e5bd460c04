/*
 * Passes the result of an audio item lookup back to the owner: a result goes with the item to the
 * owner's helper, and an error only records its message.
 */
package com.peltavik.songs.amardig;

final class AudioItemLoadCallback implements PlaylistListener.AudioItemCallback {
	private final Audioplayer_1589015505_03b2a44a7d owner;
	private final AudioItem item;
	
	AudioItemLoadCallback(final Audioplayer_1589015505_03b2a44a7d owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(AudioItemResult result) {
		Audioplayer_1589015505_03b2a44a7d.access$3300(owner, item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message; any other error code is dropped without a trace.
		if (code == -3 || code == -1) {
			owner.lastErrorMessage = message;
		}
	}
}
