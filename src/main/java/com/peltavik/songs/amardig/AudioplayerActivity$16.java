package com.peltavik.songs.amardig;

/**
 * Receives the result of resolving an {@link AudioItem} and passes it back to
 * the activity.
 */
final class AudioplayerActivity$16 implements AudioItemTask.AudioItemCallback {
	final AudioplayerActivity outer;
	final AudioItem item;


	AudioplayerActivity$16(
			AudioplayerActivity act, AudioItem trackItem) {
		super();
		this.outer = act;
		this.item = trackItem;
	}


	@Override
	public final void onResult(AudioItemResult result) {
		// Hands the result back through the activity's accessor, together with the item this
		// callback was created for.
		AudioplayerActivity.access$3300(this.outer, this.item, result);
	}


	@Override
	public final void onError(String errorMessage, int errorCode) {
		// only the messages of error codes -3 and -1 are kept
		if (errorCode == -3 || errorCode == -1) {
			outer.lastErrorMessage = errorMessage;
		}
	}

}
