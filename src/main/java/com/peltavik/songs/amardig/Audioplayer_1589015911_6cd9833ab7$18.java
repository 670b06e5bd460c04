package com.peltavik.songs.amardig;

/**
 * Shows the track info dialog with only title and description when no track details are available.
 */
final class Audioplayer_1589015911_6cd9833ab7$18 implements Runnable {
	final Audioplayer_1589015911_6cd9833ab7 this$0;
	final AudioItem val$item;

	Audioplayer_1589015911_6cd9833ab7$18(Audioplayer_1589015911_6cd9833ab7 activity, AudioItem audioItem)
	{
		this.this$0 = activity;
		this.val$item = audioItem;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are never displayed together.
		this.this$0.removeDialog(3);
		Audioplayer_1589015911_6cd9833ab7.access$5300(this.this$0);
		this.this$0.dialogTitle = this.val$item.title;
		this.this$0.dialogArtist = "";
		this.this$0.dialogAlbum = "";
		this.this$0.dialogGenre = "";
		this.this$0.dialogComment = "";
		this.this$0.dialogDescription = this.val$item.description;
		Audioplayer_1589015911_6cd9833ab7.access$5100(this.this$0);
		this.this$0.trackInfoShown = true;
		Audioplayer_1589015911_6cd9833ab7.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}

}
