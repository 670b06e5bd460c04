/*
 * Load listener tied to one audio item: error codes -3 and -1 store their message on the player,
 * other codes are dropped, and a result goes back with the item.
 */
package com.peltavik.songs.amardig;

final class Audioplayer$16 implements Loader.LoadListener {
	final Audioplayer outer;
	final AudioItem item;
	
	Audioplayer$16(final Audioplayer outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoadError(final String MESSAGE, final int CODE) {
			if (CODE == -3 || CODE == -1) {
				outer.errorMessage = MESSAGE;
			}
	}

	@Override
	public final void onLoaded(final ItemResult RESULT) {
		Audioplayer.access$3300(outer, item, RESULT);
	}
}
