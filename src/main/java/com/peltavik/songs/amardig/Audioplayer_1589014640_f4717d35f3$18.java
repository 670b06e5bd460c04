/*
 * Shows dialog 2 for the captured AudioItem using only its title and description, with artist,
 * album, year and comment blank. It runs the same steps, in the same order, as the callback in
 * Audioplayer_1589014640_f4717d35f3$17 when that callback gets a null TrackInfo.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589014640_f4717d35f3$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // Dialog 3 is removed before any field is set, as in the callback path.
        outer.removeDialog(3);
        com.peltavik.songs.amardig.Audioplayer_1589014640_f4717d35f3.access$5300(outer);
        outer.dialogTitle = audioItem.title;
        outer.dialogArtist = "";
        outer.dialogAlbum = "";
        outer.dialogYear = "";
        outer.dialogComment = "";
        outer.dialogDescription = audioItem.description;
        com.peltavik.songs.amardig.Audioplayer_1589014640_f4717d35f3.access$5100(outer);
        outer.showingTrackInfo = true;
        com.peltavik.songs.amardig.Audioplayer_1589014640_f4717d35f3.access$5500(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1589014640_f4717d35f3 outer;
    final AudioItem audioItem;

    Audioplayer_1589014640_f4717d35f3$18(Audioplayer_1589014640_f4717d35f3 audioplayer_1589014640_f4717d35f3, AudioItem audioitem)
    {
        super();
        outer = audioplayer_1589014640_f4717d35f3;
        audioItem = audioitem;
    }
}
