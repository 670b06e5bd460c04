/*
 * Shows the info dialog for one AudioItem when no track info is available, following the same
 * steps as the $17 callback with a null result: only the item's title and path are filled in.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589014554_16ccad9755$18 implements java.lang.Runnable {
    final Audioplayer_1589014554_16ccad9755 owner;
    final AudioItem item;
    Audioplayer_1589014554_16ccad9755$18(Audioplayer_1589014554_16ccad9755 audioplayer_1589014554_16ccad9755, AudioItem audioitem) {
        owner = audioplayer_1589014554_16ccad9755;
        item = audioitem;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1589014554_16ccad9755.access$5300(owner);
        owner.infoItemTitle = item.title;
        // Blanked so values from an earlier track are not shown.
        owner.infoTitle = "";
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoComment = "";
        owner.infoItemPath = item.path;
        Audioplayer_1589014554_16ccad9755.access$5100(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1589014554_16ccad9755.access$5500(owner);
        owner.showDialog(2);
    }
}
