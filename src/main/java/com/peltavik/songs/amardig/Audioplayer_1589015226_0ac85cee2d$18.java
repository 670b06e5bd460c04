/*
 * Fills the owner's track fields with only the item's title and path and leaves artist, album,
 * year and comment empty. It then swaps dialog 3 for dialog 2, following the same steps as the
 * track-info callback when its info is null.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589015226_0ac85cee2d$18 implements Runnable {
    final Audioplayer_1589015226_0ac85cee2d owner;

    final AudioItem item;

    Audioplayer_1589015226_0ac85cee2d$18(final Audioplayer_1589015226_0ac85cee2d activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1589015226_0ac85cee2d.access$5300(owner);
        owner.trackTitle = item.title;
        // Empty strings are stored rather than nulls, so the fields hold the same kind of value as
        // when info is found.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackPath = item.path;
        Audioplayer_1589015226_0ac85cee2d.access$5100(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1589015226_0ac85cee2d.access$5500(owner);
        owner.showDialog(2);
    }
}
