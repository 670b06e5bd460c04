/*
 * Fills the activity's track-detail fields for one item once track info arrives, after removing
 * dialog 3, then shows dialog 2. Title and description always come from the item. Artist, album
 * and genre come from trackInfo, or become empty strings when it is null. The comment is always
 * cleared, and trackInfoShown is set before access$5500 and showDialog.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589015911_6cd9833ab7$17 implements TrackInfoCallback {
	final Audioplayer_1589015911_6cd9833ab7 outer;
	final AudioItem item;

	Audioplayer_1589015911_6cd9833ab7$17(Audioplayer_1589015911_6cd9833ab7 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		Audioplayer_1589015911_6cd9833ab7.access$5300(this.outer);
		this.outer.dialogTitle = this.item.title;
		if (trackInfo != null)
		{
			this.outer.dialogArtist = trackInfo.artist;
			this.outer.dialogAlbum = trackInfo.album;
			this.outer.dialogGenre = trackInfo.genre;
		}
		else
		{
			this.outer.dialogArtist = "";
			this.outer.dialogAlbum = "";
			this.outer.dialogGenre = "";
		}
		this.outer.dialogComment = "";
		this.outer.dialogDescription = this.item.description;
		Audioplayer_1589015911_6cd9833ab7.access$5100(this.outer);
		this.outer.trackInfoShown = true;
		Audioplayer_1589015911_6cd9833ab7.access$5500(this.outer);
		this.outer.showDialog(2);
	}

}
