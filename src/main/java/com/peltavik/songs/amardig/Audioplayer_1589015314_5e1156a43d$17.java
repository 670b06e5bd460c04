/*
 * When track info arrives, dialog 3 is removed and dialog 2's fields are filled from the item and
 * the track info before dialog 2 is shown.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589015314_5e1156a43d$17
  implements TrackInfoCallback
{
  final Audioplayer_1589015314_5e1156a43d outer;
  final AudioItem item;

  Audioplayer_1589015314_5e1156a43d$17(Audioplayer_1589015314_5e1156a43d activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    Audioplayer_1589015314_5e1156a43d.access$5300(outer);
    outer.dialogTitle = item.title;
    // With no track info, artist, album and genre become empty strings rather than null.
    if (trackInfo != null)
    {
      outer.dialogArtist = trackInfo.artist;
      outer.dialogAlbum = trackInfo.album;
      outer.dialogGenre = trackInfo.genre;
    }
    else
    {
      outer.dialogArtist = "";
      outer.dialogAlbum = "";
      outer.dialogGenre = "";
    }
    outer.dialogComment = "";
    outer.dialogPath = item.path;
    Audioplayer_1589015314_5e1156a43d.access$5100(outer);
    // The flag is set before showDialog(2) runs.
    outer.infoDialogShowing = true;
    Audioplayer_1589015314_5e1156a43d.access$5500(outer);
    outer.showDialog(2);
  }
}
