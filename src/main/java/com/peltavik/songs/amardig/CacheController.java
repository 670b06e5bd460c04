package com.peltavik.songs.amardig;

import android.app.PendingIntent;

/** What the audio cache offers its clients. */
public interface CacheController {
    boolean downloadFile(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    boolean deleteItem(String uri);

    void setItemSize(String uri, int size);

    void setItemStatus(String uri, CacheItem.CacheStatus status);

    void setItemFlag(String uri, boolean flag);

    void setItemSizeAndStatus(String uri, int size, CacheItem.CacheStatus status);

    CacheItem getItem(String uri);

    boolean isLoaded(String uri);

    boolean hasItem(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    String getCacheDirectory();

    void mergeAndDelete(String filename);

    void setActiveFile(String filename);
}
