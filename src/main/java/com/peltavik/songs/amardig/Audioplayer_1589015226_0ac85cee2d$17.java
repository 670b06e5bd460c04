/*
 * Called when track info arrives. It removes dialog 3, fills the owner's track fields from the
 * audio item and the info, then sets showingTrackInfo and shows dialog 2.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589015226_0ac85cee2d$17 implements DialogCallback {
    final Audioplayer_1589015226_0ac85cee2d owner;

    final AudioItem item;

    Audioplayer_1589015226_0ac85cee2d$17(final Audioplayer_1589015226_0ac85cee2d activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // removeDialog drops the dialog instead of only hiding it, so the next showDialog for id 3
        // builds it again.
        owner.removeDialog(3);
        Audioplayer_1589015226_0ac85cee2d.access$5300(owner);
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackComment = "";
        owner.trackPath = item.path;
        Audioplayer_1589015226_0ac85cee2d.access$5100(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1589015226_0ac85cee2d.access$5500(owner);
        owner.showDialog(2);
    }
}
