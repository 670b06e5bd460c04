package com.peltavik.songs.amardig;

final class Audioplayer_1589015314_5e1156a43d$18
  implements Runnable
{
  final Audioplayer_1589015314_5e1156a43d this$0;
  final AudioItem item;

  Audioplayer_1589015314_5e1156a43d$18(Audioplayer_1589015314_5e1156a43d activity, AudioItem item)
  {
    this$0 = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This path fills only the title and path, clearing the other fields so details from an
    // earlier item are not shown.
    this$0.removeDialog(3);
    Audioplayer_1589015314_5e1156a43d.access$5300(this$0);
    this$0.dialogTitle = item.title;
    this$0.dialogArtist = "";
    this$0.dialogAlbum = "";
    this$0.dialogGenre = "";
    this$0.dialogComment = "";
    this$0.dialogPath = item.path;
    Audioplayer_1589015314_5e1156a43d.access$5100(this$0);
    this$0.infoDialogShowing = true;
    Audioplayer_1589015314_5e1156a43d.access$5500(this$0);
    this$0.showDialog(2);
  }
}
