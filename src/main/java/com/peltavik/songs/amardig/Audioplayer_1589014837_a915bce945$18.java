/*
 * Runnable form of the track-info step for one item: it follows the same steps as the callback but
 * never reads any track info, so title, artist, album and comment are always empty, while url and
 * description come from the item.
 */
package com.peltavik.songs.amardig;

/**
 * Shows the track dialog with empty track details. 
 */
final class Audioplayer_1589014837_a915bce945$18 implements Runnable {
    final Audioplayer_1589014837_a915bce945 outer;
    final AudioItem             item;

    Audioplayer_1589014837_a915bce945$18(Audioplayer_1589014837_a915bce945 audioplayer_1589014837_a915bce945, AudioItem audioitem) {
        super();
        outer = audioplayer_1589014837_a915bce945;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Close the dialog shown while fetching the track info.
        outer.removeDialog(3);

        Audioplayer_1589014837_a915bce945.access$5300(outer);

        outer.trackUrl = item.url;
        outer.trackTitle = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackComment = "";

        outer.trackDescription = item.description;

        Audioplayer_1589014837_a915bce945.access$5100(outer);
        // The flag is set before access$5500 and showDialog, in the same order the callback uses
        // when track info is available.
        outer.trackDialogShown = true;
        Audioplayer_1589014837_a915bce945.access$5500(outer);

        outer.showDialog(2);
    }

}
