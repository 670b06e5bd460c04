/*
 * Shows an item's track info without fetched details: closes dialog 3, takes title and URL from
 * the item, blanks the other track fields, flags track info as shown and opens dialog 2.
 */
package com.peltavik.songs.amardig;

final class Audioplayer$18 implements Runnable {
	final Audioplayer outer;
	final AudioItem item;
	
	Audioplayer$18(final Audioplayer outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer.access$5300(outer);
		
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackUrl = item.url;
		Audioplayer.access$5100(outer);
		
		outer.showTrackInfo = true;
		Audioplayer.access$5500(outer);
		
		outer.showDialog(2);
	}
}
