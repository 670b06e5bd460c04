/*
 * Runs the same steps as the track-info callback, but without any TrackInfo. Artist, album, year
 * and comment are blanked, and only the captured item's title and path are filled in before dialog
 * 2 is prepared and shown.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589015731_5fb050f0b7$18
    implements Runnable
{
    final Audioplayer_1589015731_5fb050f0b7 outer;
    final AudioItem audioItem;

    Audioplayer_1589015731_5fb050f0b7$18(Audioplayer_1589015731_5fb050f0b7 owner, AudioItem audioItem)
    {
        super();
        outer = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1589015731_5fb050f0b7.hideLoadingState(outer);
        outer.infoTitle = audioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = audioItem.path;
        Audioplayer_1589015731_5fb050f0b7.updateTrackInfoFields(outer);
        outer.infoDialogRequested = true;
        Audioplayer_1589015731_5fb050f0b7.prepareInfoDialog(outer);
        outer.showDialog(2);
    }
}
