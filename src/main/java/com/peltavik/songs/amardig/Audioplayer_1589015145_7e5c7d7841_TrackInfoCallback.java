package com.peltavik.songs.amardig;

/**
 * Shows the track information dialog once the track information is available.
 */
final class Audioplayer_1589015145_7e5c7d7841_TrackInfoCallback implements TrackInfoCallback {

    /** Requested item. */
    private final AudioItem item;

    /** Outer audioplayer object. */
    private final Audioplayer_1589015145_7e5c7d7841 outer;

    /**
     * Constructor.
     *
     * @param ap
     *            The audioplayer triggering the call.
     *
     * @param audioItem
     *            AudioItem to load.
     */
    Audioplayer_1589015145_7e5c7d7841_TrackInfoCallback(final Audioplayer_1589015145_7e5c7d7841 ap, final AudioItem audioItem) {

        outer = ap;

        item = audioItem;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {

        // Dialog 3 is removed and the loading display hidden before dialog 2 is shown.
        outer.removeDialog(3);

        outer.hideLoading();

        outer.infoTitle = item.title;

        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            // Without track info, the artist, album and genre are set to empty strings so no
            // values from an earlier track remain.
            outer.infoArtist = ""; //$NON-NLS-1$
            outer.infoAlbum = ""; //$NON-NLS-1$
            outer.infoGenre = ""; //$NON-NLS-1$
        }

        outer.infoComment = ""; //$NON-NLS-1$
        outer.infoFileName = item.fileName;

        outer.updateTrackInfo();

        // The pending flag is set before showDialog so the dialog set-up can see there is fresh
        // info to show.
        outer.trackInfoPending = true;

        outer.resetTrackInfoDialog();

        outer.showDialog(2);
    }
}
