package com.peltavik.songs.amardig;

/** Told of each change of a cache item's status. */
public interface CacheListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
