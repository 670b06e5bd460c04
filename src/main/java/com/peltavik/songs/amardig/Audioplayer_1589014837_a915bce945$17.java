/*
 * Handles fetched track info for one item by writing the player's track fields from the info and
 * the item, then marking the track dialog as shown and opening dialog 2, with every field written
 * before showDialog is called.
 */
package com.peltavik.songs.amardig;

/**
 * Fills in the track details from the fetched track info and shows the track dialog.
 */
final class Audioplayer_1589014837_a915bce945$17 implements TrackInfoCallback {
    final Audioplayer_1589014837_a915bce945 outer;
    final AudioItem         item;

    Audioplayer_1589014837_a915bce945$17(Audioplayer_1589014837_a915bce945 audioplayer_1589014837_a915bce945, AudioItem audioitem) {
        super();
        outer = audioplayer_1589014837_a915bce945;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Close the dialog shown while fetching the track info.
        outer.removeDialog(3);

        Audioplayer_1589014837_a915bce945.access$5300(outer);
        outer.trackUrl = item.url;
        // A null info still opens the dialog, with title, artist and album set to empty strings,
        // so no values from an earlier track remain.
        if (info != null) {
            outer.trackTitle = info.title;
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
        } else {
            outer.trackTitle = "";
            outer.trackArtist = "";
            outer.trackAlbum = "";
        }
        outer.trackComment = "";

        outer.trackDescription = item.description;

        Audioplayer_1589014837_a915bce945.access$5100(outer);
        outer.trackDialogShown = true;

        Audioplayer_1589014837_a915bce945.access$5500(outer);

        outer.showDialog(2);
    }

}
