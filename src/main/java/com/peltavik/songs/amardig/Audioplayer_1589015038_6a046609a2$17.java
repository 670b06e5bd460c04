/*
 * Handles the arrival of track info for one item: it removes dialog 3, fills the outer object's
 * info fields from the item and, when present, from the track info, then marks the info as shown
 * and opens dialog 2.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589015038_6a046609a2$17
  implements DialogCallback
{
  final Audioplayer_1589015038_6a046609a2 outer;
  final AudioItem item;

  Audioplayer_1589015038_6a046609a2$17(Audioplayer_1589015038_6a046609a2 paramAudioplayer_1589015038_6a046609a2, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1589015038_6a046609a2;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.outer.removeDialog(3);
    Audioplayer_1589015038_6a046609a2.access$5300(this.outer);
    this.outer.infoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.outer.infoArtist = paramTrackInfo.artist;
      this.outer.infoAlbum = paramTrackInfo.album;
      this.outer.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audioplayer_1589015038_6a046609a2.access$5100(this.outer);
    this.outer.showingInfo = true;
    Audioplayer_1589015038_6a046609a2.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
