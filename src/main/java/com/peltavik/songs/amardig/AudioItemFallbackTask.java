/*
 * Fills the owner's track-info fields from the audio item alone and shows them. Title and location
 * come from the item, while artist, album, genre and comment are blanked. The owner's helper calls
 * run between these steps, and then dialog 3 is swapped for dialog 2.
 */
package com.peltavik.songs.amardig;

final class AudioItemFallbackTask implements Runnable {
	private final Audioplayer_1589015505_03b2a44a7d owner;
	private final AudioItem item;

	AudioItemFallbackTask(final Audioplayer_1589015505_03b2a44a7d owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1589015505_03b2a44a7d.access$5300(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoLocation = item.location;
		Audioplayer_1589015505_03b2a44a7d.access$5100(owner);
		owner.showingTrackInfo = true;
		Audioplayer_1589015505_03b2a44a7d.access$5500(owner);
		owner.showDialog(2);
	}
}
