/*
 * When track info arrives, it removes dialog 3, fills the outer instance's dialog fields from the
 * captured AudioItem and the TrackInfo, and then shows dialog 2 with showingTrackInfo set. Title
 * and description always come from the item, and the comment is always cleared.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589014640_f4717d35f3$17
    implements DialogCallback
{

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        com.peltavik.songs.amardig.Audioplayer_1589014640_f4717d35f3.access$5300(outer);
        outer.dialogTitle = audioItem.title;
        // A null trackinfo still leads to dialog 2, with artist, album and year set to empty
        // strings.
        if(trackinfo != null)
        {
            outer.dialogArtist = trackinfo.artist;
            outer.dialogAlbum = trackinfo.album;
            outer.dialogYear = trackinfo.year;
        } else
        {
            outer.dialogArtist = "";
            outer.dialogAlbum = "";
            outer.dialogYear = "";
        }
        outer.dialogComment = "";
        outer.dialogDescription = audioItem.description;
        com.peltavik.songs.amardig.Audioplayer_1589014640_f4717d35f3.access$5100(outer);
        outer.showingTrackInfo = true;
        com.peltavik.songs.amardig.Audioplayer_1589014640_f4717d35f3.access$5500(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1589014640_f4717d35f3 outer;
    final AudioItem audioItem;

    Audioplayer_1589014640_f4717d35f3$17(Audioplayer_1589014640_f4717d35f3 audioplayer_1589014640_f4717d35f3, AudioItem audioitem)
    {
        super();
        outer = audioplayer_1589014640_f4717d35f3;
        audioItem = audioitem;
    }
}
