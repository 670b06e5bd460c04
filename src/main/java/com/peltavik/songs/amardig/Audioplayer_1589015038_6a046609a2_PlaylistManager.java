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
 * Service that handles loading, expanding, and saving playlists in the background.
 */
public class Audioplayer_1589015038_6a046609a2_PlaylistManager extends IntentService {

    /**
     * Intent action prefix.
     */
    private static final String ACTION_PREFIX =
            "com.peltavik.songs.amardig" + "."  //$NON-NLS-1$//$NON-NLS-2$
                    + "Audioplayer_1589015038_6a046609a2" + "."  //$NON-NLS-1$//$NON-NLS-2$
                    + "PlaylistManager" + "."; //$NON-NLS-1$//$NON-NLS-2$

    /**
     * Intent extra prefix.
     */
    private static final String EXTRA_PREFIX =
            "com.peltavik.songs.amardig" + "."  //$NON-NLS-1$//$NON-NLS-2$
                    + "PlaylistManager" + "."; //$NON-NLS-1$//$NON-NLS-2$

    /** Intent action: load playlist. */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$

    /** Intent action: expand current playlist. */
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$

    /** Intent action: cancel playlist processing. */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$

    /** Intent action: save current playlist. */
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$

    /** Action: playlist saved. */
    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

    /** Action: playlist loaded. */
    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$

    /** Action: playlist not loaded. */
    static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$

    /** Action: playlist expanded. */
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$

    /** Action: error. */
    static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$

    /** Extra: filename. */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; //$NON-NLS-1$

    /** Extra: resource ID for item files array. */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; //$NON-NLS-1$

    /** Extra: resource ID for track titles array. */
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID"; //$NON-NLS-1$

    /** Extra: resource ID for descriptions array. */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$

    /** Extra: resource ID for track types array. */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$

    /** Extra: save after expanding? */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

    /** Extra: playlist ID. */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; //$NON-NLS-1$

    /** Extra: status. */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"; //$NON-NLS-1$

    /** Extra: maximum age of playlist file in milliseconds. */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

    /** Custom 'SharedPreferences' name. */
    private static final String SHARED_PREFS_NAME =
            "com.peltavik.songs.amardig" + "."  //$NON-NLS-1$//$NON-NLS-2$
                    + "Audioplayer_1589015038_6a046609a2" + "."  //$NON-NLS-1$//$NON-NLS-2$
                    + "PlaylistManager"; //$NON-NLS-1$

    /** Shared preference key: playlist status. */
    private static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$

    /**
     * Cached instance of current playlist.
     */
    private static Playlist currentPlaylist;

    /** Local broadcast manager. */
    private LocalBroadcastManager broadcaster;

    /** Current status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Cancelled? */
    private volatile boolean cancelled;

    /** Playlist loader. */
    private volatile Playlist.PlaylistLoader loader;

    /** Playlist expander. */
    private volatile Playlist.PlaylistExpander expander;


