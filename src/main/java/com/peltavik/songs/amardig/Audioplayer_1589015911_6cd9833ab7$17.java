package com.peltavik.songs.amardig;

/**
 * Fills the track info dialog fields from the looked-up info and then shows dialog 2, replacing
 * dialog 3.
 */
final class Audioplayer_1589015911_6cd9833ab7$17 implements TrackInfoCallback {
	final Audioplayer_1589015911_6cd9833ab7 this$0;
	final AudioItem val$item;

	Audioplayer_1589015911_6cd9833ab7$17(Audioplayer_1589015911_6cd9833ab7 activity, AudioItem audioItem)
	{
		this.this$0 = activity;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		Audioplayer_1589015911_6cd9833ab7.access$5300(this.this$0);
		this.this$0.dialogTitle = this.val$item.title;
		// Without track info, artist, album and genre are cleared so values from a previous item
		// are not shown.
		if (trackInfo != null)
		{
			this.this$0.dialogArtist = trackInfo.artist;
			this.this$0.dialogAlbum = trackInfo.album;
			this.this$0.dialogGenre = trackInfo.genre;
		}
		else
		{
			this.this$0.dialogArtist = "";
			this.this$0.dialogAlbum = "";
			this.this$0.dialogGenre = "";
		}
		this.this$0.dialogComment = "";
		this.this$0.dialogDescription = this.val$item.description;
		Audioplayer_1589015911_6cd9833ab7.access$5100(this.this$0);
		this.this$0.trackInfoShown = true;
		Audioplayer_1589015911_6cd9833ab7.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}

}
