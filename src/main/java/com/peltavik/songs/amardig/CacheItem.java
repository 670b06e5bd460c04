package com.peltavik.songs.amardig;

/**
 * One entry of the audio cache: where its file is, how large it is, its download status and its
 * flag (set once the file has been downloaded).
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path;
    public int size;
    public CacheStatus status;
    public boolean flag;

    public CacheItem(String path, int size, CacheStatus status, boolean flag) {
        this.path = path;
        this.size = size;
        this.status = status;
        this.flag = flag;
    }

    /** An item that is not in the cache: no file, nothing downloaded. */
    public static CacheItem empty() {
        return new CacheItem("", 0, CacheStatus.READY, false);
    }
}
