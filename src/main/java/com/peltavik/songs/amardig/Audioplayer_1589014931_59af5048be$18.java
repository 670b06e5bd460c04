package com.peltavik.songs.amardig;

/**
 * Shows dialog 2 with only the title and path filled in, as no track info is available here.
 */
final class Audioplayer_1589014931_59af5048be$18
    implements Runnable
{

    final Audioplayer_1589014931_59af5048be this$0;

    final AudioItem val$selectedAudioItem;

    Audioplayer_1589014931_59af5048be$18( final Audioplayer_1589014931_59af5048be activity,
        final AudioItem audioItem )
    {
        this.this$0 = activity;
        this.val$selectedAudioItem = audioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog( 3 );
        Audioplayer_1589014931_59af5048be.access$5300( this$0 );
        this$0.infoTitle = val$selectedAudioItem.title;
        // These fields are blanked so that no values from an earlier item appear in the dialog.
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = val$selectedAudioItem.path;
        Audioplayer_1589014931_59af5048be.access$5100( this$0 );
        this$0.infoDialogPending = true;
        Audioplayer_1589014931_59af5048be.access$5500( this$0 );
        this$0.showDialog( 2 );
    }
}
