package com.peltavik.songs.amardig;

final class Audioplayer_1589015314_5e1156a43d$17
  implements TrackInfoCallback
{
  final Audioplayer_1589015314_5e1156a43d this$0;
  final AudioItem item;

  Audioplayer_1589015314_5e1156a43d$17(Audioplayer_1589015314_5e1156a43d activity, AudioItem item)
  {
    this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is closed before dialog 2 opens with the track details; when no track info is
    // found, the artist, album and genre fields are cleared so earlier values are not shown.
    this$0.removeDialog(3);
    Audioplayer_1589015314_5e1156a43d.access$5300(this$0);
    this$0.dialogTitle = item.title;
    if (trackInfo != null)
    {
      this$0.dialogArtist = trackInfo.artist;
      this$0.dialogAlbum = trackInfo.album;
      this$0.dialogGenre = trackInfo.genre;
    }
    else
    {
      this$0.dialogArtist = "";
      this$0.dialogAlbum = "";
      this$0.dialogGenre = "";
    }
    // There is never a comment from this source, so it is always cleared.
    this$0.dialogComment = "";
    this$0.dialogPath = item.path;
    Audioplayer_1589015314_5e1156a43d.access$5100(this$0);
    this$0.infoDialogShowing = true;
    Audioplayer_1589015314_5e1156a43d.access$5500(this$0);
    this$0.showDialog(2);
  }
}
