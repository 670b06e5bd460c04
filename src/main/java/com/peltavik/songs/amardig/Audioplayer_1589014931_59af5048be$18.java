/*
 * Runs the same sequence as the DialogCallback for track info, but without any track information.
 * It removes dialog 3 and keeps only the item's title and path. It blanks the artist, album, genre
 * and comment fields, sets infoDialogPending and shows dialog 2.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589014931_59af5048be$18
    implements Runnable
{

    final Audioplayer_1589014931_59af5048be outer;

    final AudioItem selectedAudioItem;

    Audioplayer_1589014931_59af5048be$18( final Audioplayer_1589014931_59af5048be activity,
        final AudioItem audioItem )
    {
        this.outer = activity;
        this.selectedAudioItem = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog( 3 );
        Audioplayer_1589014931_59af5048be.access$5300( outer );
        outer.infoTitle = selectedAudioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = selectedAudioItem.path;
        Audioplayer_1589014931_59af5048be.access$5100( outer );
        outer.infoDialogPending = true;
        Audioplayer_1589014931_59af5048be.access$5500( outer );
        outer.showDialog( 2 );
    }
}
