package com.peltavik.songs.amardig;

/**
 * Shows the track info dialog with empty details for the item.
 */
final class Audioplayer_1589014728_070a95307f$18 implements Runnable {
    final Audioplayer_1589014728_070a95307f outer;
    final AudioItem item;

    Audioplayer_1589014728_070a95307f$18(Audioplayer_1589014728_070a95307f activity,
            AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same fields as the track info callback, but all details are left empty.
        outer.removeDialog(3);
        Audioplayer_1589014728_070a95307f.access$5300(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackLocation = item.location;
        Audioplayer_1589014728_070a95307f.access$5100(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1589014728_070a95307f.access$5500(outer);
        outer.showDialog(2);
    }
}
