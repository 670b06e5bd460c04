package com.peltavik.songs.amardig;

final class Audioplayer$16 implements Loader.LoadListener {
	final Audioplayer this0;
	final AudioItem item;
	
	Audioplayer$16(final Audioplayer this0, final AudioItem item) {
		this.this0 = this0;
		this.item = item;
	}
	
	@Override
	public final void onLoadError(final String MESSAGE, final int CODE) {
			// Only codes -3 and -1 store a message for the player; other load errors are ignored
			// here.
			if (CODE == -3 || CODE == -1) {
				this0.errorMessage = MESSAGE;
			}
	}

	@Override
	public final void onLoaded(final ItemResult RESULT) {
		Audioplayer.access$3300(this0, item, RESULT);
	}
}
