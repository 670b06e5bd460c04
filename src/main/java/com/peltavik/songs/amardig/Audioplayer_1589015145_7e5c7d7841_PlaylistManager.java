/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Every step records a status in a volatile field and in
 * SharedPreferences, so the static helpers can read it from any context even after this instance
 * has stopped. Loaded or expanded playlists go into the static currentPlaylist, which the expand
 * and save actions read, so a playlist must be set before either can succeed. Cancel intents are
 * handled in onStartCommand on the main thread, where they flag the loader or expander that the
 * worker thread is using.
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

public class Audioplayer_1589015145_7e5c7d7841_PlaylistManager extends IntentService {

    // Actions
    public static final String PlaylistManager_ACTION_LOAD = "com.peltavik.songs.amardig.PlaylistManager.action.LOAD";
    public static final String PlaylistManager_ACTION_EXPAND = "com.peltavik.songs.amardig.PlaylistManager.action.EXPAND";
    public static final String PlaylistManager_ACTION_SAVE = "com.peltavik.songs.amardig.PlaylistManager.action.SAVE";
    public static final String PlaylistManager_ACTION_CANCEL = "com.peltavik.songs.amardig.PlaylistManager.action.CANCEL";

    public static final String PlaylistManager_BROADCAST_PLAYLIST_LOADED = "com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED = "com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PlaylistManager_BROADCAST_PLAYLIST_EXPANDED = "com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PlaylistManager_BROADCAST_PLAYLIST_SAVED = "com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PlaylistManager_BROADCAST_ERROR = "com.peltavik.songs.amardig.PlaylistManager.broadcast.ERROR";

    // Parameters
    public static final String PlaylistManager_EXTRA_FILENAME = "com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME";
    public static final String PlaylistManager_EXTRA_PLAYLIST_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PlaylistManager_EXTRA_MAX_AGE_MILLISECS = "com.peltavik.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PlaylistManager_EXTRA_FILES_RES_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.FILES_RES_ID";
    public static final String PlaylistManager_EXTRA_TITLES_RES_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PlaylistManager_EXTRA_TRACK_TYPES_RES_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING = "com.peltavik.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // broadcast params
    public static final String PlaylistManager_EXTRA_STATUS = "com.peltavik.songs.amardig.PlaylistManager.extra.STATUS";

    /**
     * The action, broadcast and extra constants above all start with this string, so a receiver
     * can match on it.
     */
    public static String getActionPrefix() {
        return "com.peltavik.songs.amardig.PlaylistManager.";
    }

    // to share the status etc across activity restarts ...
    public static final String PlaylistManager_STATUS_KEY = "com.peltavik.songs.amardig.Audioplayer_1589015145_7e5c7d7841.PlaylistManager";
    public static final String PlaylistManager_STATUS_FIELD = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with the rest of the process
     * through the getter and setter.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a cancel intent in onStartCommand; the load and expand branches check
     * it.
     */
    private volatile boolean cancelled;

    // for loading etc
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1589015145_7e5c7d7841_PlaylistManager() {
	super("Audioplayer_1589015145_7e5c7d7841_PlaylistManager");
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a live service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
	
    static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values come from
     * PlaylistStatus.name(), so valueOf matches them as long as the enum constants keep their
     * names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = context.getSharedPreferences(PlaylistManager_STATUS_KEY, 0);
	if (prefs != null && prefs.contains(PlaylistManager_STATUS_FIELD)) {
	    status = PlaylistStatus.valueOf(prefs.getString(PlaylistManager_STATUS_FIELD, status.name()));
	}
	return status;
    }

