package com.peltavik.songs.amardig;

final class Audioplayer$17 implements DialogCallback {
	final Audioplayer this0;
	final AudioItem item;
	
	Audioplayer$17(final Audioplayer this0, final AudioItem item) {
		this.this0 = this0;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo INFO) {
		// Dialog 3 is closed before dialog 2 opens so both are never shown together.
		this0.removeDialog(3);
		Audioplayer.access$5300(this0);
		
		this0.trackTitle = item.title;
		if (INFO != null) {
			this0.trackArtist = INFO.artist;
			this0.trackAlbum = INFO.album;
			this0.trackYear = INFO.year;
		} else {
			this0.trackArtist = "";
			this0.trackAlbum = "";
			this0.trackYear = "";
		}
		this0.trackComment = "";
		this0.trackUrl = item.url;
		Audioplayer.access$5100(this0);
		this0.showTrackInfo = true;
		Audioplayer.access$5500(this0);
		this0.showDialog(2);
	}
}
