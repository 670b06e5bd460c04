/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch in onHandleIntent by the intent's action string. The playlist in use sits in
 * the static currentPlaylist: a successful load or expansion replaces it, and expansion and save
 * read it, so a load or setPlaylist must come before either. Every progress step goes through
 * setStatus, which keeps the value in the status field and commits it to shared preferences, where
 * the static isX helpers read it. Results go out as local broadcasts carrying the filename,
 * playlist id or the failing status. A CANCEL intent is acted on in onStartCommand, on the
 * caller's thread, where it sets flags that the worker checks after loading or expanding.
 */
package com.peltavik.songs.amardig;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589015997_cb2b11aea9_PlaylistManager extends IntentService {
    /**
     * getStatus repeats this literal instead of using the constant, so the two must change
     * together or status reads will find no stored value.
     */
    private static final String PREFS_NAME = "com.peltavik.songs.amardig.Audioplayer_1589015997_cb2b11aea9.PlaylistManager";
    /**
     * setStatus passes the literal "STATUS" rather than this constant, so both spellings must stay
     * equal.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String EXTRA_STATUS = "com.peltavik.songs.amardig.PlaylistManager.extra.STATUS";
    /**
     * Static, so it outlives each service instance and is the value returned by getPlaylist and
     * replaced by setPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.peltavik.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
     * cancelled while the worker thread is still using them.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only onStartCommand assigns this, and only to true; the worker reads it after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status;

    public Audioplayer_1589015997_cb2b11aea9_PlaylistManager() {
        super("Audioplayer_1589015997_cb2b11aea9_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.peltavik.songs.amardig.PlaylistManager.action.LOAD", null, context, Audioplayer_1589015997_cb2b11aea9_PlaylistManager.class);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    /**
     * Returns null for cancellation, failure, a stale or missing file, or an IO error, leaving the
     * reason in status; on success it sets FRESH and notifies AudioService. Example: with maxAge
     * 86400000 and a stored timestamp two days before the start, age is 172800000, which exceeds
     * the limit, so the result is STALE and null. A timestamp later than the start gives a
     * negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist;
        playlist = null;
        store = new Playlist.PlaylistStore();
        if (store == null) return null;
        try {
            long loadStartTime = System.currentTimeMillis();
            store.load(this, filename);
            // A cancelled store returns null but leaves status at LOADING; onHandleIntent then
            // sees the cancellation and sets CANCELLED_LOADING.
            if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (store.isCancelled() || store.hasFailed()) return playlist;
            // Age is measured from when loading began, so the time the load itself takes does not
            // count against maxAge.
            long age = loadStartTime - store.timestamp;
            if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = store.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.peltavik.songs.amardig.Audioplayer_1589015997_cb2b11aea9.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getNamePrefix() {
        return "com.peltavik.songs.amardig.PlaylistManager.";
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so a getStatus call that follows sees the new value at once.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, null filename or empty filename goes straight to ERROR_SAVING with an error
     * broadcast; an IOException lands on the same path, and only success returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store == null)
                return;
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.peltavik.songs.amardig.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it is now, so callers set the failing status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not an instance field, so they need only a context
     * and no running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast send uses this manager, so it must be set here before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is left alone while status is SAVING, so a save is not marked cancelled here; a
        // store that is loading, or an expander that is adding tracks or building, is told to
        // stop.
        if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving()))
            store.state = Playlist.PlaylistStore.State.CANCELLED;
        if (expander != null && (expander.isAddingTracks() || expander.isBuilding()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        // Default max age is one day when the intent does not carry one.
        if ("com.peltavik.songs.amardig.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty filename fails before any store is created, and the error broadcast
            // carries no filename.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after the load returns, so a cancel that arrives mid-load wins even when a
            // playlist was produced.
            if (cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            // status now holds the reason set in loadPlaylist, such as STALE, NOT_FOUND or
            // ERROR_LOADING, and goes out with the broadcast.
            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // On the load path, only this success branch replaces the shared playlist.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
            return;
        }
        if ("com.peltavik.songs.amardig.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Missing extras default to 0 and are passed to getStringArray unchanged, so an EXPAND
            // intent has to carry all four array resource ids.
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId = intent.getIntExtra("com.peltavik.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables the follow-up save; a null filename passes this test and
            // then fails in savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.peltavik.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String files[] = resources.getStringArray(filesId);
                        String titles[] = resources.getStringArray(titlesId);
                        String descriptions[] = resources.getStringArray(descriptionsId);
                        String trackTypes[] = resources.getStringArray(trackTypesId);
                        expander.author = playlist.author;
                        expander.genre = playlist.genre;
                        expander.description = playlist.description;
                        expander.artwork = playlist.artwork;
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation is checked before the result, so a cancelled build reports
            // CANCELLED_EXPANDING even if it returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified first, then currentPlaylist is replaced and listeners
                // get the expanded playlist id.
                AudioService.onPlaylistExpanded(expanded);
                Intent broadcast = new Intent();
                broadcast.setAction("com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expanded;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(broadcast);
                // The save runs after the EXPANDED broadcast, so status moves on to SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(expanded, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }
            return;
        }
        if ("com.peltavik.songs.amardig.PlaylistManager.action.SAVE".equals(action)) {
            // With no current playlist, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        if ("com.peltavik.songs.amardig.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so cancellation reaches a
        // store or expander the worker is busy with. The intent still goes on to the queue, where
        // onHandleIntent does nothing with it.
        if (intent != null && "com.peltavik.songs.amardig.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null)
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the in-memory field and the preference copy together, so instance code and the
     * static helpers see the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }
}
