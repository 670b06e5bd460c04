package com.peltavik.songs.amardig;

/**
 * Receives the result of an audio item request.
 */
final class Audioplayer_1589015145_7e5c7d7841_AudioItemCallback implements PlaylistListener.AudioItemCallback {

    /** Audio item. */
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
    Audioplayer_1589015145_7e5c7d7841_AudioItemCallback(final Audioplayer_1589015145_7e5c7d7841 ap, final AudioItem audioItem) {

        outer = ap;

        item = audioItem;
    }

    @Override
    public void onStatus(final String warning, final int code) {

        // Only codes -3 and -1 store the warning on the player; any other code is ignored.
        if ((code == -3) || (code == -1)) {
            outer.lastWarning = warning;
        }
    }

    @Override
    public void onResult(final AudioItemResult result) {

        // The result is always passed on together with the item this callback was created for.
        outer.handleAudioItemResult(item, result);
    }
}
