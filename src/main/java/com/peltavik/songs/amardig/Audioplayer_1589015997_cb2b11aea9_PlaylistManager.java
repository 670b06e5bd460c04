package com.peltavik.songs.amardig;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the current playlist on its worker thread, one
 * intent at a time; progress is mirrored into SharedPreferences so static callers can read it
 * without binding.
 */
public class Audioplayer_1589015997_cb2b11aea9_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.peltavik.songs.amardig.Audioplayer_1589015997_cb2b11aea9.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String EXTRA_STATUS = "com.peltavik.songs.amardig.PlaylistManager.extra.STATUS";
    /**
     * Shared across instances and callers in the process; replaced only after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist = null;
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.peltavik.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status;

    public Audioplayer_1589015997_cb2b11aea9_PlaylistManager() {
        super("Audioplayer_1589015997_cb2b11aea9_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent with max age 0, which disables the staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String s) {
        Intent intent = new Intent("com.peltavik.songs.amardig.Audioplayer_1589015997_cb2b11aea9.PlaylistManager.action.LOAD", null, context, Audioplayer_1589015997_cb2b11aea9_PlaylistManager.class);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        intent.putExtra(EXTRA_FILENAME, s);
        return intent;
    }

    /**
     * Returns null on cancel, failure, missing file or stale data; the status set here tells the
     * caller which. A max age of 0 or less accepts any age.
     */
    private Playlist loadPlaylist(String s, long l1) {
        Playlist playlist;
        playlist = null;
        store = new Playlist.PlaylistStore();
        if (store == null) return null;
        try {
            long l2 = System.currentTimeMillis();
            store.load(this, s);
            if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (store.isCancelled() || store.hasFailed()) return playlist;
            // Age of the stored data in milliseconds; a negative age means the saved timestamp is
            // in the future, which is also treated as stale.
            long l3 = l2 - store.timestamp;
            if (l1 > 0L && (l3 < 0L || l3 > l1)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = store.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException filenotfoundexception) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus; defaults to UNKNOWN when no status was ever stored.
     * valueOf throws if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.peltavik.songs.amardig.Audioplayer_1589015997_cb2b11aea9.PlaylistManager", 0);
        if (sharedpreferences != null && sharedpreferences.contains(KEY_STATUS))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    public static String getNamePrefix() {
        return "com.peltavik.songs.amardig.Audioplayer_1589015997_cb2b11aea9.PlaylistManager.";
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Uses commit rather than apply so the status is on disk before the worker thread moves on.
     */
    private void storeStatus(String s, PlaylistStatus playliststatus) {
        SharedPreferences sharedpreferences = getSharedPreferences(PREFS_NAME, 0);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString(s, playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or an empty or null file name skips saving and is reported as ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String s) {
        if (playlist != null && s != null && !"".equals(s)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store == null)
                return;
            try {
                store.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(s);
                return;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(s, null);
    }

    private void sendSavedBroadcast(String s) {
        Intent intent = new Intent();
        intent.setAction("com.peltavik.songs.amardig.Audioplayer_1589015997_cb2b11aea9.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, s);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Either name may be null; only the non-null ones are attached, and the current status always
     * is.
     */
    private void sendErrorBroadcast(String s, String s1) {
        Intent intent = new Intent();
        intent.setAction("com.peltavik.songs.amardig.Audioplayer_1589015997_cb2b11aea9.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (s != null)
            intent.putExtra(EXTRA_FILENAME, s);
        if (s1 != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, s1);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels only work still in flight; a store that is saving is left alone while status is
        // SAVING so the write is not cut short.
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
        String s = intent.getAction();
        // Default max age is one day (0x5265c00 = 86,400,000 ms) when the intent does not carry
        // one.
        if ("com.peltavik.songs.amardig.Audioplayer_1589015997_cb2b11aea9.PlaylistManager.action.LOAD".equals(s)) {
            setStatus(PlaylistStatus.LOADING);
            String s1 = intent.getStringExtra(EXTRA_FILENAME);
            long l1 = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265c00L);
            if (s1 == null || "".equals(s1)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(s1, null);
                return;
            }
            Playlist playlist = loadPlaylist(s1, l1);
            // Cancellation is checked after loading so a cancel that arrived mid-load wins over a
            // successful result.
            if (cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(s1, null);
                return;
            }
            if (playlist == null) {
                Intent intent2 = new Intent();
                intent2.setAction("com.peltavik.songs.amardig.Audioplayer_1589015997_cb2b11aea9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent2.addCategory("android.intent.category.DEFAULT");
                intent2.putExtra(EXTRA_STATUS, status.name());
                intent2.putExtra(EXTRA_FILENAME, s1);
                broadcastManager.sendBroadcast(intent2);
                return;
            }
            if (playlist != null) {
                Intent intent1 = new Intent();
                intent1.setAction("com.peltavik.songs.amardig.Audioplayer_1589015997_cb2b11aea9.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intent1.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                intent1.putExtra(EXTRA_FILENAME, s1);
                intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(intent1);
            }
            return;
        }
        if ("com.peltavik.songs.amardig.Audioplayer_1589015997_cb2b11aea9.PlaylistManager.action.EXPAND".equals(s)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist1 = currentPlaylist;
            if (playlist1 == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            String label = playlist1.id;
            int i = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int j = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int k = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            // Resource ids default to 0, which getStringArray will reject if the extra was
            // missing.
            int m = intent.getIntExtra("com.peltavik.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String s3 = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs both the flag and a non-empty file name.
            boolean flag = !"".equals(s3) && intent.getBooleanExtra("com.peltavik.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, label);
                return;
            } else if (playlist1 != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist1.id, playlist1.name);
                    Playlist.PlaylistExpander playlistexpander = expander;
                    if (expander != null) {
                        String as[] = resources.getStringArray(i);
                        String as1[] = resources.getStringArray(j);
                        String as2[] = resources.getStringArray(k);
                        String as3[] = resources.getStringArray(m);
                        playlistexpander.author = playlist1.author;
                        playlistexpander.genre = playlist1.genre;
                        playlistexpander.description = playlist1.description;
                        playlistexpander.artwork = playlist1.artwork;
                        expanded = playlistexpander.addTracks(as, as1, as2, as3).build();
                    }
                }
            }
            // A cancel during expansion is reported even when build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, label);
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.peltavik.songs.amardig.Audioplayer_1589015997_cb2b11aea9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist replaces the current one before listeners are told.
                    currentPlaylist = expanded;
                    intent1.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(intent1);
                }
                if (flag)
                    savePlaylist(expanded, s3);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, label);
            }
            return;
        }
        if ("com.peltavik.songs.amardig.Audioplayer_1589015997_cb2b11aea9.PlaylistManager.action.SAVE".equals(s)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        // Nothing to do here: the CANCEL intent is acted on in onStartCommand, since this queue
        // runs after earlier work finishes.
        if ("com.peltavik.songs.amardig.Audioplayer_1589015997_cb2b11aea9.PlaylistManager.action.CANCEL".equals(s)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        // Handled on the main thread so cancellation reaches the store and expander while the
        // worker thread is still busy with them.
        if (intent != null && "com.peltavik.songs.amardig.Audioplayer_1589015997_cb2b11aea9.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null)
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The intent is still queued, so CANCEL later reaches onHandleIntent as a no-op.
        return super.onStartCommand(intent, i, j);
    }

    /**
     * Keeps the in-memory status and the persisted one in step; every status change must go
     * through here.
     */
    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        storeStatus("STATUS", playliststatus);
    }
}