    /**
     * Constructor.
     */
    public Audioplayer_1589015038_6a046609a2_PlaylistManager() {

        // The name passed to IntentService labels its single worker thread; all intents are
        // handled one at a time on that thread, in arrival order.
        super("Audioplayer_1589015038_6a046609a2_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist.
     *
     * @param context
     *            Context for creating intent.
     *
     * @param filename
     *            Name of file containing playlist.
     *
     * @return New Intent object.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1589015038_6a046609a2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero disables the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is accepted however old its file is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return (intent);
    }

    /**
     * Gets playlist status in a safe way.
     *
     * @param contextWrapper
     *            Context wrapper for getting shared preferences.
     *
     * @return Current status.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Status is read from shared preferences rather than from the instance field, so callers
        // without a service instance see the last value any instance wrote.
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, 0);
        if ((sharedPrefs != null) && sharedPrefs.contains(PREF_STATUS)) {
            // valueOf throws if the stored string is no longer a PlaylistStatus constant, so
            // renaming a constant breaks reads of an already stored status.
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return (status);
    }

    /**
     * Gets the action prefix.
     *
     * @return Action prefix.
     */
    public static String getActionPrefix() {

        return (ACTION_PREFIX);
    }

    /**
     * Sets the cached current playlist.
     *
     * @param playlist
     *            The playlist to cache.
     */
    static void setCurrentPlaylist(final Playlist playlist) {

        Audioplayer_1589015038_6a046609a2_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves playlist to a file.
     *
     * @param playlist
     *            Playlist to save.
     *
     * @param filename
     *            Filename to save playlist to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // An empty or missing filename is treated as an error, and the error broadcast carries
        // that filename only when it is non-null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Save the playlist to the file.
        setStatus(PlaylistStatus.SAVING);

        // The loader field is replaced here, so onDestroy and a cancel request act on this saving
        // loader from now on.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast notification.
            broadcastPlaylistSaved(filename);

            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        // Broadcast error.
        broadcastError(filename, null);
    }

    /**
     * Sets list loading status.
     *
     * @param status
     *            Processing status.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;

        // The status is written to preferences synchronously with commit, so getStatus on another
        // thread sees it as soon as this returns.
        putStatus(PREF_STATUS, status);
    }

    /**
     * Puts value to shared preferences in a safe way.
     *
     * @param key
     *            Preferences key.
     *
     * @param value
     *            Preferences value.
     */
    private void putStatus(final String key, final PlaylistStatus value) {

        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());

                editor.commit();
            }
        }
    }

    /**
     * Broadcasts 'playlist saved' action and filename where playlist is saved.
     *
     * @param filename
     *            Filename for storing playlist.
     */
    private void broadcastPlaylistSaved(final String filename) {

        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts processing status, filename, and playlist ID.
     *
     * @param filename
     *            Filename, or null if not applicable.
     *
     * @param playlistId
     *            Playlist ID, or null if not applicable.
     */
    private void broadcastError(final String filename, final String playlistId) {

        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Gets the cached current playlist.
     *
     * @return The current playlist that was set here during background processing.
     */
    static Playlist getCurrentPlaylist() {

        return (currentPlaylist);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {

        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish so the file is not left half written; only loading
        // is cancelled here.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
                // Cancel the loader unless it is saving.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Get the filename from the extras.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // The cancel flag is set from onStartCommand on the main thread while this runs on
                // the worker thread; the fields are volatile so the change is seen here.
                if (cancelled || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null) {
                    // Broadcast success.
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_LOADED);
                    localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                    // The playlist itself is passed through the static field,
                    // not through the intent.
                    currentPlaylist = playlist;

                    localIntent.putExtra(EXTRA_FILENAME, filename);

                    // Send the playlist ID to listeners.
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(localIntent);

                    return;
                } else {
                    // Broadcast failure.
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // The status extra tells listeners why loading failed, for example NOT_FOUND,
                    // STALE or ERROR_LOADING as set in loadPlaylist.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(localIntent);

                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist from current cached playlist.
                Playlist currPlaylist = currentPlaylist;

                if (currPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                Playlist playlist = null;
                // The ID is captured before expanding so that error broadcasts name the original
                // playlist even if expansion fails.
                String playlistId = currPlaylist.id;
                // Missing resource IDs default to 0, which is not a valid resource ID, so
                // getStringArray would throw for an omitted extra.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this check, and savePlaylist then reports it as an
                // error.
                boolean saveAfterExpanding = (!("".equals(filename)))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, currPlaylist.id);

                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                                currPlaylist.id,
                                currPlaylist.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descs = resources.getStringArray(descsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The settings, mode, flags and options are copied across so the
                            // expanded playlist keeps those of the cached one.
                            expander.settings = currPlaylist.settings;
                            expander.mode = currPlaylist.mode;
                            expander.flags = currPlaylist.flags;
                            expander.options = currPlaylist.options;

                            // Expand playlist.
                            playlist = expander.expand(files, titles, descs, trackTypes).build();
                        }
                    }
                }

                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told about the expanded playlist, which then replaces the
                    // cache below.
                    AudioService.onPlaylistExpanded(playlist);

                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                    // Replace current playlist with expanded playlist.
                    currentPlaylist = playlist;

                    // Send the playlist ID to listeners.
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(localIntent);

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }

                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; setting it here first means status checks see
                // SAVING before the null checks run.
                setStatus(PlaylistStatus.SAVING);

                // Get the filename from the extras.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Cancel is handled here, on the main thread, because onHandleIntent processes
                // intents one at a time and would only reach this one after the current job ends.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf ends the service after the current work, and onDestroy cancels any
                // loader or expander still running.
                stopSelf();
            }
        }

        return (super.onStartCommand(intent, flags, startId));
    }

    private Playlist loadPlaylist(
            final String filename,
            final long maxAgeMillis) {

        Playlist playlist = null;

        // Create loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long timeCurr = System.currentTimeMillis();

                // Load.
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return (playlist);
                }

                // Example: a file stamped 90,000,000 ms before now is stale against the one-day
                // default of 86,400,000 ms; a negative age means the timestamp is in the future
                // and is also rejected.
                long fileAge = timeCurr - loader.timestamp;

                if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return (playlist);
                }

                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

                return (playlist);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }
}
