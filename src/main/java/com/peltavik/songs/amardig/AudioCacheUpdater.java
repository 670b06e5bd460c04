/*
 * Handles one action, SET_DOWNLOADED, which marks a key as downloaded to a path inside a named
 * cache file and then saves the file. It works on the map registered in AudioCacheService when
 * there is one, else reads the file, else starts an empty map when the file does not exist yet. It
 * runs in the foreground with the saver's notification, and the reply carries every extra of the
 * request.
 */
package com.peltavik.songs.amardig;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records that KEY was downloaded to PATH in the cache file AUDIO_CACHE_FILENAME
 * (the map registered under that name, else the one saved in the file), saves that file, and
 * broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED =
            "com.peltavik.songs.amardig.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.peltavik.songs.amardig.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.peltavik.songs.amardig.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.peltavik.songs.amardig.extra.KEY");
        String path = intent.getStringExtra("com.peltavik.songs.amardig.extra.PATH");
        String result = "ERROR";
        // The action must match and all three extras must be non-empty; otherwise ERROR is
        // broadcast and no map or file is touched.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && filename != null && filename.length() > 0
                && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                // Using the registered map first keeps its in-memory entries from being
                // overwritten by older file contents; the edits below then change that shared map
                // and can notify its listeners.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file means no entry was ever saved, so a fresh map of the
                        // service's size is used. A corrupt file still throws IOException and ends
                        // in ERROR, leaving the file unchanged.
                        map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                    }
                }
                // Path and flag are set before status, so a listener called from setStatus sees
                // the whole item. With the flag set, the map deletes the file at that path when
                // the entry is evicted.
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent done = new Intent(BROADCAST + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all the request's extras, including filename, key and path, lets the receiver
        // match the reply to its request.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
