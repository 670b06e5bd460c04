package com.peltavik.songs.amardig;

/**
 * Fills the song info without track info and shows the song info dialog.
 */
final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity outer;
	final AudioItem item;

	
	AudioplayerActivity$18(
			AudioplayerActivity act, AudioItem trackItem) {
		super();
		this.outer = act;
		this.item = trackItem;
	}
	
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearSongInfo();
		
		outer.songTitle = item.title;
		
		// No track info is available on this path, so these fields stay empty.
		outer.songArtist = "";
		outer.songAlbum = "";
		outer.songGenre = "";
		outer.songComment = "";
		
		outer.songDescription = item.description;
		outer.refreshSongInfo();

        outer.songInfoReady = true;
		outer.initializePlaybackControls();
		
		outer.showDialog(2);            // show the song info dialog
	}

}
