/*
 * Load listener for one captured AudioItem: a successful result is passed with that item to the
 * outer instance through access$3300, and an error message is stored in lastLoadError only for
 * codes -3 and -1; other codes are ignored.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589014640_f4717d35f3$16
    implements Loader.LoadListener
{

    @Override
    public final void onLoaded(ItemResult itemresult)
    {
        com.peltavik.songs.amardig.Audioplayer_1589014640_f4717d35f3.access$3300(outer, audioItem, itemresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            outer.lastLoadError = s;
    }

    final Audioplayer_1589014640_f4717d35f3 outer;
    final AudioItem audioItem;

    Audioplayer_1589014640_f4717d35f3$16(Audioplayer_1589014640_f4717d35f3 audioplayer_1589014640_f4717d35f3, AudioItem audioitem)
    {
        super();
        outer = audioplayer_1589014640_f4717d35f3;
        audioItem = audioitem;
    }
}
