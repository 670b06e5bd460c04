/*
 * Once track info arrives for the captured item, removes dialog 3, resets the activity's track
 * fields, fills them from the item and the info, applies them and shows dialog 2.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589016099_65b1d3d592$17
    implements DialogCallback
{

    final AudioItem item;
    final Audioplayer_1589016099_65b1d3d592 activity;

    Audioplayer_1589016099_65b1d3d592$17(Audioplayer_1589016099_65b1d3d592 audioplayer_1589016099_65b1d3d592, AudioItem audioitem)
    {
        activity = audioplayer_1589016099_65b1d3d592;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audioplayer_1589016099_65b1d3d592.clearTrackInfo(activity);
        activity.trackName = item.name;
        // A null result still opens the dialog with blank title, artist and album, so only the
        // item's name and URL carry values.
        if (trackinfo != null)
        {
            activity.trackTitle = trackinfo.title;
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
        } else
        {
            activity.trackTitle = "";
            activity.trackArtist = "";
            activity.trackAlbum = "";
        }
        // The comment is always blank and the URL always comes from the item, whatever the info
        // holds.
        activity.trackComment = "";
        activity.trackUrl = item.url;
        Audioplayer_1589016099_65b1d3d592.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audioplayer_1589016099_65b1d3d592.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
