package com.peltavik.songs.amardig;

/**
 * Shows the track information dialog without any track information.
 */
final class Audioplayer_1589015145_7e5c7d7841_EmptyTrackInfoRunnable implements Runnable {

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
    Audioplayer_1589015145_7e5c7d7841_EmptyTrackInfoRunnable(final Audioplayer_1589015145_7e5c7d7841 ap, final AudioItem audioItem) {

        outer = ap;

        item = audioItem;
    }

    @Override
    public void run() {

        outer.removeDialog(3);

        outer.hideLoading();

        outer.infoTitle = item.title;
        outer.infoArtist = ""; //$NON-NLS-1$
        outer.infoAlbum = ""; //$NON-NLS-1$
        outer.infoGenre = ""; //$NON-NLS-1$
        outer.infoComment = ""; //$NON-NLS-1$
        outer.infoFileName = item.fileName;

        outer.updateTrackInfo();

        // The flag is set before the dialog is shown, the same order as in the track info
        // callback.
        outer.trackInfoPending = true;
        outer.resetTrackInfoDialog();

        outer.showDialog(2);
    }
}
