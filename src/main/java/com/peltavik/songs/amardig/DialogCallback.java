package com.peltavik.songs.amardig;

/** Given the track info to show, or null when there is none. */
public interface DialogCallback {
    void onResult(TrackInfo trackInfo);
}
