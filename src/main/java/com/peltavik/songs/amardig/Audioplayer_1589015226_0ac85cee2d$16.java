/*
 * Forwards a track lookup's playlist result to the owning activity together with the audio item it
 * was created for. It also records the container path for certain volume ids.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589015226_0ac85cee2d$16 implements TrackLookup.LoadListener {
    final Audioplayer_1589015226_0ac85cee2d owner;

    final AudioItem item;

    Audioplayer_1589015226_0ac85cee2d$16(final Audioplayer_1589015226_0ac85cee2d activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onPlaylistResult(ItemResult result) {
        Audioplayer_1589015226_0ac85cee2d.access$3300(owner, item, result);
    }

    @Override
    public final void onPathResult(String containerPath, int containerVolumeId) {
        // Only volume ids -3 and -1 update containerPath; any other id leaves the earlier path in
        // place.
        if (containerVolumeId == -3 || containerVolumeId == -1) {
            owner.containerPath = containerPath;
        }
    }
}
