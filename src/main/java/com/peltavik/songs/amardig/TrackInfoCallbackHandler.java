/*
 * Fills the owner's track-info fields when track info arrives: title and location come from the
 * audio item, and artist, album and genre come from the info. Then dialog 3 is swapped for dialog
 * 2.
 */
package com.peltavik.songs.amardig;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
	private final Audioplayer_1589015505_03b2a44a7d owner;
	private final AudioItem item;

	TrackInfoCallbackHandler(Audioplayer_1589015505_03b2a44a7d owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1589015505_03b2a44a7d.access$5300(owner);
		owner.infoTitle = item.title;
		// A null result still shows the dialog, with these three fields blanked so that values
		// from an earlier track do not remain.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoLocation = item.location;
		Audioplayer_1589015505_03b2a44a7d.access$5100(owner);
		owner.showingTrackInfo = true;

		Audioplayer_1589015505_03b2a44a7d.access$5500(owner);
		
		owner.showDialog(2);
	}
}
