/*
 * Load listener bound to one activity and one item: a finished load goes, together with that item,
 * to the activity's handleItemResult, and status codes -3 and -1 save their message as
 * lastErrorMessage while other codes are ignored.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589016099_65b1d3d592$16
    implements Loader.LoadListener
{

    final AudioItem item;
    final Audioplayer_1589016099_65b1d3d592 activity;

    Audioplayer_1589016099_65b1d3d592$16(Audioplayer_1589016099_65b1d3d592 audioplayer_1589016099_65b1d3d592, AudioItem audioitem)
    {
        activity = audioplayer_1589016099_65b1d3d592;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ItemResult itemresult)
    {
        Audioplayer_1589016099_65b1d3d592.handleItemResult(activity, item, itemresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        if (i == -3 || i == -1)
            activity.lastErrorMessage = s;
    }
}
