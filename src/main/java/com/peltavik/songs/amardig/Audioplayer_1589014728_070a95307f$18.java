package com.peltavik.songs.amardig;

/**
 * Shows the track info dialog with empty details for the item.
 */
final class Audioplayer_1589014728_070a95307f$18 implements Runnable {
    final Audioplayer_1589014728_070a95307f this$0;
    final AudioItem val$item;

    Audioplayer_1589014728_070a95307f$18(Audioplayer_1589014728_070a95307f activity,
            AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        // Same fields as the track info callback, but all details are left empty.
        this$0.removeDialog(3);
        Audioplayer_1589014728_070a95307f.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackLocation = val$item.location;
        Audioplayer_1589014728_070a95307f.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_1589014728_070a95307f.access$5500(this$0);
        this$0.showDialog(2);
    }
}
