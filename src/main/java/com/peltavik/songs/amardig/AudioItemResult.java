package com.peltavik.songs.amardig;

/** The outcome of looking an {@link AudioItem} up. */
public class AudioItemResult {
    /** The track info, or null when the track has none. */
    public final TrackInfo trackInfo;
    /** Whether the lookup failed: the item's file or address could not be read. */
    public final boolean failed;

    /**
     * failed with null info is an error. Not failed with null info means the track has no artist,
     * album or genre.
     */
    public AudioItemResult(TrackInfo trackInfo, boolean failed) {
        this.trackInfo = trackInfo;
        this.failed = failed;
    }
}
