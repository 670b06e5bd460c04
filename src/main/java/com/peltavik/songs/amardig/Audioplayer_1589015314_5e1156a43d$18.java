/*
 * Runnable that opens dialog 2 in the same steps and order as the track-info callback, but with
 * only the item's title and path filled in.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589015314_5e1156a43d$18
  implements Runnable
{
  final Audioplayer_1589015314_5e1156a43d outer;
  final AudioItem item;

  Audioplayer_1589015314_5e1156a43d$18(Audioplayer_1589015314_5e1156a43d activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Audioplayer_1589015314_5e1156a43d.access$5300(outer);
    outer.dialogTitle = item.title;
    // Artist, album, genre and comment are all left empty.
    outer.dialogArtist = "";
    outer.dialogAlbum = "";
    outer.dialogGenre = "";
    outer.dialogComment = "";
    outer.dialogPath = item.path;
    Audioplayer_1589015314_5e1156a43d.access$5100(outer);
    outer.infoDialogShowing = true;
    Audioplayer_1589015314_5e1156a43d.access$5500(outer);
    outer.showDialog(2);
  }
}
