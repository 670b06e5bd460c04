/*
 * Callback bound to one player instance and one audio item: results are forwarded together with
 * that item, while progress reports only update a field on the player.
 */
package com.peltavik.songs.amardig;

/**
 * Passes download results on to the player and remembers the url reported with status -3 or -1.
 */
final class Audioplayer_1589014837_a915bce945$16 implements AudioDownloader.AudioItemCallback {
    final Audioplayer_1589014837_a915bce945 outer;
    final AudioItem         item;

    Audioplayer_1589014837_a915bce945$16(Audioplayer_1589014837_a915bce945 audioplayer_1589014837_a915bce945, AudioItem audioitem) {
        super();
        outer = audioplayer_1589014837_a915bce945;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioItemResult r) {
        Audioplayer_1589014837_a915bce945.access$3300(outer, item, r);
    }

    @Override
    public final void onProgress(String url, int progress) {
        // Any other progress value leaves lastFinishedUrl unchanged, so it holds the url from the
        // latest report with either of these two values.
        if ((progress == -3) || (progress == -1)) {
            outer.lastFinishedUrl = url;
        }
    }

}
