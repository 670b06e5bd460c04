/*
 * Shows the info dialog for one item without any track details: it removes dialog 3, fills title
 * and path from the item, blanks the other info fields, then opens dialog 2 in the same order as
 * the track-info callback.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589015038_6a046609a2$18
  implements Runnable
{
  final Audioplayer_1589015038_6a046609a2 outer;
  final AudioItem item;

  Audioplayer_1589015038_6a046609a2$18(Audioplayer_1589015038_6a046609a2 paramAudioplayer_1589015038_6a046609a2, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1589015038_6a046609a2;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1589015038_6a046609a2.access$5300(this.outer);
    this.outer.infoTitle = this.item.title;
    // Blanked so that values from an item shown earlier do not linger.
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audioplayer_1589015038_6a046609a2.access$5100(this.outer);
    this.outer.showingInfo = true;
    Audioplayer_1589015038_6a046609a2.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
