/*
 * Receives the result of loading one AudioItem for its activity and passes the result and the item
 * to the activity through access$3300. Status reports with code -3 or -1 replace the activity's
 * loadMessage; all other codes are ignored.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589014931_59af5048be$16
    implements Loader.LoadListener
{

    final Audioplayer_1589014931_59af5048be outer;

    final AudioItem selectedAudioItem;

    Audioplayer_1589014931_59af5048be$16( final Audioplayer_1589014931_59af5048be activity,
        final AudioItem audioItem )
    {
        this.outer = activity;
        this.selectedAudioItem = audioItem;
    }

    @Override
    public final void onLoaded( final ItemResult itemresult )
    {
        Audioplayer_1589014931_59af5048be.access$3300( outer, selectedAudioItem,
            itemresult );
    }

    @Override
    public final void onStatus( final String s, final int i )
    {
        if (i == -3 || i == -1)
        {
            outer.loadMessage = s;
        }
    }
}
