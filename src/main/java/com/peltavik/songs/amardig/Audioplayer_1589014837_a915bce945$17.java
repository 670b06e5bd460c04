package com.peltavik.songs.amardig;

/**
 * Fills in the track details from the fetched track info and shows the track dialog.
 */
final class Audioplayer_1589014837_a915bce945$17 implements TrackInfoCallback {
    final Audioplayer_1589014837_a915bce945 this$0;
    final AudioItem         val$item;

    Audioplayer_1589014837_a915bce945$17(Audioplayer_1589014837_a915bce945 audioplayer_1589014837_a915bce945, AudioItem audioitem) {
        super();
        this$0 = audioplayer_1589014837_a915bce945;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Close the dialog shown while fetching the track info.
        this$0.removeDialog(3);

        // The same fields are filled as in the fallback runnable, but here access$5500 runs after
        // the dialog flag is set rather than before the fields are filled.
        Audioplayer_1589014837_a915bce945.access$5300(this$0);
        this$0.trackUrl = val$item.url;
        if (info != null) {
            this$0.trackTitle = info.title;
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
        } else {
            // Empty strings stand in for missing info so that the dialog never receives null
            // fields.
            this$0.trackTitle = "";
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
        }
        // The comment is always cleared, since TrackInfo supplies none.
        this$0.trackComment = "";

        this$0.trackDescription = val$item.description;

        Audioplayer_1589014837_a915bce945.access$5100(this$0);
        this$0.trackDialogShown = true;

        Audioplayer_1589014837_a915bce945.access$5500(this$0);

        // Dialog 2 is shown only after every track field is set, because the dialog reads them
        // when it is built.
        this$0.showDialog(2);
    }

}
