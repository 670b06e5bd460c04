/*
 * Shows the same details dialog with no track info: it removes dialog 3, takes only the title and
 * description from the item, and clears artist, album, genre and comment. It then calls
 * access$5100, sets trackInfoShown and calls access$5500 in the same order as the track-info
 * callback before showing dialog 2.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589015911_6cd9833ab7$18 implements Runnable {
	final Audioplayer_1589015911_6cd9833ab7 outer;
	final AudioItem item;

	Audioplayer_1589015911_6cd9833ab7$18(Audioplayer_1589015911_6cd9833ab7 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audioplayer_1589015911_6cd9833ab7.access$5300(this.outer);
		this.outer.dialogTitle = this.item.title;
		this.outer.dialogArtist = "";
		this.outer.dialogAlbum = "";
		this.outer.dialogGenre = "";
		this.outer.dialogComment = "";
		this.outer.dialogDescription = this.item.description;
		Audioplayer_1589015911_6cd9833ab7.access$5100(this.outer);
		this.outer.trackInfoShown = true;
		Audioplayer_1589015911_6cd9833ab7.access$5500(this.outer);
		this.outer.showDialog(2);
	}

}
