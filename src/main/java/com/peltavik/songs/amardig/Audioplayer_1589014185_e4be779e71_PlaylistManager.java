/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a stored playlist by filename, rejects
 * it as STALE when it is older than the requested age, and on success makes it the static current
 * playlist. An expand builds a new list from the current playlist plus four string-array
 * resources, makes that current, and can then save it. A save writes the current playlist to a
 * file. Each step records a PlaylistStatus in a volatile field, which the broadcasts read, and in
 * private SharedPreferences, which the static status helpers read from any ContextWrapper. Cancel
 * requests are acted on in onStartCommand, outside the queue, by flagging the running store or
 * expander and stopping the service.
 */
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

public class Audioplayer_1589014185_e4be779e71_PlaylistManager extends IntentService {
    /**
     * Static, so the list outlives a single service instance; it is written by a successful load
     * or expand and by setCurrentPlaylist, and read by expand, save and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile;
     * once true, every later load or expand handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy can cancel whichever is in
     * progress; playlistLoader also holds the store used by a save.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistStore playlistLoader;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirror of the last setStatus value; broadcasts read it for EXTRA_STATUS, while other
     * components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1589014185_e4be779e71_PlaylistManager() {
        super("Audioplayer_1589014185_e4be779e71_PlaylistManager");
    }

    /**
     * Every action and broadcast name is built from this prefix, which getActionPrefix exposes so
     * receivers can match them.
     */
    private static final String PACKAGE_PREFIX = "com.peltavik.songs.amardig.PlaylistManager.";
    private static final String PREFS_NAME = "com.peltavik.songs.amardig.Audioplayer_1589014185_e4be779e71.PlaylistManager";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.peltavik.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.peltavik.songs.amardig.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.peltavik.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which setStatus stores the status name in the PREFS_NAME preferences.
     */
    private static final String STATUS_PREF = "STATUS";

    /**
     * Builds a load request for filename with max age 0, which loadPlaylist treats as no age
     * check, unlike the 24-hour default that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context caller, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, caller, Audioplayer_1589014185_e4be779e71_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 indicates that there is no maximum age (aka expiration)
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    /**
     * Reads filename through a new PlaylistStore and returns the playlist only when the load
     * neither failed nor was cancelled and passes the age check; every other path returns null.
     * Assigning the store to the field lets a concurrent cancel reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled load yields no playlist and leaves the status to the caller; a failed
                // one yields no playlist with ERROR_LOADING
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long loadAge = now - playlistLoader.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives
                    // STALE; a timestamp later than now (negative age) is also stale, and maxAge 0
                    // skips the check.
                    if (maxAgeMillis > 0 && (loadAge < 0 || loadAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it can learn of a list that is then reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }
    /**
     * These checks read the persisted status, so they work from any component without a reference
     * to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through it and
        // stays within the app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // Stop a pending load unless a save is in progress; always stop a pending expansion
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one queued intent at a time; cancel intents
        // reach here too but were already acted on in onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports it for the whole
                // request, including the empty-filename case.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 24 hours (24 × 3,600,000 = 86,400,000 ms);
                // createLoadIntent passes 0 to disable the check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the result, so a list loaded just before a
                    // cancel is neither broadcast nor made current.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        result.putExtra(EXTRA_FILENAME, filename);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(result);
                    } else {
                        // Null without cancellation: EXTRA_STATUS carries the reason loadPlaylist
                        // set, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(result);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a list already made current by a load, an earlier expand or
                // setCurrentPlaylist; with none, the request ends in ERROR_EXPANDING with neither
                // filename nor id.
                final Playlist unexpandedList = currentPlaylist;
                if (unexpandedList != null) {
                    // Captured before expansion so error broadcasts can name the list even when
                    // expansion yields nothing.
                    String expandedListId = unexpandedList.id;
                    // Each missing resource id reads as 0, so callers must supply all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null one does not, and savePlaylist
                    // then reports ERROR_SAVING after the EXPANDED broadcast.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedList = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedList.id);
                        return;
                    } else if (unexpandedList != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the arrays are read, so a cancel arriving
                            // during expand() can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedList.id, unexpandedList.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Metadata is copied from the source list so the expanded list
                                // keeps it; id and name went to the constructor.
                                expander.description = unexpandedList.description;
                                expander.category = unexpandedList.category;
                                expander.author = unexpandedList.author;
                                expander.flags = unexpandedList.flags;
                                expandedList = expander.addTracks(files, titles, descriptions, trackTypes).expand();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during expansion wins even when
                    // expandedList was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedListId);
                    } else if (expandedList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told with the expanded list, which then replaces
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(expandedList);
                        // The EXPANDED broadcast goes out before any save, so receivers see it
                        // ahead of SAVED or the save error.
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedList;
                        result.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                        localBroadcastManager.sendBroadcast(result);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedList, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedListId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever list is current; savePlaylist ends in SAVED or ERROR_SAVING, each
                // with its own broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
    /**
     * Returns UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel can
        // reach work already running in onHandleIntent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which again cancels any store or expander still
                // pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Writes playlist to filename through a new PlaylistStore kept in playlistLoader, so onDestroy
     * leaves it running while status is SAVING; a null playlist, a null or empty filename, or an
     * IOException all end in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean playlistSaved = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                playlistLoader = new Playlist.PlaylistStore(playlist);
                if (playlistLoader == null) {
                    return;
                } else {
                    try {
                        playlistLoader.save(this, filename);
                        playlistSaved = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Note:  do NOT return here.  Need to fall out so correct status is set and broadcast is sent
                    }
                }
            }
        }
        if (playlistSaved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * Call before broadcasting, since broadcastError and the NOT_LOADED broadcast read the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREF, status);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(result);
    }
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus called right after sees the new value.
                editor.commit();
            }
        }
    }
    /**
     * Extras for a null filename or id are left out, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(result);
    }
    /**
     * Lets other components install the list that ACTION_EXPAND and ACTION_SAVE act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
