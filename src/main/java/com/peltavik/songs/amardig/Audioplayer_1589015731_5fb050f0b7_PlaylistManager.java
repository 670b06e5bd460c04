/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a backup file through
 * Playlist.PlaylistLoader into the static loadedPlaylist. An expand rebuilds that playlist from
 * four string-array resources through Playlist.PlaylistExpander and may then save it, and a save
 * writes loadedPlaylist to a file. setStatus keeps each status in a field and commits it to shared
 * preferences, where the static getStatus helpers read it. A CANCEL request is handled in
 * onStartCommand on the main thread, and onDestroy also cancels running work.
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

public class Audioplayer_1589015731_5fb050f0b7_PlaylistManager extends IntentService {

    /**
     * Every action, broadcast and extra key in this class starts with this prefix, which
     * getActionPrefix hands out.
     */
    private static final String ACTION_PREFIX = "com.peltavik.songs.amardig.PlaylistManager.";

    public Audioplayer_1589015731_5fb050f0b7_PlaylistManager() {
        super("Audioplayer_1589015731_5fb050f0b7_PlaylistManager");
        // Only the in-memory field is set here; the persisted status read by getStatus keeps
        // whatever the last setStatus committed.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589015731_5fb050f0b7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 switches off the age check in loadPlaylistFromLocalFile, so this
        // intent loads the file however old it is; without this extra onHandleIntent would default
        // to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a backup file, but only if the backup file is less than a given number of milliseconds
     * old.
     * 
     * @param filename
     *            the name of a local file
     * @param maxAgeMillisecs
     *            if the given file is older than this number of milliseconds, we consider it too old; give a negative number
     *            if the age is to be ignored
     * @return Playlist instance, or null if it could not be loaded
     */
    private Playlist loadPlaylistFromLocalFile(String filename, long maxAgeMillisecs) {
    	// Status on return: FRESH with a playlist; STALE, NOT_FOUND or ERROR_LOADING with null; or
    	// left at LOADING from onHandleIntent with null when the loader was cancelled without
    	// failing.
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            	// The clock is read before the load, so the time spent reading the file does not
            	// count toward its age.
            	long now = System.currentTimeMillis();
            	loader.load(this, filename);
            	if (!loader.isCancelled() && !loader.hasFailed()) {
            		long ageInMillisec = now - loader.creationTime;
            		// A limit of zero or below skips the check, and a creation time later than now
            		// also counts as stale. Example: with the 86,400,000 ms default, a file
            		// created 90,000,000 ms ago gives STALE and null.
            		if (maxAgeMillisecs > 0 && (ageInMillisec < 0 || ageInMillisec > maxAgeMillisecs)) {
            			// old file
		            	setStatus(PlaylistStatus.STALE);
		            	return playlist;
		            }
	                playlist = loader.toPlaylist(this);
	                setStatus(PlaylistStatus.FRESH);
	                AudioService.playlistLoaded(playlist);
            	}
            	else if (loader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            }
            catch (FileNotFoundException fnfe) {
            	// A missing file is reported as NOT_FOUND, while any other IOException becomes
            	// ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
            	ioe.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the committed preference rather than an instance field, so it works from any
     * component; it gives UNKNOWN when nothing is stored. The stored text must be a PlaylistStatus
     * name as putStatus writes it, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(PREF_STATUS)) {
    			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Replaces the static playlist that ACTION_EXPAND and ACTION_SAVE read; a static outlives any
     * single service instance.
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
	
	private void savePlaylist(Playlist playlist, String filename) {
		// With nothing loaded, or a null or empty filename, the save ends in ERROR_SAVING and an
		// ERROR broadcast that carries the filename when it is not null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
            	loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
        		// The SAVED broadcast goes out only after save returned without an IOException.
        		sendPlaylistSaved(filename);
            }
            catch (IOException ioe) {
            	ioe.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_SAVING);
            	sendError(filename, null);
            }
        }
	}

