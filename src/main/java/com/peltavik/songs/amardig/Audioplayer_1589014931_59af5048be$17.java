package com.peltavik.songs.amardig;

/**
 * Fills the info fields for the selected item from the returned track info, then shows dialog 2.
 */
final class Audioplayer_1589014931_59af5048be$17
    implements DialogCallback
{

    final Audioplayer_1589014931_59af5048be this$0;

    final AudioItem val$selectedAudioItem;

    Audioplayer_1589014931_59af5048be$17( final Audioplayer_1589014931_59af5048be activity,
        final AudioItem audioItem )
    {
        this.this$0 = activity;
        this.val$selectedAudioItem = audioItem;
    }

    @Override
    public final void onResult( final TrackInfo trackinfo )
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two dialogs are never open
        // together.
        this$0.removeDialog(3);
        Audioplayer_1589014931_59af5048be.access$5300( this$0 );
        this$0.infoTitle = val$selectedAudioItem.title;
        if (( trackinfo != null ))
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        }
        else
        {
            // A null result clears these fields, so values from a previously shown item do not
            // carry over.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$selectedAudioItem.path;
        Audioplayer_1589014931_59af5048be.access$5100( this$0 );
        this$0.infoDialogPending = true;
        Audioplayer_1589014931_59af5048be.access$5500( this$0 );
        this$0.showDialog(2);
    }
}
