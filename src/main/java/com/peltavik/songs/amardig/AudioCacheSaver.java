/*
 * Saves a map already registered with AudioCacheService to the private file of the same name as
 * UTF-8 JSON, on an IntentService worker thread. The caller must register the map with putCache
 * before sending the request; otherwise nothing is written and ERROR is broadcast. While it runs
 * the service stays in the foreground under a shared notification. Both write and notification are
 * static so AudioCacheUpdater can use the same file format and notification.
 */
package com.peltavik.songs.amardig;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME ({@link AudioCacheService#putCache}) to the app's
 * private file of that name, and broadcasts SAVED or ERROR with the filename.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.peltavik.songs.amardig.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.peltavik.songs.amardig.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Starting the foreground in onCreate covers every request this instance handles; the
        // notification id comes from resources and differs from the updater's.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is the default, so both a missing map and a failed write fall through to it.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent done = new Intent(BROADCAST + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file, so each save holds the whole
        // map, least recently used entry first.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // Wrapping the JSON failure lets callers handle a single exception type.
            throw new IOException(e);
        }
    }

    /** The notification that a cache file service shows while it runs in the foreground. */
    static Notification notification(Context context) {
        // On Android 8 and later a notification is posted on the channel with this id, so that
        // channel has to exist.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }
}
