/*
 * Rebuilds an audio cache map from a JSON file in the app's private storage and registers it with
 * AudioCacheService under that file's name, so the map can later be looked up by filename.
 * Requests are handled one at a time on the IntentService worker thread. The outcome goes out as a
 * local broadcast whose action is the BROADCAST prefix plus LOADED, FILE_NOT_FOUND or ERROR. The
 * static read is also used by AudioCacheUpdater when no map is registered yet.
 */
package com.peltavik.songs.amardig;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved in the app's private file FILENAME, registers it with
 * {@link AudioCacheService#putCache}, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * filename and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.peltavik.songs.amardig.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.peltavik.songs.amardig.extra.FILENAME";
    /**
     * The loader never acts on this flag itself; it only copies it from request to reply,
     * defaulting to false, so the receiver knows what to do with the loaded map.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.peltavik.songs.amardig.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // putCache runs only after read returns, so on any failure the registry is left as it
            // was.
            AudioCacheService.putCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // A missing file is its own outcome, apart from other read errors; this catch must
            // come before IOException, its superclass, or the code would not compile.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent(BROADCAST + result);
        // A receiver's filter has to list this category for the reply to match it.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        done.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /** @throws FileNotFoundException when there is no such file. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (FileInputStream in = context.openFileInput(filename)) {
            // The map's capacity is the service's current cache size. If the file holds more
            // entries, putAll evicts from the front as it goes: with size 2 and three saved
            // entries, the first is dropped and its file deleted when its flag is set.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            map.putAll(new JSONArray(Playlist.PlaylistLoader.readText(in)));
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + filename, e);
        }
    }
}
