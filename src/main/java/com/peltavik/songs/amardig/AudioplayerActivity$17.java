package com.peltavik.songs.amardig;

/**
 * Fills the song info with the retrieved track info and shows the song info
 * dialog.
 */
final class AudioplayerActivity$17 implements DialogCallback {
	final AudioplayerActivity outer;
	final AudioItem item;

	
	AudioplayerActivity$17(
			AudioplayerActivity act, AudioItem trackItem) {
		super();
		this.outer = act;
		this.item = trackItem;
	}

	
	@Override
	public final void onResult(TrackInfo tInfo) {
		// The progress dialog is removed before the info fields are filled, and the info dialog is
		// shown last.
		outer.removeDialog(3);
		outer.clearSongInfo();
		outer.songTitle = this.item.title;
		// Without track info, artist, album and genre are blanked so that nothing from the
		// previous song remains.
		if (tInfo != null) {
			// track info was found
			outer.songArtist = tInfo.artist;
			outer.songAlbum = tInfo.album;
			outer.songGenre = tInfo.genre;
		}
		else {
			outer.songArtist = "";
			outer.songAlbum = "";
			outer.songGenre = "";
		}
		outer.songComment = "";
		
		outer.songDescription = item.description;
		outer.refreshSongInfo();

        // songInfoReady is set before initializePlaybackControls so that the controls see the info
        // as ready.
        outer.songInfoReady = true;
        outer.initializePlaybackControls();
		
		outer.showDialog(2);            // show the song info dialog
	}

}
