/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result through LocalBroadcastManager broadcasts. A cancel request is handled
 * earlier, in onStartCommand on the main thread: it sets flags on the store and expander that the
 * worker checks after its blocking steps. Every status change goes through setStatus, which keeps
 * a volatile field and a SharedPreferences entry in step, so the static getters can read the
 * status from other components without a service instance. The loaded or expanded playlist is kept
 * in a static field that expand and save read back, so an expand or save needs an earlier
 * successful load.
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

/**
 * Loads a playlist from a file, expands it and saves it to a file
 */
public class Audioplayer_1589014554_16ccad9755_PlaylistManager extends IntentService {

    /**
     * The trailing dot lets the action names be appended directly, and it is stripped to form the
     * SharedPreferences file name.
     */
    private static final String KEY_PREFIX =
            "com.peltavik.songs.amardig.Audioplayer_1589014554_16ccad9755.PlaylistManager.";

    private static final String ACTION_LOAD =
            KEY_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND =
            KEY_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE =
            KEY_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL =
            KEY_PREFIX + "action.CANCEL";

    /**
     * Extra keys use a shorter prefix than KEY_PREFIX, so senders and receivers must use these
     * exact constants rather than building keys from getKeyPrefix.
     */
    private static final String EXTRA_FILENAME =
            "com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.peltavik.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.peltavik.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            "com.peltavik.songs.amardig.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID =
            "com.peltavik.songs.amardig.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.peltavik.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.peltavik.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.peltavik.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Which intents are broadcast
    private static final String PLAYLIST_LOADED =
            KEY_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_NOT_LOADED =
            KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_SAVED =
            KEY_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_EXPANDED =
            KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ERROR =
            KEY_PREFIX + "broadcast.ERROR";

    /**
     * Key under which setStatus stores the status name in SharedPreferences, and which getStatus
     * reads back.
     */
    private static final String STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;
    /**
     * Store and expander are kept in fields, rather than locals, so the cancel path in
     * onStartCommand and onDestroy can reach the operation that is running.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance and is shared by every later expand
     * or save request.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1589014554_16ccad9755_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the expiry test in loadPlaylist, which only applies when
        // maxAgeMs is greater than 0.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Never expire

        return loadIntent;
    }

    public Audioplayer_1589014554_16ccad9755_PlaylistManager() {
        super("Audioplayer_1589014554_16ccad9755_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            // Cancel must act here because onHandleIntent handles intents one after another, so a
            // queued cancel would only run after the work it is meant to stop. The intent is still
            // passed to super below, and onHandleIntent then matches none of its branches.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // A store is not marked cancelled while saving, so shutting down does not cut off a write
        // that is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null &&
                    (playlistStore.isReading() || playlistStore.isWriting())) {
                playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }

        if (expander != null &&
                (expander.isRunning() || expander.isWaiting())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            // Load a playlist from a file
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {

                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMs);

                    // If the thread has been cancelled or the loader has
                    // reportedly cancelled, report the cancellation instead of a result.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The current playlist is set before the broadcast, so a receiver that
                        // calls getCurrentPlaylist gets the new one.
                        setCurrentPlaylist(loadedPlaylist);

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status tells receivers why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING as set inside loadPlaylist.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            // Expand the current playlist with the tracks given by the
            // string-array resources in the extras:
            // FILES_RES_ID
            // TITLES_RES_ID
            // DESCRIPTIONS_RES_ID
            // TRACK_TYPES_RES_ID
            // and optionally FILENAME with SAVE_AFTER_EXPANDING
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                // Using the current active playlist
                Playlist playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;


                // Resource IDs default to 0 when an extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, but savePlaylist rejects it and reports
                // ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                // If the service has been cancelled, report it and skip expanding.
                if (cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {

                    Resources res = getResources();

                    if (res != null) {

                        // Assigned to the field before the work starts, so a cancel that arrives
                        // during addTracks can reach it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null) {

                            String[] newFileNames = res.getStringArray(filesResId);
                            String[] newTitles = res.getStringArray(titlesResId);
                            String[] newDescriptions = res.getStringArray(descriptionsResId);
                            String[] newTrackTypes = res.getStringArray(trackTypesResId);
                            // The new expander is seeded with the current playlist's track arrays,
                            // so addTracks adds to the existing tracks rather than replacing them.
                            expander.trackFiles = playlist.trackFiles;
                            expander.trackDescriptions = playlist.trackDescriptions;
                            expander.trackTitles = playlist.trackTitles;
                            expander.trackTypes = playlist.trackTypes;

                            expandedPlaylist = expander.addTracks(newFileNames, newTitles,
                                    newDescriptions, newTrackTypes).build();
                        }
                    }
                }

                // A cancelled expander is reported as cancelled even when build returned a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The audio service receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    setCurrentPlaylist(expandedPlaylist);

                    broadcast.putExtra(EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcast);

                    // Saving runs only after PLAYLIST_EXPANDED is sent, so receivers get the
                    // expand broadcast before PLAYLIST_SAVED or an error.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            // Save a playlist to a file
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever load or expand last made current; if nothing was, savePlaylist
                // ends in ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Opens the file, and reads the playlist only if the store is neither cancelled nor failed and
     * the playlist is not too old. It returns null on every other path, leaving the reason in
     * status. For example, with maxAgeMs 86,400,000 and a timestamp two days old, age is
     * 172,800,000, so the status becomes STALE and null is returned. A cancelled store returns
     * null and leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {

        playlistStore = new Playlist.PlaylistStore();

        if (playlistStore != null) {

            Playlist playlist = null;

            try {

                // The time is taken before open, so the time spent opening the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();

                playlistStore.open(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

                    long age = now - playlistStore.timestamp;

                    // If there's an expiration date and the playlist is too old,
                    // indicate this status
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {

                        setStatus(PlaylistStatus.STALE);

                    // Load the playlist and hand it to the audio service
                    } else {

                        playlist = playlistStore.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist here on the worker thread, before
                        // onHandleIntent checks for cancellation or sends any broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return playlist;

            } catch (FileNotFoundException e) {

                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException all fall through to the ERROR_SAVING status and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null &&
                !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces any store left over from a load, so a later cancel applies to this write,
            // although onDestroy skips it while the status is SAVING.
            playlistStore = new Playlist.PlaylistStore(playlist);

            if (playlistStore == null) {
                return;
            }

            try {

                playlistStore.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is read at send time, so callers must call setStatus before this to report the
        // right reason.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the stored status is already on disk before any broadcast
     * that follows, and a receiver calling getStatus sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs(STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    private void saveStatusToPrefs(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(
                KEY_PREFIX.substring(0, KEY_PREFIX.length()-1), MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status, so they reflect the last status written even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                KEY_PREFIX.substring(0, KEY_PREFIX.length()-1), MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS)) {
            String statusStr = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            return PlaylistStatus.valueOf(statusStr);
        }

        return defaultStatus;

    }

    /**
     * The returned prefix includes the trailing dot.
     */
    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

}
