package com.peltavik.songs.amardig;

/**
 * Shows the track dialog with empty track details. 
 */
final class Audioplayer_1589014837_a915bce945$18 implements Runnable {
    final Audioplayer_1589014837_a915bce945 this$0;
    final AudioItem             val$item;

    Audioplayer_1589014837_a915bce945$18(Audioplayer_1589014837_a915bce945 audioplayer_1589014837_a915bce945, AudioItem audioitem) {
        super();
        this$0 = audioplayer_1589014837_a915bce945;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Close the dialog shown while fetching the track info.
        this$0.removeDialog(3);

        Audioplayer_1589014837_a915bce945.access$5300(this$0);

        this$0.trackUrl = val$item.url;
        // Without fetched info, every detail but the url and description is blank.
        this$0.trackTitle = "";
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackComment = "";

        this$0.trackDescription = val$item.description;

        Audioplayer_1589014837_a915bce945.access$5100(this$0);
        // The flag is set before showDialog, so state saved in between still records the dialog as
        // open.
        this$0.trackDialogShown = true;
        Audioplayer_1589014837_a915bce945.access$5500(this$0);

        this$0.showDialog(2);
    }

}