	/**
	 * The field feeds sendError and the NOT_LOADED broadcast, and the preference feeds the static
	 * is... helpers, so routing every change through here keeps the two in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void sendPlaylistSaved(String playlistName) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so getStatus sees the new value as soon as setStatus returns.
     */
    private void putStatus(String key, PlaylistStatus status) {
    	SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
        		editor.putString(key, status.name());
        		editor.commit();
    		}
    	}
    }
    
	/**
	 * The STATUS extra comes from the status field, so callers set the failing status first; the
	 * filename and id extras are added only when they are not null.
	 */
	private void sendError(String playlistName, String playlistId) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistName != null) {
            intent.putExtra(EXTRA_FILENAME, playlistName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


	/**
	 * Set by a CANCEL intent and never cleared, so it stays true for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;
    
    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    
	private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Written on the worker thread and read in onDestroy, which uses it to leave a running save
     * alone.
     */
    private volatile PlaylistStatus status;
    
    /**
     * Created in onCreate, which the IntentService runs before any onHandleIntent, so each send
     * method can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    @Override
    public void onCreate() {
        super.onCreate();
        // Get a local broadcast manager instance
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Returns the playlist kept by the last successful load or expand, or one given to
     * setLoadedPlaylist; it is null before any of these.
     */
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they report the last status that any instance
     * committed.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a SAVE queued after an
     * EXPAND saves the expanded playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// LOADING is committed first so that isLoadingOrExpanding reports true while the file
        	// is read.
        	setStatus(PlaylistStatus.LOADING);
            final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
            // The default when the extra is absent is 24*60*60*1000 = 86,400,000 ms, one day.
            final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
            if (playlistName == null || "".equals(playlistName)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(playlistName, null);
            	return;
            }
            Playlist playlist = loadPlaylistFromLocalFile(playlistName, maxAgeInMilliSecs);
            // Cancellation wins over any result. The instance flag, a cancelled loader or a
            // cancelled expander left from an earlier expand in this instance each give
            // CANCELLED_LOADING, even when a playlist came back.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(playlistName, null);
            }
            else if (playlist != null) {
                // Fire LOCAL broadcast; we can do this if only receivers belong to this process
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static is replaced before the broadcast so that receivers calling
                // getLoadedPlaylist get the new playlist.
                loadedPlaylist = playlist;
                localIntent.putExtra(EXTRA_FILENAME, playlistName);
                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(localIntent);
            }
            else {
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // By this point status has been set to NOT_FOUND, ERROR_LOADING or STALE by the
                // loader.
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, playlistName);
                // Broadcasts the Intent to notify that the playlist couldn't be loaded.
                broadcastManager.sendBroadcast(localIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever the last load, expand or setLoadedPlaylist left in the
            // static, so something must be loaded first; otherwise it reports ERROR_EXPANDING with
            // no filename or id.
            Playlist playlist = loadedPlaylist;
            final Playlist sourcePlaylist = playlist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
            }
            else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }
            // Each resource id defaults to 0 when missing, and Resources.getStringArray throws
            // Resources.NotFoundException for an id that does not exist, so callers need to send
            // all four ids.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off whatever the flag says. A missing (null) filename
            // does not, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            String[] files = null;
            String[] titles = null;
            String[] descriptions = null;
            String[] trackTypes = null;
            Resources resources = null;
            // Once the cancel flag is set, this instance refuses every later expand.
            if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlist.id);
                playlist = null;
                return;
            }
            else if (playlist != null && (resources = getResources()) != null) {
                // The expander starts from the playlist's id and name and is given its
                // description, version, author and category, so the built playlist carries this
                // metadata next to what expand makes from the four arrays.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                    files = resources.getStringArray(filesResId);
                    titles = resources.getStringArray(titlesResId);
                    descriptions = resources.getStringArray(descriptionsResId);
                    trackTypes = resources.getStringArray(trackTypesResId);
                    expander.description = playlist.description;
                    expander.version = playlist.version;
                    expander.author = playlist.author;
                    expander.category = playlist.category;
                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
                else {
                    playlist = null;
                }
            }
            else {
                playlist = null;
            }
            // A cancelled expander takes precedence over a built playlist, because onStartCommand
            // or onDestroy can cancel it on the main thread while expand or build is running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistId);
            }
            else if (playlist != null) {
            	// The order is status, AudioService, static, broadcast, then the optional save. A
            	// failed save sets ERROR_SAVING after EXPANDED has already been broadcast.
            	setStatus(PlaylistStatus.EXPANDED);
                // notify service
            	AudioService.playlistExpanded(playlist);
                // Fire LOCAL broadcast; we can do this if only receivers belong to this process
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = playlist;
                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(localIntent);
                if (saveAfterExpanding) {
                	savePlaylist(playlist, filename);
                }
            }
            else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist; with no loaded playlist or no
            // filename the save ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }


	/**
	 * A running load is cancelled unless the status is SAVING, so a save in progress is left to
	 * finish; a running expand or build is cancelled in either case.
	 */
	@Override
    public void onDestroy() {
        // cancel loading unless we're saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
            expander.cancel();
        }
		super.onDestroy();
    }

	/**
	 * Runs on the main thread as soon as the intent arrives, before the intent is queued for
	 * onHandleIntent, which lets CANCEL reach work the worker thread is doing now. The CANCEL
	 * intent still goes to super and is queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
    				expander.cancel();
                }
                stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}


    //
    // Dynamic Broadcast Intents
    //

	// Defines a custom Intent action
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    /**
     * Carries the STATUS and FILENAME extras.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    	"com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
   /**
    * Carries only PLAYLIST_ID, and receivers get the playlist itself from getLoadedPlaylist.
    */
   public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Carries the FILENAME that was written.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Carries STATUS, plus FILENAME and PLAYLIST_ID only when they are known. A load that fails on
     * the file itself sends PLAYLIST_NOT_LOADED instead.
     */
    public static final String BROADCAST_ERROR =
        "com.peltavik.songs.amardig.PlaylistManager.broadcast.ERROR";
    
    //
    // Static Intent Actions
    //

    public static final String ACTION_LOAD =
        "com.peltavik.songs.amardig.PlaylistManager.action.LOAD";
    
    /**
     * Needs a loaded playlist and the four *_RES_ID extras; FILENAME and SAVE_AFTER_EXPANDING are
     * optional.
     */
    public static final String ACTION_EXPAND =
        "com.peltavik.songs.amardig.PlaylistManager.action.EXPAND";
    
    /**
     * Saves the playlist that getLoadedPlaylist would return to the file named by FILENAME.
     */
    public static final String ACTION_SAVE =
        "com.peltavik.songs.amardig.PlaylistManager.action.SAVE";
    
    public static final String ACTION_CANCEL =
        "com.peltavik.songs.amardig.PlaylistManager.action.CANCEL";
    
    //
    // Static Intent Extra keys
    //

    public static final String EXTRA_STATUS =
            "com.peltavik.songs.amardig.PlaylistManager.extra.STATUS";
    
    public static final String EXTRA_FILENAME =
        "com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME";
    
    /**
     * Read only for ACTION_LOAD; a value of zero or below ignores the file's age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.peltavik.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_PLAYLIST_ID =
        "com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String EXTRA_FILES_RES_ID =
        "com.peltavik.songs.amardig.PlaylistManager.extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID =
        "com.peltavik.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.peltavik.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.peltavik.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.peltavik.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    
    //
    // Other static variables
    //

    private static Playlist loadedPlaylist;

    // Name of shared preferences
    private static final String PLAYLIST_PREFERENCES = "com.peltavik.songs.amardig.Audioplayer_1589015731_5fb050f0b7.PlaylistManager";
    /**
     * The key under which setStatus stores the PlaylistStatus name in the preferences file named
     * above.
     */
    private static final String PREF_STATUS = "STATUS";
    
}
