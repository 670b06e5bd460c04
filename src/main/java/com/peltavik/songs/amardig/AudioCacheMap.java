package com.peltavik.songs.amardig;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by uri. It holds at most its size; past that the least recently used
 * item is dropped and its file deleted.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onDelete(String uri, String path, boolean succeeded);
    }

    /**
     * With size 0 every put is evicted straight away, so EMPTY never holds an item and setters on
     * it have no lasting effect.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile MapListener mapListener;
    public volatile CacheListener cacheListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, MapListener mapListener) {
        this.size = size;
        this.mapListener = mapListener;
        // Access order: get and put both move an entry to the end, so the eldest entry is always
        // the least recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With size 3, adding a fourth uri evicts the least recently
                // used one.
                if (size() <= AudioCacheMap.this.size)
                    return false;
                drop(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void drop(String uri, CacheItem item) {
        // Only a downloaded item with a path has a file to delete. Others are dropped without
        // telling the listener.
        if (!item.flag || item.path == null || item.path.length() == 0)
            return;
        File file = new File(item.path);
        // A file that is already gone counts as deleted.
        boolean succeeded = file.delete() || !file.exists();
        // The volatile field is read once, so a listener cleared by another thread is not called
        // after the null check.
        MapListener listener = mapListener;
        if (listener != null)
            listener.onDelete(uri, item.path, succeeded);
    }

    /**
     * Adding the entry may evict the eldest item and delete its file when the map is full.
     */
    private CacheItem tracked(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    private void statusChanged(String uri, CacheItem.CacheStatus old, CacheItem.CacheStatus status) {
        CacheListener listener = cacheListener;
        if (listener != null && old != status)
            listener.onStatusChanged(uri, status);
    }

    /**
     * A get reorders this access-ordered map, so reads take the lock too. An untracked uri gets a
     * fresh item that is not stored, so changes made to it are lost.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public String getPath(String uri) {
        return getItem(uri).path;
    }

    /** Whether the uri has an entry. */
    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /** Whether the uri's file has been downloaded. */
    public boolean hasFile(String uri) {
        return getItem(uri).flag;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem.CacheStatus old;
        synchronized (this) {
            CacheItem item = tracked(uri);
            old = item.status;
            item.status = status;
        }
        // The listener is called outside the lock, and only when the status actually changed.
        statusChanged(uri, old, status);
    }

    public void setSizeAndStatus(String uri, int size, CacheItem.CacheStatus status) {
        CacheItem.CacheStatus old;
        synchronized (this) {
            CacheItem item = tracked(uri);
            old = item.status;
            item.size = size;
            item.status = status;
        }
        statusChanged(uri, old, status);
    }

    public synchronized void setSize(String uri, int size) {
        tracked(uri).size = size;
    }

    public synchronized void setPath(String uri, String path) {
        tracked(uri).path = path;
    }

    public synchronized void setFlag(String uri, boolean flag) {
        tracked(uri).flag = flag;
    }

    /** Where the audio files are kept: the app's own folder on the external storage. */
    public String getDirectory() {
        // For example, it yields "<external
        // storage>/Android/data/com.peltavik.songs.amardig/files/audio".
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio")
                .getAbsolutePath();
    }

    /** The name of the uri's file in the directory: its last segment, after the uri's hash. */
    public String getFileName(String uri) {
        String segment = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return String.format("%08x-%s", uri.hashCode(), segment);
    }

    /** The path that the uri is downloaded to. */
    public String getTempPath(String uri) {
        return new File(getDirectory(), getFileName(uri)).getPath();
    }

    /** Takes in the other map's items; where both have an item, the other's wins. */
    public void mergeFrom(AudioCacheMap other) {
        // Going through JSON means the two maps' locks are never held together. The merged items
        // become the most recently used here and may evict this map's own items.
        try {
            putAll(other.toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The items, least recently used first. */
    public synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Iterating does not count as access, so saving leaves the order unchanged.
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            array.put(new JSONObject()
                    .put("key", e.getKey())
                    .put("path", item.path)
                    .put("size", item.size)
                    .put("status", item.status.name())
                    .put("flag", item.flag));
        }
        return array;
    }

    /** Puts the items that {@link #toJson()} gave, in their order. */
    public synchronized void putAll(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // Putting an existing key replaces it and moves it to the end, so loading in array
            // order restores the recency order.
            items.put(o.getString("key"), new CacheItem(o.getString("path"), o.getInt("size"),
                    CacheItem.CacheStatus.valueOf(o.getString("status")), o.getBoolean("flag")));
        }
    }
}
