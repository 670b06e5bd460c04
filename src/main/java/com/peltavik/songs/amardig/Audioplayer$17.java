/*
 * Callback for track details of one item: it closes dialog 3, fills the player's track fields from
 * the item and the details, flags track info as shown, then opens dialog 2.
 */
package com.peltavik.songs.amardig;

final class Audioplayer$17 implements DialogCallback {
	final Audioplayer outer;
	final AudioItem item;
	
	Audioplayer$17(final Audioplayer outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo INFO) {
		outer.removeDialog(3);
		Audioplayer.access$5300(outer);
		
		outer.trackTitle = item.title;
		// A null INFO still opens the dialog, with artist, album and year blank beside the item's
		// title and URL.
		if (INFO != null) {
			outer.trackArtist = INFO.artist;
			outer.trackAlbum = INFO.album;
			outer.trackYear = INFO.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackComment = "";
		outer.trackUrl = item.url;
		Audioplayer.access$5100(outer);
		outer.showTrackInfo = true;
		Audioplayer.access$5500(outer);
		outer.showDialog(2);
	}
}
