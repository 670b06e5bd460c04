package com.peltavik.songs.amardig;

final class Audioplayer$18 implements Runnable {
	final Audioplayer this0;
	final AudioItem item;
	
	Audioplayer$18(final Audioplayer this0, final AudioItem item) {
		this.this0 = this0;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this0.removeDialog(3);
		Audioplayer.access$5300(this0);
		
		this0.trackTitle = item.title;
		this0.trackArtist = "";
		this0.trackAlbum = "";
		this0.trackYear = "";
		this0.trackComment = "";
		this0.trackUrl = item.url;
		Audioplayer.access$5100(this0);
		
		this0.showTrackInfo = true;
		Audioplayer.access$5500(this0);
		
		this0.showDialog(2);
	}
}
