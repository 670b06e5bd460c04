/*
 * Receives track details and shows them in the activity's track info dialog: it removes dialog 3,
 * fills the activity's track fields from the item and the result, calls the activity's helpers,
 * then shows dialog 2.
 */
package com.peltavik.songs.amardig;

/**
 * A callback which shows the track info dialog with the received details.
 */
final class Audioplayer_1589014728_070a95307f$17 implements DialogCallback {
    final Audioplayer_1589014728_070a95307f outer;
    final AudioItem item;

    Audioplayer_1589014728_070a95307f$17(Audioplayer_1589014728_070a95307f activity,
            AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        outer.removeDialog(3);
        Audioplayer_1589014728_070a95307f.access$5300(outer);
        outer.trackTitle = item.title;
        
        // A null result leaves artist, album and year empty, so the dialog still opens with the
        // item's title and location.
        if (result != null) {
            outer.trackArtist = result.artist;
            outer.trackAlbum = result.album;
            outer.trackYear = result.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        
        outer.trackComment = "";
        outer.trackLocation = item.location;
        Audioplayer_1589014728_070a95307f.access$5100(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1589014728_070a95307f.access$5500(outer);
        outer.showDialog(2);
    }
}
