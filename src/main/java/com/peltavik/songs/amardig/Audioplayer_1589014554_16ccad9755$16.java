/*
 * Receives the result of loading one AudioItem for its owner: a loaded result is passed with the
 * item to the owner through access$3300, and an error message is kept on the owner only for codes
 * -3 and -1, others being dropped.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589014554_16ccad9755$16 implements Loader.LoadListener {
    final Audioplayer_1589014554_16ccad9755 owner;
    final AudioItem item;
    Audioplayer_1589014554_16ccad9755$16(Audioplayer_1589014554_16ccad9755 audioplayer_1589014554_16ccad9755, AudioItem audioitem) {
        owner = audioplayer_1589014554_16ccad9755;
        item = audioitem;
    }
    @Override
    public final void onItemLoaded(ItemResult itemresult) {
        Audioplayer_1589014554_16ccad9755.access$3300(owner, item, itemresult);
    }
    @Override
    public final void onLoadError(String s, int i) {
        if (i == -3 || i == -1) {
            owner.loadErrorMessage = s;
        }
    }
}
