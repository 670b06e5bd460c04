package com.peltavik.songs.amardig;

/**
 * A callback which shows the track info dialog with the received details.
 */
final class Audioplayer_1589014728_070a95307f$17 implements DialogCallback {
    final Audioplayer_1589014728_070a95307f this$0;
    final AudioItem val$item;

    Audioplayer_1589014728_070a95307f$17(Audioplayer_1589014728_070a95307f activity,
            AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        // Dialog 3 is removed before dialog 2 opens, so the two dialogs are never shown together.
        this$0.removeDialog(3);
        Audioplayer_1589014728_070a95307f.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        
        // A null result still opens the dialog, with the artist, album and year left empty.
        if (result != null) {
            this$0.trackArtist = result.artist;
            this$0.trackAlbum = result.album;
            this$0.trackYear = result.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        
        // The comment is always cleared, whatever the result holds.
        this$0.trackComment = "";
        this$0.trackLocation = val$item.location;
        Audioplayer_1589014728_070a95307f.access$5100(this$0);
        // The flag is set before showDialog(2), while access$5500 runs between it and the dialog.
        this$0.showingTrackInfo = true;
        Audioplayer_1589014728_070a95307f.access$5500(this$0);
        this$0.showDialog(2);
    }
}
