/*
 * Opens the track info dialog for the captured item without any looked-up info, going through the
 * same removal, reset, apply and show steps as the DialogCallback path.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589016099_65b1d3d592$18
    implements Runnable
{

    final AudioItem item;
    final Audioplayer_1589016099_65b1d3d592 activity;

    Audioplayer_1589016099_65b1d3d592$18(Audioplayer_1589016099_65b1d3d592 audioplayer_1589016099_65b1d3d592, AudioItem audioitem)
    {
        activity = audioplayer_1589016099_65b1d3d592;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1589016099_65b1d3d592.clearTrackInfo(activity);
        activity.trackName = item.name;
        // Title, artist, album and comment are all blank here, so only the item's name and URL
        // carry values into applyTrackInfo.
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackComment = "";
        activity.trackUrl = item.url;
        Audioplayer_1589016099_65b1d3d592.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audioplayer_1589016099_65b1d3d592.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