    static void setCurrentPlaylist(Playlist current) {
	currentPlaylist = current;
    }
    
    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, because that check runs only when
     * the limit is above 0.
     */
    static Intent createLoadIntent(Context context, String filePath) {

	Intent intent = new Intent(PlaylistManager_ACTION_LOAD, null, context,
			Audioplayer_1589015145_7e5c7d7841_PlaylistManager.class);
	intent.putExtra(PlaylistManager_EXTRA_FILENAME, filePath);
	intent.putExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 0L); // no
								      // limit
								      // on age
	return intent;
    }

    @Override
    public void onCreate() {
	super.onCreate();
	// The broadcast helpers all use this, and onCreate runs before any intent is handled.
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	// abort any ongoing loads in progress
	if (status != PlaylistStatus.SAVING) {
	    if (loader != null) {
		if (loader.isPending() || loader.isRunning()) {
		    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
	    }
	}
	// else - don't cancel saving just because we are being destroyed
	if (expander != null) {
	    if (expander.isPending() || expander.isRunning()) {
		expander.cancel();
	    }
	}

	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    final String action = intent.getAction();
	    if (PlaylistManager_ACTION_LOAD.equals(action)) {
		setStatus(PlaylistStatus.LOADING);
		final String filePath = intent
				.getStringExtra(PlaylistManager_EXTRA_FILENAME);
		// If the extra is absent the default limit is one day: 1000 × 60 × 60 × 24 = 86,400,000
		// ms.
		long maxAgeMillisecs = intent.getLongExtra(
			PlaylistManager_EXTRA_MAX_AGE_MILLISECS,
			1000L * 60L * 60L * 24L);
		// A null or empty path ends as ERROR_LOADING without touching the store.
		if (filePath == null || "".equals(filePath)) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filePath, null);
		}
		else {
		    Playlist playlist = loadPlaylist(filePath, maxAgeMillisecs);
		    // Cancellation is checked before the result, so a playlist built just before a cancel
		    // is discarded and CANCELLED_LOADING is reported instead.
		    if (cancelled
			|| loader != null && loader.isCancelled()
			|| expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filePath, null);
		    }
		    else if (playlist != null) {
			handlePlaylistIfPresent(playlist, filePath);
		    }
		    else {
			// The status sent with this broadcast (STALE, NOT_FOUND or ERROR_LOADING, as set by
			// loadPlaylist) tells receivers why no playlist came back.
			broadcastPlaylistNotLoaded(filePath);
		    }
		}
	    }
	    else if (PlaylistManager_ACTION_EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		// do the expansion of the currentPlaylist using the files,
		// titles, descriptions and track types passed in
		Playlist current = getCurrentPlaylist();
		Playlist newPlaylist = null;
		String playlistId = null;
		int filesResId = 0;
		int titlesResId = 0;
		int descriptionsResId = 0;
		int trackTypesResId = 0;
		String filePath = null;
		boolean saveAfterExpanding = false;
		Resources res = null;
		if (current != null) {
		    playlistId = current.id;
		    // All four resource ids must be passed, because each is looked up with getStringArray
		    // below.
		    filesResId = intent.getIntExtra(PlaylistManager_EXTRA_FILES_RES_ID, 0);
		    titlesResId = intent.getIntExtra(PlaylistManager_EXTRA_TITLES_RES_ID, 0);
		    descriptionsResId = intent.getIntExtra(PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID, 0);
		    trackTypesResId = intent.getIntExtra(PlaylistManager_EXTRA_TRACK_TYPES_RES_ID, 0);
		    filePath = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
		    // A null filename passes this check; savePlaylist then reports ERROR_SAVING for it.
		    saveAfterExpanding = !"".equals(filePath) &&
			intent.getBooleanExtra(PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING, false);
		}
		else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, playlistId);
		    return;
		}
		if (cancelled) {
		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, current.id);
		    return;
		}
		else if ((res = current != null ? getResources() : null) != null) {
		    // The new playlist keeps the id and name of the current one, and the lines after copy
		    // its description, artist, genre and cover art.
		    this.expander = new Playlist.PlaylistExpander(current.id, current.name);
		    if (this.expander != null) {
			String[] expansionFiles = res.getStringArray(filesResId);
			String[] expansionTitles = res.getStringArray(titlesResId);
			String[] expansionDescriptions = res.getStringArray(descriptionsResId);
			String[] expansionTrackTypes = res.getStringArray(trackTypesResId);
			expander.description = current.description;
			expander.artist = current.artist;
			expander.genre = current.genre;
			expander.coverArt = current.coverArt;
			// The four arrays are passed in parallel as files, titles, descriptions and track
			// types.
			newPlaylist = expander.addTracks(expansionFiles, 
						     expansionTitles, 
						     expansionDescriptions,
						     expansionTrackTypes).build();
		    }
		}
		// The expander may have been cancelled from the main thread while it was building; that
		// case takes priority over a built playlist.
		if (this.expander != null && this.expander.isCancelled()) {
		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, playlistId);
		}
		else if (newPlaylist != null) {
		    // The service is told first, then the broadcast goes out, which also makes the result
		    // the current playlist. The optional save runs last, so its SAVING and SAVED statuses
		    // replace EXPANDED.
		    setStatus(PlaylistStatus.EXPANDED);
		    // The service is handed the new playlist, which the broadcast carries too.
		    AudioService.onPlaylistExpanded(newPlaylist);
		    broadcastPlaylistExpanded(newPlaylist);
		    if (saveAfterExpanding) {
			savePlaylist(newPlaylist, filePath);
		    }
		}
		else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, playlistId);
		}
	    }
	    else if (PlaylistManager_ACTION_SAVE.equals(action)) {
		// Saves whatever getCurrentPlaylist holds; if nothing has been loaded or expanded,
		// savePlaylist reports ERROR_SAVING.
		setStatus(PlaylistStatus.SAVING);
		final Playlist current = getCurrentPlaylist();
		final String filePath = intent
				.getStringExtra(PlaylistManager_EXTRA_FILENAME);
		savePlaylist(current, filePath);
	    }
	    else if (PlaylistManager_ACTION_CANCEL.equals(action)) {
		// cancelling is handled in onStartCommand
	    }
	}
    }

    /**
     * The current status is included so receivers can tell an error from a cancellation. The path
     * and id extras are added only when they are non-null.
     */
    private void broadcastError(String filePath, String playlistId) {
	Intent broadcast = new Intent();
	broadcast.setAction(PlaylistManager_BROADCAST_ERROR);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	broadcast.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
	if (filePath != null) {
	    broadcast.putExtra(PlaylistManager_EXTRA_FILENAME, filePath);
	}
	if (playlistId != null) {
	    broadcast.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlistId);
	}
	broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filePath) {
	Intent broadcast = new Intent();
	broadcast.setAction(PlaylistManager_BROADCAST_PLAYLIST_SAVED);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	broadcast.putExtra(PlaylistManager_EXTRA_FILENAME, filePath);
	broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(String filePath) {
	Intent broadcast = new Intent();
	broadcast.setAction(PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED);
	broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	broadcast.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
	broadcast.putExtra(PlaylistManager_EXTRA_FILENAME, filePath);
	broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit() writes to disk before returning, so a readStatus call made right after setStatus
     * sees the new value.
     */
    private void saveStatus(String field, PlaylistStatus status) {
	SharedPreferences prefs = getSharedPreferences(PlaylistManager_STATUS_KEY, 0);
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString(field, status.name());
		editor.commit();
	    }
	}
    }

    /**
     * The field feeds the broadcasts from this instance, and the preference feeds the static
     * readers.
     */
    private void setStatus(PlaylistStatus status){
	this.status = status;
	saveStatus(PlaylistManager_STATUS_FIELD, status);
    }

    /**
     * Returns a playlist only when the stored data is fresh; every other outcome returns null and
     * leaves a status for the caller. With the one-day default, data saved 2 hours ago (age
     * 7,200,000 ms) builds as FRESH. Data saved 25 hours ago (age 90,000,000 ms) is STALE.
     */
    private Playlist loadPlaylist(final String filePath, long maxAgeMilliSeconds) {

	loader = new Playlist.PlaylistStore();

	Playlist playlist = null;
	if (loader != null) {
	    try {
		// The time is taken before the load, so the time spent loading does not count toward the
		// age.
		final long now = System.currentTimeMillis();
		loader.load(this, filePath);
		// while it is loading - execution is blocked here
		// unless the cancel() is called from another thread
		if (!loader.isCancelled() && !loader.isFailed()) {
			final long loadTimeMS = loader.savedTimeMillis;
		    // you can specify max acceptable age of the
		    // loadTimeMS (in MSecs)
		    final long ageMS = now - loadTimeMS;
		    // A negative age, meaning a saved time later than now, is also treated as stale when a
		    // limit is set.
		    if (maxAgeMilliSeconds > 0 && (ageMS < 0 || ageMS > maxAgeMilliSeconds)) {
			// it is older than that
			setStatus(PlaylistStatus.STALE);
		    }
		    else {
			// read and build the Playlist from the saved data
			playlist = loader.buildPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		    }
		}
		else if (loader.isFailed()) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    }
	    catch (FileNotFoundException fileException) {
		// cache file didn't exist
		setStatus(PlaylistStatus.NOT_FOUND);
	    }
	    catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}

	return playlist;

    }

    /**
     * Rejects a null playlist or a null or empty path with ERROR_SAVING. Otherwise it wraps the
     * playlist in a new store held in loader, so onDestroy sees a SAVING status and lets the write
     * finish.
     */
    private void savePlaylist(final Playlist playlist, final String filePath) {
	if (playlist == null || filePath == null || "".equals(filePath)) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filePath, null);
	}
	else {
	    setStatus(PlaylistStatus.SAVING);
	    loader = new Playlist.PlaylistStore(playlist);
	    if (loader == null) {
		return;
	    }
	    else {
		try {
		    // save data to a file - the PlaylistStore can later
		    // rebuild a Playlist from the saved data
		    loader.save(this, filePath);
		    setStatus(PlaylistStatus.SAVED);
		    broadcastPlaylistSaved(filePath);
		}
		catch (IOException e) {
		    e.printStackTrace();
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filePath, null);
		}
	    }
	}
    }

    /**
     * The current playlist is set before the broadcast is sent, so receivers that call
     * getCurrentPlaylist get the newly loaded one.
     */
    private void handlePlaylistIfPresent(Playlist playlist, String filePath) {
	if (playlist != null) {
	    Intent broadcast = new Intent();
	    broadcast.setAction(PlaylistManager_BROADCAST_PLAYLIST_LOADED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    setCurrentPlaylist(playlist);
	    if (filePath != null) {
		broadcast.putExtra(PlaylistManager_EXTRA_FILENAME, filePath);
	    }
	    broadcast.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(broadcast);
	}
    }

    /**
     * As with loading, the expanded playlist becomes current before receivers are notified.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
	if (playlist != null) {
	    Intent broadcast = new Intent();
	    broadcast.setAction(PlaylistManager_BROADCAST_PLAYLIST_EXPANDED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    setCurrentPlaylist(playlist);
	    broadcast.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(broadcast);
	}
    }

    /**
     * Runs on the main thread, so a cancel can reach a load or expansion that is blocked on the
     * worker thread. Every intent, including the cancel, is then passed to super, which queues it
     * for onHandleIntent.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
	if (intent != null) {
	    final String action = intent.getAction();
	    if (PlaylistManager_ACTION_CANCEL.equals(action)) {
		cancelled = true;
		if (loader != null) {
		    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if (expander != null) {
		    expander.cancel();
		}
		// After flagging the cancellation, the service asks itself to stop, which leads to
		// onDestroy.
		stopSelf();
	    }
	}
	return super.onStartCommand(intent, flags, startId);
    }

}
