/*
 * Keeps a map of cached audio items for one active cache file and starts, tracks and finishes
 * their downloads as an Android service. Loading, saving, downloading, deleting and updating a
 * cache file for another cache are handed to separate services (AudioCacheLoader, AudioCacheSaver,
 * FileDownloader, AudioCacheUpdater). Their results come back as local broadcasts to four inner
 * receivers, which update the shared fields and re-broadcast AudioCache.* events. loadingFilename
 * and savingFilename stop the same file from being loaded or saved twice at once. activeDownloads
 * counts started downloads: the service enters the foreground for each one and, when the last
 * result arrives, saves the cache if it changed and leaves the foreground. onCreate must run
 * before any broadcast is sent, because it sets localBroadcastManager and registers the receivers.
 */
package com.peltavik.songs.amardig;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheController over the current AudioCacheMap. Each item method delegates to
 * cacheMap and returns an empty result or does nothing when cacheMap is null, which happens after
 * onDestroy.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Static registry of maps keyed by cache filename, shared by every instance of the service. It
     * is created lazily by putCache, so readers must allow it to be null.
     */
    static private Map<String, AudioCacheMap> caches;

    /**
     * Returns null for a null or empty name, before the first putCache, or when no map is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if(filename == null || filename.length() <= 0
                || caches == null)
            return null;
        return caches.get(filename);
    }

    /**
     * Ignores an empty or null name. A null cache removes the entry instead of storing it, because
     * ConcurrentHashMap rejects null values with a NullPointerException.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if(filename == null || filename.length() <= 0)
            return;
        if(caches == null)
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        if(cache != null)
            caches.put(filename, cache);
        else
            caches.remove(filename);
    }

    /**
     * Writes the flag "notfound_<filename>" = true into the private "AudioCacheService"
     * preferences. mergeAndDelete reads this flag so it does not start a loader again for a file
     * that was already merged or was missing. apply() writes the change asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename == null || filename.length() <= 0)
            return;

        SharedPreferences settings =
                context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }
    
    /**
     * Starts a save only when a change is newer than the last successful save. It is called when
     * the last download finishes and from onDestroy.
     */
    private void saveCurrentCache() {
        if(hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Each call adds one to activeDownloads and reuses the same notification id. Repeated
     * downloads therefore update one foreground notification rather than stacking new ones.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the live cacheMap when the name is the current file, and otherwise the map registered
     * under that name. If neither map exists, startSaver receives null and does nothing.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentFilename.equals(filename) ? cacheMap : getCache(filename));
    }

    /**
     * Passing true also removes the download notification along with the foreground state.
     */
    private void surrenderForeground() {
        stopForeground(true);
    }

    /**
     * Returns without saving for an empty name, a null map, or a name that is already being saved.
     * A second save request for the same file is dropped until a SAVED, CANCELLED or ERROR
     * broadcast clears savingFilename.
     */
    private void startSaver(String savingFilename, AudioCacheMap cache) {
        if(savingFilename == null || savingFilename.length() <= 0
                || cache == null
                || savingFilename.equals(this.savingFilename))
            return;
        Intent saver = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the filename, so the map itself is placed in the static
        // registry under that name before the saver starts.
        putCache(savingFilename, cache);
        saver.putExtra("com.peltavik.songs.amardig.extra.FILENAME", savingFilename);
        this.savingFilename = savingFilename;
        // ContextCompat chooses startForegroundService on Android O and later and plain
        // startService before that.
        android.support.v4.content.ContextCompat.startForegroundService(this, saver);
    }

    /**
     * With a registered map for the file and merging requested, the current map's entries are
     * merged into the registered map, which then becomes current. Without merging, the registered
     * map simply replaces the current one.
     */
    private void setCurrentFile(String filename, boolean mergeWithCurrent) {
        AudioCacheMap cache = getCache(filename);
        // With no cached map, a fresh empty map (or, when merging, the current map) becomes current
        // at once and the file is loaded asynchronously. The LOADED broadcast later calls
        // setCurrentFile again with merging enabled.
        if(cache == null) {
            // When merging, the existing current map is kept and registered under the new name, so
            // items queued before any file was active survive the switch.
            if(!mergeWithCurrent || cacheMap == null)
                cacheMap = new AudioCacheMap(getCacheSize(), mapListener);
            // The listener is attached here because a map built by this service's constructor has
            // only the map listener.
            cacheMap.cacheListener = cacheListener;
            putCache(filename, cacheMap);
            loadFile(filename);
        } else {
            // A map taken from the registry gets both listeners attached again so that its status
            // changes reach this service's broadcasts. onDestroy clears them on the map it holds,
            // which may still be in the registry.
            cache.mapListener = mapListener;
            cache.cacheListener = cacheListener;
            if(mergeWithCurrent && cacheMap != null && cache != cacheMap)
                cache.mergeFrom(cacheMap);
            cacheMap = cache;
        }

        // currentFilename is set last, in both branches. The LOADED handler later compares the
        // loaded name against this value.
        currentFilename = filename;
    }

    /**
     * Does nothing for an empty name or when the same file is already loading. loadingFilename
     * stays set until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast for that file resets
     * it.
     */
    final void loadFile(String filename) {
        if(filename == null || filename.length() <= 0
                || filename.equals(this.loadingFilename))
            return;

        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("com.peltavik.songs.amardig.extra.FILENAME", filename);
        this.loadingFilename = filename;
        startService(loader);

        // Clearing a matching pendingLoadFilename stops the saver receivers from starting a second
        // load of the same file.
        if(filename.equals(pendingLoadFilename))
            pendingLoadFilename = "";
    }

    /**
     * Fixed capacity passed to every AudioCacheMap this service creates.
     */
    static int getCacheSize() { return 1024; }

    /**
     * Field initializers run before this body, so mapListener is already set here. cacheListener
     * is attached later, in onCreate.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(getCacheSize(), mapListener);
    }

    /**
     * Handles AudioCacheLoader results. A normal LOADED merges the loaded file into the current
     * map, but only if that file is still current. A MERGE_AND_DELETE LOADED folds another file
     * into the current cache and then deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.peltavik.songs.amardig.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.peltavik.songs.amardig.extra.FILENAME");
                if(fileName != null && fileName.length() > 0) {
                    // The flag is true only for loads started by mergeAndDelete. Those loads never
                    // set loadingFilename.
                    boolean forDeletion = intent.getBooleanExtra("com.peltavik.songs.amardig.extra.MERGE_AND_DELETE", false);
                    boolean loaded = false;
                    if(forDeletion) {
                        // Merge the loaded file into the current cache, then delete the file.
                        if (!fileName.equals(currentFilename)) {
                            AudioCacheMap newCache = getCache(fileName);
                            // If nothing is registered under the loaded name, nothing is merged or
                            // deleted, and no LOADED event is re-broadcast.
                            if (newCache != null) {
                                newCache.mapListener = mapListener;
                                newCache.cacheListener = cacheListener;
                                // The current map's entries are merged into the loaded map, and
                                // the loaded map then becomes current.
                                if (newCache != cacheMap && cacheMap != null) {
                                    newCache.mergeFrom(cacheMap);
                                }
                                cacheMap = newCache;
                                // The merged map is registered under the current name, so the next
                                // save of the current file writes the combined content.
                                putCache(currentFilename, cacheMap);

                                // The loaded file is resolved in the app's private files
                                // directory, the same place getFileStreamPath uses.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onResult(boolean result) {
                                                }
                                            }
                                    );
                                    task.execute(path);
                                }

                                // Marking the file not found stops a later mergeAndDelete for this
                                // name from starting the loader again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                                loaded = true;
                            }
                        }
                    } else {
                        // A LOADED for a file that is no longer current is ignored. Its
                        // loadingFilename is then left as is.
                        if(fileName.equals(currentFilename)) {
                            setCurrentFile(fileName, true);
                            if(fileName.equals(pendingLoadFilename))
                                pendingLoadFilename = "";
                            loaded = true;
                        }
                    }
                    if(loaded) {
                        // Bumping lastChangeTime makes hasUnsavedChanges true, so the merged
                        // result is saved on the next saveCurrentCache.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Deletion loads never set loadingFilename, so it is left alone for them.
                        if(!forDeletion)
                            loadingFilename = "";
                    }
                }
            } else if("com.peltavik.songs.amardig.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.peltavik.songs.amardig.extra.FILENAME");
                // Only a cancel for the file currently loading is reported. Stale cancels are
                // dropped.
                if(fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            } else if("com.peltavik.songs.amardig.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.peltavik.songs.amardig.extra.FILENAME");
                boolean forDeletion = intent.getBooleanExtra("com.peltavik.songs.amardig.extra.MERGE_AND_DELETE", false);
                // A missing file during merge-and-delete is recorded quietly. A missing file
                // during a normal load becomes a generic ERROR broadcast with an empty FILE extra.
                if(forDeletion) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if(fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if("com.peltavik.songs.amardig.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.peltavik.songs.amardig.extra.FILENAME");
                boolean forDeletion = intent.getBooleanExtra("com.peltavik.songs.amardig.extra.MERGE_AND_DELETE", false);
                // Loader errors during merge-and-delete are ignored and produce no broadcast.
                if(!forDeletion && fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file named in savingFilename. Each result clears
     * savingFilename and starts any load waiting on the save. Only SAVED updates lastSaveTime, so
     * after a cancelled or failed save hasUnsavedChanges stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.peltavik.songs.amardig.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.peltavik.songs.amardig.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFilename)) {
                    // With lastSaveTime newer than lastChangeTime, hasUnsavedChanges returns false
                    // until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFilename = "";

                    if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // The waiting load starts only after the save finishes, because loadFile
                        // may replace the map that was being saved.
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if("com.peltavik.songs.amardig.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.peltavik.songs.amardig.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    savingFilename = "";

                    if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if("com.peltavik.songs.amardig.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.peltavik.songs.amardig.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. The updater records a download in a cache file that was
     * not current when the download finished. KEY holds the download uri and PATH the saved file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.peltavik.songs.amardig.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.peltavik.songs.amardig.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.peltavik.songs.amardig.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.peltavik.songs.amardig.extra.AUTOPLAY", false);
                    // The autoplay request is fired here because the forwarded request carried the
                    // downloader's autoplay extras.
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.peltavik.songs.amardig.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and autoplay is simply
                                // skipped.
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The counter is released only when the uri is still pending. This matches the
                    // single increment in download. FileDownloaderReceiver removes the uri first
                    // when the current map also tracks it, so the counter is never decremented
                    // twice.
                    if (isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        // The counter is clamped to zero so extra results cannot drive it
                        // negative. Reaching zero saves the cache and drops the foreground
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            surrenderForeground();
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.peltavik.songs.amardig.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.peltavik.songs.amardig.extra.KEY");
                if(key != null && key.length() > 0 && isPendingDownload(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        surrenderForeground();
                    }
                }
            } else if("com.peltavik.songs.amardig.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.peltavik.songs.amardig.extra.KEY");
                if(key != null && key.length() > 0 && isPendingDownload(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        surrenderForeground();
                    }
                }
            }
        }
    }

    /**
     * Every AudioCache.* event goes through localBroadcastManager, so it stays inside the app
     * process. Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must also
     * list that category to match.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.peltavik.songs.amardig.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peltavik.songs.amardig.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.peltavik.songs.amardig.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peltavik.songs.amardig.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String savedFilename) {
        Intent intent = new Intent();
        intent.setAction("com.peltavik.songs.amardig.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peltavik.songs.amardig.extra.FILENAME", savedFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() { broadcastError(""); }

    private void broadcastError(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.peltavik.songs.amardig.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peltavik.songs.amardig.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, adding the message. FILE holds the item uri
     * here, not a cache filename.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.peltavik.songs.amardig.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peltavik.songs.amardig.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.peltavik.songs.amardig.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FROM_URI is the item key, and TO_PATH is where the downloader writes.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.peltavik.songs.amardig.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peltavik.songs.amardig.extra.FROM_URI", fromUri);
        intent.putExtra("com.peltavik.songs.amardig.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.peltavik.songs.amardig.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peltavik.songs.amardig.extra.FROM_URI", fromUri);
        intent.putExtra("com.peltavik.songs.amardig.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after an item's file is removed, either by deleteItem's task or through the map
     * listener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.peltavik.songs.amardig.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peltavik.songs.amardig.extra.FROM_URI", fromUri);
        intent.putExtra("com.peltavik.songs.amardig.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a uri whose cached file still exists, so no download was started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.peltavik.songs.amardig.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peltavik.songs.amardig.extra.FROM_URI", fromUri);
        intent.putExtra("com.peltavik.songs.amardig.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is created on first use. A set keeps one entry per uri, so repeated adds from
     * download and the DOWNLOADING broadcast do not duplicate it.
     */
    private void addPendingDownload(String key) {
        if(pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        pendingDownloads.add(key);
    }

    /**
     * Returns false when no downloads are pending or the key is null.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Both times start at 0, so this returns false until a change. Example: a change at 1000 ms
     * and a save at 900 ms gives true; a save at 1200 ms then gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A plain request: no overwrite and no autoplay.
     */
    @Override
    public final boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }

    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if(isPendingDownload(uri))
            return true;
        if(cacheMap != null) {
            if(uri != null && uri.length() > 0) {
                // With overwrite false, an existing file short-circuits the download. If the
                // recorded path no longer exists on disk, the item is downloaded again.
                if(!overwrite && cacheMap.hasFile(uri)) {
                    String path = cacheMap.getPath(uri);
                    if(new File(path).exists()) {
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(uri, path);
                        return true;
                    }
                }
                if(NetworkChecker.isAvailable()) {
                    // Setting the status goes through cacheListener, which bumps lastChangeTime
                    // and broadcasts STATUS_CHANGE.
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                    File saveDirFile = new File(cacheMap.getDirectory());
                    // The result of mkdirs is ignored. It also returns false when the directory
                    // already exists.
                    saveDirFile.mkdirs();
                    String destinationTempPath = cacheMap.getTempPath(uri);
                    // The temp path is stored before the intent is built, so TO_PATH reads back
                    // that same path.
                    cacheMap.setPath(uri, destinationTempPath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.peltavik.songs.amardig.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.peltavik.songs.amardig.extra.TO_PATH", cacheMap.getPath(uri));
                    downloadIntent.putExtra("com.peltavik.songs.amardig.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.peltavik.songs.amardig.extra.AUTOPLAY", autoplay);
                    // Records which cache file started the download. FileDownloaderReceiver
                    // compares it with currentFilename to decide where the result belongs.
                    downloadIntent.putExtra("com.peltavik.songs.amardig.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    if(autoplayIntent != null)
                        downloadIntent.putExtra("com.peltavik.songs.amardig.extra.AUTOPLAY_INTENT", autoplayIntent);
                    downloadIntent.putExtra("com.peltavik.songs.amardig.extra.TIMESTAMP", System.currentTimeMillis());
                    downloadIntent.putExtra("com.peltavik.songs.amardig.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    // A response of type text/html is listed as unacceptable for an audio
                    // download.
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.peltavik.songs.amardig.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // The text starts empty. PROGRESS broadcasts later fill in the file name and
                    // progress.
                    builder.setContentText("");
                    // Only a download that is started increments activeDownloads through
                    // showForeground. The counter is decremented only by the download result broadcasts.
                    showForeground(builder.build());
                    startService(downloadIntent);
                    addPendingDownload(uri);

                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String uri) {
        if(cacheMap != null) {
            if(uri != null && uri.length() > 0) {
                CacheItem.CacheStatus status = cacheMap.getStatus(uri);
                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent cancelIntent =
                            new Intent("com.peltavik.songs.amardig.FileDownloader.action.CANCEL", null,
                                    getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.peltavik.songs.amardig.extra.FROM_URI", uri);
                    cancelIntent.putExtra("com.peltavik.songs.amardig.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.peltavik.songs.amardig.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(cancelIntent);
                }
            }
        }

    }

    @Override
    public final boolean deleteItem(String uri) {
        if(cacheMap != null) {
            if(uri != null && uri.length() > 0) {
                if(NetworkChecker.isAvailable()) {
                    if(cacheMap.hasFile(uri)) {
                        String path = cacheMap.getPath(uri);
                        if(path != null && path.length() > 0) {
                            File file = new File(path);
                            if(file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean result) {
                                                if(result) {
                                                    // The callback reads cacheMap when it runs, so it
                                                    // updates whichever map is current at that moment.
                                                    cacheMap.setFlag(uri, false);
                                                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                                                    broadcastDeleted(uri, path);
                                                } else {
                                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                                }
                                            }
                                        }
                                );
                                task.execute(path);
                            } else {
                                cacheMap.setFlag(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final void setItemSize(String uri, int size) {
        if(cacheMap != null)
            cacheMap.setSize(uri, size);
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if(cacheMap != null)
            cacheMap.setStatus(uri, status);
    }

    @Override
    public final void setItemFlag(String uri, boolean flag) {
        if(cacheMap != null)
            cacheMap.setFlag(uri, flag);
    }

    @Override
    public final void setItemSizeAndStatus(String uri, int size, CacheItem.CacheStatus status) {
        if(cacheMap != null)
            cacheMap.setSizeAndStatus(uri, size, status);
    }

    @Override
    public final CacheItem getItem(String uri) {
        // Returns CacheItem.empty() instead of null when there is no map.
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean isLoaded(String uri) {
        // Reports whether the current map tracks the uri at all, whatever its status.
        return cacheMap != null ? cacheMap.isTracked(uri) : false;
    }

    @Override
    public final boolean hasItem(String key) {
        return cacheMap != null ? cacheMap.hasFile(key) : false;
    }

    @Override
    public final String getItemPath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    @Override
    public final String getItemFileName(String key) {
        return cacheMap != null ? cacheMap.getFileName(key) : "";
    }

    @Override
    public final String getCacheDirectory() {
        if(cacheMap != null)
            return cacheMap.getDirectory();
        else
            return "";
    }

    @Override
    public final void mergeAndDelete(String filename) {
        if(filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences settings =
                    getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(settings != null) {
                notFound = settings.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.peltavik.songs.amardig.extra.FILENAME", filename);
                loader.putExtra("com.peltavik.songs.amardig.extra.MERGE_AND_DELETE", true);
                startService(loader);
            }
        }
    }

    @Override
    public final void setActiveFile(String filename) {
        if(filename.length() > 0) {
            if(cacheMap != null) {
                if(filename.equals(currentFilename))
                    return;
                if(currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                // The map is registered before saveCache, so both the registry and the saver have
                // the old file's final state.
                putCache(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            // When cacheMap is null, as after onDestroy, nothing is saved and the file is simply
            // made current.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Turns AudioCacheMap delete results into DELETED or ERROR broadcasts. Failures include the
     * path in the message.
     */
    private AudioCacheMap.MapListener mapListener =
            new AudioCacheMap.MapListener() {
                @Override
                public void onDelete(String uri, String path, boolean succeeded) {
                    if(succeeded)
                        broadcastDeleted(uri, path);
                    else
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                }
            };

    /**
     * Every status change bumps lastChangeTime, which marks the cache as unsaved. It then
     * broadcasts STATUS_CHANGE with the status name and the key in the FILE extra, and forwards to
     * listener when one is set.
     */
    private CacheListener cacheListener =
            new CacheListener() {
                @Override
                public void onStatusChanged(String key, CacheItem.CacheStatus status) {
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.peltavik.songs.amardig.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.peltavik.songs.amardig.extra.STATUS", status.name());
                    intent.putExtra("com.peltavik.songs.amardig.extra.FILE", key);
                    localBroadcastManager.sendBroadcast(intent);
                    if(listener != null)
                        listener.onStatusChanged(key, status);
                }
            };

    /**
     * Builds one builder lazily on the "audio_cache" channel and reuses it. Progress updates
     * therefore change the same ongoing, alert-once notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        return notificationBuilder == null ?
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            : notificationBuilder;
    }

    /**
     * Set only through this field; status changes are forwarded to it when it is non-null.
     */
    private CacheListener listener;
    /**
     * An empty string means no cache file is active yet.
     */
    private String currentFilename = "";
    /**
     * Null until onCreate sets it to "". Holds the file being saved, or "" when no save is
     * running.
     */
    private String savingFilename;
    /**
     * Null until onCreate sets it to "". Holds the file being loaded by a normal load, or "" when
     * none is running.
     */
    private String loadingFilename;
    private String pendingLoadFilename = "";
    /**
     * Wall-clock times in milliseconds that hasUnsavedChanges compares.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * The number of showForeground calls not yet matched by a download result. It is never allowed
     * below zero.
     */
    private int activeDownloads;
    /**
     * The uris with a download in progress. Set to null whenever it becomes empty.
     */
    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheMap cacheMap;

    /**
     * Set in onCreate. Every broadcast method needs it.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Handles FileDownloader broadcasts. Results for the current cache file are always applied.
     * Results started for another cache file are applied only if the current map tracks the uri,
     * and a finished download for another file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.peltavik.songs.amardig.extra.AUDIO_CACHE_FILENAME");
            // Downloads started for another cache file are only handled when this cache tracks the uri.
            boolean otherFile = audioCacheFilename == null || !audioCacheFilename.equals(currentFilename);
            if("com.peltavik.songs.amardig.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.peltavik.songs.amardig.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // cacheMap is used here without a null check.
                    if(!otherFile || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.peltavik.songs.amardig.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // A download started elsewhere is still added to the pending set here, so
                        // its later result releases the counter.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if("com.peltavik.songs.amardig.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.peltavik.songs.amardig.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(!otherFile || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.peltavik.songs.amardig.extra.TO_PATH");
                        // The item is flagged and marked DOWNLOADED before anyone is told it is
                        // done.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.peltavik.songs.amardig.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.peltavik.songs.amardig.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // For the current file the download is assumed to have been counted. For
                        // another file it counts only if the uri is still pending. Example:
                        // started under "a", finished while "b" is active and tracks the uri,
                        // still pending, so the counter is decremented once.
                        boolean wasPending = !otherFile || isPendingDownload(fromUri);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                surrenderForeground();
                            }
                        }
                    }
                    // This runs even when the current map also handled the result, so the
                    // originating cache file gets the update recorded as well.
                    if(otherFile) {
                        // Let the updater record the download in the cache file it was started for.
                        String toPath = intent.getStringExtra("com.peltavik.songs.amardig.extra.TO_PATH");
                        if(audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updateIntent =
                                new Intent("com.peltavik.songs.amardig.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                                        AudioCacheUpdater.class);
                            if(intent != null) {
                                // All downloader extras are copied first, including AUTOPLAY and
                                // AUTOPLAY_INTENT. The explicit extras that follow then override
                                // any copied values with the same key.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.peltavik.songs.amardig.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.peltavik.songs.amardig.extra.KEY", fromUri);
                            updateIntent.putExtra("com.peltavik.songs.amardig.extra.PATH", toPath);
                            // The updater is started as a foreground service on Android O and
                            // later.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if("com.peltavik.songs.amardig.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.peltavik.songs.amardig.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!otherFile || cacheMap.isTracked(fromUri)) {
                        // Both counts default to 0 when the extra is missing.
                        long bytes = intent.getLongExtra("com.peltavik.songs.amardig.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.peltavik.songs.amardig.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.peltavik.songs.amardig.extra.TO_PATH");
                        String filename = "";
                        if (toPath != null) {
                            filename = toPath;
                            // The last path segment is shown in the notification. Example:
                            // "/data/files/song.mp3" gives "song.mp3". A backslash is tried when
                            // there is no slash, and a path with neither is shown whole.
                            int i = toPath.lastIndexOf('/');
                            if (i < 0)
                                i = toPath.lastIndexOf('\\');
                            if (i >= 0)
                                filename = toPath.substring(i + 1);
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder();
                        builder.setContentText(filename)
                                .setProgress((int) totalBytes, (int) bytes, false);
                        Notification notification = builder.build();
                        // Notifying with the same id as startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if("com.peltavik.songs.amardig.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.peltavik.songs.amardig.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(!otherFile || cacheMap.isTracked(fromUri)) {
                        // The status is set even for an untracked-but-pending check, before the
                        // counter is released.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (!otherFile || isPendingDownload(fromUri)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                surrenderForeground();
                            }
                        }
                    }
                }
            } else if("com.peltavik.songs.amardig.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.peltavik.songs.amardig.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(!otherFile || cacheMap.isTracked(fromUri)) {
                        // The downloader's message is re-broadcast when present; otherwise a
                        // generic ERROR with an empty FILE extra is sent.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.peltavik.songs.amardig.extra.ERROR_MESSAGE");
                        if(message != null && message.length() > 0)
                            broadcastErrorMessage(fromUri, message);
                        else
                            broadcastError();
                        if(!otherFile || isPendingDownload(fromUri)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                surrenderForeground();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the notification channel, makes sure a listener-equipped map exists, and registers
     * the four receivers, each only once. localBroadcastManager is set first because everything
     * after it relies on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later, where a foreground notification
        // needs one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The download notification is hidden on the lock screen, with no badge, lights or
            // vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The EMPTY sentinel is replaced with a real map so status changes can be recorded.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getCacheSize(), mapListener);
        }
        cacheMap.cacheListener = cacheListener;

        if(downloaderReceiver == null) {
            // FileDownloader will broadcast any of these actions:
            IntentFilter filter = new IntentFilter("com.peltavik.songs.amardig.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.peltavik.songs.amardig.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.peltavik.songs.amardig.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.peltavik.songs.amardig.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.peltavik.songs.amardig.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null) {
            IntentFilter saved = new IntentFilter("com.peltavik.songs.amardig.AudioCacheSaver.broadcast.SAVED");
            saved.addAction("com.peltavik.songs.amardig.AudioCacheSaver.broadcast.CANCELLED");
            saved.addAction("com.peltavik.songs.amardig.AudioCacheSaver.broadcast.ERROR");
            saved.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saved);
            // Initialised to "" so the guards in startSaver and the receivers compare against a
            // string rather than null.
            savingFilename = "";
        }

        if(loaderReceiver == null) {
            IntentFilter loaded = new IntentFilter("com.peltavik.songs.amardig.AudioCacheLoader.broadcast.LOADED");
            loaded.addAction("com.peltavik.songs.amardig.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaded.addAction("com.peltavik.songs.amardig.AudioCacheLoader.broadcast.CANCELLED");
            loaded.addAction("com.peltavik.songs.amardig.AudioCacheLoader.broadcast.ERROR");
            loaded.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaded);
            loadingFilename = "";
        }

        if(updaterReceiver == null) {
            IntentFilter updated = new IntentFilter("com.peltavik.songs.amardig.AudioCacheUpdater.broadcast.SAVED");
            updated.addAction("com.peltavik.songs.amardig.AudioCacheUpdater.broadcast.CANCELLED");
            updated.addAction("com.peltavik.songs.amardig.AudioCacheUpdater.broadcast.ERROR");
            updated.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updated);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.peltavik.songs.amardig.AudioCache.action.START")) {
            // nothing to do
        } else if(action.equals("com.peltavik.songs.amardig.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.peltavik.songs.amardig.extra.FILENAME");
            if((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.peltavik.songs.amardig.extra.ONLY_IF_CHANGED", false);
            if(!saveOnlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        } else if(action.equals("com.peltavik.songs.amardig.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.peltavik.songs.amardig.extra.FILENAME");
            if((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadFile(filename);
        } else if(action.equals("com.peltavik.songs.amardig.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if(action.equals("com.peltavik.songs.amardig.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.peltavik.songs.amardig.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.peltavik.songs.amardig.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.peltavik.songs.amardig.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.peltavik.songs.amardig.extra.AUTOPLAY_INTENT");
            // Reuses the bound-API download path, so duplicate and already-cached checks apply to
            // start commands too.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.peltavik.songs.amardig.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.peltavik.songs.amardig.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if(cacheMap != null) {
            cacheMap.cacheListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
