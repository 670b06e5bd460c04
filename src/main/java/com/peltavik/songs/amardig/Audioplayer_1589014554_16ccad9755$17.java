/*
 * Handles the track-info callback for one AudioItem: it removes dialog 3, fills the owner's info
 * fields from the item and from trackinfo, then sets showingTrackInfo and shows dialog 2. The
 * owner's access$5300, access$5100 and access$5500 calls run in that fixed order around the field
 * updates.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589014554_16ccad9755$17 implements DialogCallback {
    final Audioplayer_1589014554_16ccad9755 owner;
    final AudioItem item;
    Audioplayer_1589014554_16ccad9755$17(Audioplayer_1589014554_16ccad9755 audioplayer_1589014554_16ccad9755, AudioItem audioitem) {
        owner = audioplayer_1589014554_16ccad9755;
        item = audioitem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audioplayer_1589014554_16ccad9755.access$5300(owner);
        owner.infoItemTitle = item.title;
        if (trackinfo != null) {
            owner.infoTitle = trackinfo.title;
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
        } else {
            owner.infoTitle = "";
            owner.infoArtist = "";
            owner.infoAlbum = "";
        }
        owner.infoComment = "";
        owner.infoItemPath = item.path;
        Audioplayer_1589014554_16ccad9755.access$5100(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1589014554_16ccad9755.access$5500(owner);
        owner.showDialog(2);
    }
}
