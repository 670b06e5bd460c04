package com.peltavik.songs.amardig;

/**
 * Listener that receives the loading results for an {@link AudioItem}.
 */
final class Audioplayer_1589014728_070a95307f$16 implements ItemLoader.LoadListener {
    final Audioplayer_1589014728_070a95307f outer;
    final AudioItem item;

    Audioplayer_1589014728_070a95307f$16(Audioplayer_1589014728_070a95307f activity,
            AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final ItemResult result) {
        // Hands the result to the activity together with the item captured when this listener was
        // created.
        Audioplayer_1589014728_070a95307f.access$3300(outer, item, result);
    }

    @Override
    public final void onStateChanged(final String path, final int state) {
        // the path is only kept for the states -3 and -1
        if (state == -3 || state == -1) {
            // The activity keeps only the last such path; other states leave it unchanged.
            outer.failedPath = path;
        }
    }
}
