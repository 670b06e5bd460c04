/*
 * Callback for one audio item lookup, bound to the activity and the item. Results go with the item
 * to the activity's access$3300, and status text is stored in the activity's statusMessage.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589015911_6cd9833ab7$16 implements AudioItemLoader.AudioItemCallback {
	final Audioplayer_1589015911_6cd9833ab7 outer;
	final AudioItem item;

	Audioplayer_1589015911_6cd9833ab7$16(Audioplayer_1589015911_6cd9833ab7 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult(AudioItemResult result)
	{
		Audioplayer_1589015911_6cd9833ab7.access$3300(this.outer, this.item, result);
	}

	@Override
	public final void onStatus(String str, int code)
	{
		// Only codes -3 and -1 store the text; any other code leaves the previous statusMessage
		// unchanged.
		if (code == -3 || code == -1)
		{
			this.outer.statusMessage = str;
		}
	}

}
