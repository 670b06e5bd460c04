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
 * Handles intents in a background (worker) thread to load, expand or save playlists.
 */
public class Audioplayer_1589014728_070a95307f_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.peltavik.songs.amardig";
    private static final String APP_NAME = "Audioplayer_1589014728_070a95307f";
    private static final String MGR_NAME = "PlaylistManager";
    /**
     * Preferences file name shared by the static status readers and this service, so both read and
     * write the same status entry.
     */
    private static final String PREFS_NAME = PACKAGE_NAME + "." + APP_NAME + "." + MGR_NAME;
    /**
     * Actions and broadcast messages share this prefix, while extras use only the package and
     * manager names.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + "." + APP_NAME + "." + MGR_NAME + ".";

    /** Loads the playlist from a given file. */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /** 
     * Expands the current playlist with the tracks listed in the given string-array resources.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$

    /** Saves the current playlist in a given file */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
    
    /** Stops any processing that is under way. The service will exit at the first opportunity. */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$
    
    /** Playlist loaded message. */
    private static final String MESSAGE_PLAYLIST_LOADED = ACTION_PREFIX + 
        "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$

    /** Playlist expanded message. */
    private static final String MESSAGE_PLAYLIST_EXPANDED = ACTION_PREFIX + 
        "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$

    /** 
     * Playlist has been saved message. 
     * @see Audioplayer_1589014728_070a95307f_PlaylistManager#EXTRA_FILENAME 
     **/
    private static final String MESSAGE_PLAYLIST_SAVED = ACTION_PREFIX + 
        "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    
    /** 
     * Playlist was not loaded message. 
     * @see Audioplayer_1589014728_070a95307f_PlaylistManager#EXTRA_FILENAME
     **/
    private static final String MESSAGE_PLAYLIST_NOT_LOADED = ACTION_PREFIX + 
        "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    
    /** 
     * Error message. 
     * @see Audioplayer_1589014728_070a95307f_PlaylistManager#EXTRA_STATUS 
     * @see Audioplayer_1589014728_070a95307f_PlaylistManager#EXTRA_FILENAME 
     * @see Audioplayer_1589014728_070a95307f_PlaylistManager#EXTRA_PLAYLIST_ID 
     **/
    private static final String MESSAGE_ERROR = ACTION_PREFIX + 
        "broadcast.ERROR"; //$NON-NLS-1$

    /** Extra for loading and saving: filename of the playlist. */
    private static final String EXTRA_FILENAME = PACKAGE_NAME + "." + MGR_NAME + 
            ".extra.FILENAME"; //$NON-NLS-1$

    /** 
     * Extra with the maximum file age in milliseconds (or 0 if any age is fine). If the file 
     * is older, the playlist is marked stale and not returned.
     **/
    private static final String EXTRA_MAX_FILE_AGE_MILLISECS = PACKAGE_NAME + "." + MGR_NAME + 
            ".extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

    /** Extra: resource id for string-array of files to load (for expanding a playlist). */
    private static final String EXTRA_FILES_RESID = PACKAGE_NAME + "." + MGR_NAME + 
            ".extra.FILES_RES_ID"; //$NON-NLS-1$
    
    /** Extra: resource id for string-array of titles corresponding to extra FILES_RES_ID. */
    private static final String EXTRA_TITLES_RESID = PACKAGE_NAME + "." + MGR_NAME + 
            ".extra.TITLES_RES_ID"; //$NON-NLS-1$
    
    /** Extra: resource id for string-array of descriptions corresponding to extra FILES_RES_ID */
    private static final String EXTRA_DESCRIPTIONS_RESID = PACKAGE_NAME + "." + MGR_NAME + 
            ".extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    
    /** Extra: resource id for string-array of track-types corresponding to extra FILES_RES_ID */
    private static final String EXTRA_TRACK_TYPES_RESID = PACKAGE_NAME + "." + MGR_NAME + 
            ".extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    
    /** Extra: boolean flag indicating whether to save the expanded playlist or not. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + "." + MGR_NAME + 
            ".extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

    /** Extra: playlist id of the currently loaded playlist. */
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "." + MGR_NAME + 
            ".extra.PLAYLIST_ID"; //$NON-NLS-1$
    
    /** Extra: status set when error messages are broadcast. */
    private static final String EXTRA_STATUS = PACKAGE_NAME + "." + MGR_NAME + 
            ".extra.STATUS"; //$NON-NLS-1$

    /** Preferences key under which the manager status is saved. */
    private static final String SAVED_STATUS = "STATUS";

    /** The broadcast manager for this service. */
    private LocalBroadcastManager broadcastManager;
    
    /** Playlist for the current URI (may be stale or not loaded yet). */
    private static volatile Playlist currentPlaylist = null;
    
    /** Current state of things */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** The playlist loader used for loading or saving. */
    private volatile Playlist.PlaylistLoader loader;
    
    /** True if loading or expanding has been cancelled. */
    private volatile boolean cancelled;
    
    /** A playlist expander if expansion is requested. */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Constructor: names the worker thread. 
     **/
    public Audioplayer_1589014728_070a95307f_PlaylistManager() {
        super("Audioplayer_1589014728_070a95307f_PlaylistManager"); //$NON-NLS-1$
    }

    /**
     * Returns the intent needed to start loading the playlist from the given file, accepting 
     * any file age.
     * @param context a valid context.
     * @param filename filename of the playlist.
     * @return the intent to execute to start loading.
     * @see Audioplayer_1589014728_070a95307f_PlaylistManager#EXTRA_FILENAME
     **/
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, 
                Audioplayer_1589014728_070a95307f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check, whereas an intent without this extra gets a default limit
        // of one day in onHandleIntent.
        intent.putExtra(EXTRA_MAX_FILE_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * @return the status of the playlist manager at the last broadcast made.
     * @param context a valid context.
     **/
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The status is read from preferences rather than from a running instance, so it reflects
        // the last value written, even if the service has since stopped.
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(SAVED_STATUS)) {
            final String theStatus = prefs.getString(SAVED_STATUS, PlaylistStatus.UNKNOWN.name());
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(theStatus);
        }
        return result;
    }

    /**
     * @return the prefix used by intent actions in this class.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist.
     * @param p the playlist.
     **/
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // stop loading or expanding if the service is shutting down :-|
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) && ((loader.isLoading() || (loader.isSaving())))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && 
            (expander.isPending() || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the calling thread because onHandleIntent runs queued intents
        // one at a time, and a cancel queued behind a long load would arrive too late.
        boolean shutdown = (intent != null) && ACTION_CANCEL.equals(intent.getAction());
        if (shutdown) {
            // The flag stays set for the life of this instance, so later loads in the same
            // instance also report as cancelled.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String theURI = intent.getStringExtra(EXTRA_FILENAME);
            long maxFileAgeMillisecs = 
                intent.getLongExtra(EXTRA_MAX_FILE_AGE_MILLISECS, 24L * 60 * 60 * 1000);
            if ((theURI == null) || ("".equals(theURI))) { //$NON-NLS-1$
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(theURI, null);
                return;
            }
            final Playlist theLoadedPlaylist = loadPlaylist(theURI, maxFileAgeMillisecs);
            // Cancellation is checked before the result, so a cancelled run reports an error even
            // if a playlist came back.
            if (cancelled || ((loader != null) && (loader.isCancelled())) || 
                ((expander != null) && (expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(theURI, null);
            }
            else if (theLoadedPlaylist == null) {
                // A null result without cancellation means the file was stale, missing or
                // unreadable, and the status extra tells which.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(MESSAGE_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, theURI);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                broadcastPlaylistLoaded(theLoadedPlaylist, theURI);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static field is copied once, so a concurrent setCurrentPlaylist cannot swap the
            // target part-way through.
            final Playlist target = currentPlaylist;
            if (target == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String target_id = target.id;
            // An extra left out defaults to resource id 0, which getStringArray rejects by
            // throwing.
            final int files_resid = intent.getIntExtra(EXTRA_FILES_RESID, 0);
            final int titles_resid = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
            final int descriptions_resid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
            final int track_types_resid = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
            final String outputFile = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off, while a null filename keeps the flag and later
            // fails in savePlaylist with a broadcast error.
            final boolean saveAfterExpansion = "".equals(outputFile) ? 
                    false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            final Playlist theExpandedPlaylist = expandPlaylist(target, files_resid, titles_resid,
                                                  descriptions_resid, track_types_resid);
            if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                // expandPlaylist has already reported the cancellation
                return;
            }
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, target_id);
                return;
            }

            if (theExpandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, target_id);
                return;
            }
            
            // EXPANDED is set before the broadcast, so a receiver that queries getStatus already
            // sees the expansion as done.
            setStatus(PlaylistStatus.EXPANDED);
            
            // tell service that the playlist was expanded
            AudioService.onPlaylistExpanded(theExpandedPlaylist);
            
            broadcastPlaylistExpanded(theExpandedPlaylist);
            if (saveAfterExpansion) {
                // The save runs after the expanded broadcast, so listeners get the expanded
                // playlist even if the save then fails.
                savePlaylist(theExpandedPlaylist, outputFile);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist p = currentPlaylist;
            final String outputFile = intent.getStringExtra(EXTRA_FILENAME);
            // A null current playlist or output file ends in ERROR_SAVING and an error broadcast.
            savePlaylist(p, outputFile);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }
    
    // ---- Static methods ----
    
    /**
     * @return true if a playlist expansion is running.
     **/
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if a playlist is being loaded or it's being expanded.
     **/
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus manStatus = getStatus(context);
        return 
            (manStatus == PlaylistStatus.LOADING) || (manStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if a playlist is being saved or it's being expanded.
     **/
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus manStatus = getStatus(context);
        return 
            (manStatus == PlaylistStatus.SAVING) || (manStatus == PlaylistStatus.EXPANDING);
    }
    
    // ---- Private methods ----

    /**
     * Loads the playlist specified.
     * @param uri the filename of the playlist that needs to be loaded.
     * @param maxAgeMillisecs maximum age in milliseconds above which the playlist is declared 
     * stale and not returned (0 for any age).
     **/
    private Playlist loadPlaylist(final String uri, final long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        
        Playlist result = null;
        try {
            // The time is taken before loading, so a slow load does not add to the measured age.
            final long now = System.currentTimeMillis();
            loader.load(this, uri);
                
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long age = now - loader.timestamp;
                // A timestamp in the future (negative age) also counts as stale, but only when a
                // maximum age is set. For example, a max age of 3600000 with an age of 4000000
                // gives STALE.
                if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    // When the load was cancelled without an exception, result stays null and the
                    // status keeps its earlier value; a failed load sets ERROR_LOADING below.
                    result = null;
                } else {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    // tell service about the loaded playlist
                    AudioService.onPlaylistLoaded(result);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Saves the playlist in the URI specified. If any of the params is invalid or saving 
     * fails, an error is broadcast.
     * @param p the playlist to save. 
     * @param outputURI the URI where to save the playlist.
     * @see Audioplayer_1589014728_070a95307f_PlaylistManager#EXTRA_FILENAME
     **/
    private void savePlaylist(Playlist p, String outputURI) {
        if ((p == null) || (outputURI == null) || ("".equals(outputURI))) { //$NON-NLS-1$
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputURI, null);
            return; 
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader means a cancel arriving during the save targets this saver.
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) {
            return;
        }
        
        try {
            loader.save(this, outputURI);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(outputURI);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputURI, null);
        }
    }

    /**
     * Expands the current playlist and returns an expanded playlist.
     * @param target the target playlist.
     * @param filesResourceid ID of the string array with the file URIs to add.
     * @param titlesResourceid ID of the string array with the file titles to add to the track items.
     * @param descriptionsResourceid ID of the string array with the descriptions to add to the 
     * track items.
     * @param trackTypesResourceid ID of the string array with the types to add to the 
     * track items.
     * @return the expanded playlist, or null if cancelled or not possible.
     **/
    private Playlist expandPlaylist(final Playlist target, final int filesResourceid, 
            final int titlesResourceid, final int descriptionsResourceid, 
            final int trackTypesResourceid) {
        // This error broadcast happens here, and onHandleIntent then returns without a second
        // error for the null result.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, target.id);
            return null;
        }

        if (target == null) {
            return null;
        }

        final Resources r = getResources();
        if (r == null) {
            return null;
        }
        
        expander = new Playlist.PlaylistExpander(target.id, target.title);
        if (expander == null) {
            return null;
        }
        
        final String[] files = r.getStringArray(filesResourceid);
        final String[] titles = r.getStringArray(titlesResourceid);
        final String[] descriptions = r.getStringArray(descriptionsResourceid);
        final String[] trackTypes = r.getStringArray(trackTypesResourceid);
        
        // The expanded copy keeps the target's metadata, and only its tracks are extended.
        expander.author = target.author;
        expander.version = target.version;
        expander.description = target.description;
        expander.language = target.language;

        final Playlist result = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
        return result;
    }

    // ---- Broadcast-related methods ----
    
    /**
     * Sets the status of the manager for persistence (and broadcast).
     * @param theStatus a valid PlaylistStatus value.
     **/
    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;
        // The status is persisted on every change, so the static getStatus readers stay in step
        // with this service.
        saveStatus(SAVED_STATUS, theStatus);
    }
    
    /**
     * Broadcasts that a playlist has been saved.
     * @param filename the playlist that was saved.
     * @see Audioplayer_1589014728_070a95307f_PlaylistManager#EXTRA_FILENAME
     * @see Audioplayer_1589014728_070a95307f_PlaylistManager#MESSAGE_PLAYLIST_SAVED
     **/
    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(MESSAGE_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Saves the status to persistent storage. 
     * @param key the key to save the status under.
     * @param theStatus the status to save.
     **/
    private void saveStatus(final String key, final PlaylistStatus theStatus) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor settingsEditor = prefs.edit();
        if (settingsEditor != null) { 
            settingsEditor.putString(key, theStatus.name());
            // commit writes synchronously, so the status is on disk before the following broadcast
            // goes out.
            settingsEditor.commit();
        }
    }
    
    /**
     * Makes the loaded playlist the current one and broadcasts the event.
     * @param p the loaded playlist.
     * @param filename the file the playlist was loaded from.
     **/
    private void broadcastPlaylistLoaded(Playlist p, String filename) {
        if (p != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(MESSAGE_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced only on success, so a failed load keeps the
            // previous one.
            currentPlaylist = p;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Makes the expanded playlist the current one and broadcasts the event.
     * @param p the expanded playlist.
     **/
    private void broadcastPlaylistExpanded(Playlist p) {
        if (p != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(MESSAGE_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = p;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Broadcasts an error message.
     * @param filename the playlist file (or null if we got a playlist into memory).
     * @param playlistId playlist id if we are not dealing with a file (can be null).
     * @see Audioplayer_1589014728_070a95307f_PlaylistManager#MESSAGE_ERROR
     * @see Audioplayer_1589014728_070a95307f_PlaylistManager#EXTRA_STATUS
     * @see Audioplayer_1589014728_070a95307f_PlaylistManager#EXTRA_FILENAME
     * @see Audioplayer_1589014728_070a95307f_PlaylistManager#EXTRA_PLAYLIST_ID
     **/
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(MESSAGE_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever was set last, so callers must call setStatus before
        // broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * @return the current playlist.
     **/
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
