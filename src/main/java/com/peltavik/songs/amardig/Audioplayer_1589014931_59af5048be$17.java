/*
 * Fills the activity's info fields once track information for the chosen AudioItem arrives. It
 * first removes dialog 3 and calls access$5300. It takes the title and path from the item and the
 * artist, album and genre from trackinfo, using empty strings when trackinfo is null, and always
 * clears the comment. It then calls access$5100, marks the info dialog as pending, calls
 * access$5500 and shows dialog 2.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589014931_59af5048be$17
    implements DialogCallback
{

    final Audioplayer_1589014931_59af5048be outer;

    final AudioItem selectedAudioItem;

    Audioplayer_1589014931_59af5048be$17( final Audioplayer_1589014931_59af5048be activity,
        final AudioItem audioItem )
    {
        this.outer = activity;
        this.selectedAudioItem = audioItem;
    }

    @Override
    public final void onResult( final TrackInfo trackinfo )
    {
        outer.removeDialog(3);
        Audioplayer_1589014931_59af5048be.access$5300( outer );
        outer.infoTitle = selectedAudioItem.title;
        // A null result still shows the dialog, with blank artist, album and genre fields.
        if (( trackinfo != null ))
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        }
        else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoPath = selectedAudioItem.path;
        Audioplayer_1589014931_59af5048be.access$5100( outer );
        outer.infoDialogPending = true;
        Audioplayer_1589014931_59af5048be.access$5500( outer );
        outer.showDialog(2);
    }
}
