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
 * The PlaylistManager loads, expands and saves Playlists. It is implemented
 * as an IntentService so that the work runs off the UI thread.
 */
public class Audioplayer_1589015226_0ac85cee2d_PlaylistManager extends IntentService {

	/**
	 * Current status of the playlist load/expand/save operation
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Reads or writes the playlist definition
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Expands the playlist's tracks from resource arrays
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Broadcast manager, to communicate results back to Activities
	 */
	private LocalBroadcastManager broadcaster;
	
	
	/**
	 * Playlist instance currently held in memory
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The SharedPreferences file for the status is named by this string, so renaming it loses any
	 * stored status and readStatus reports UNKNOWN.
	 */
	private static final String PACKAGE_WITH_CLASS = "com.peltavik.songs.amardig.Audioplayer_1589015226_0ac85cee2d.PlaylistManager";
	
	private static final String ACTION_PREFIX = PACKAGE_WITH_CLASS + ".";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.peltavik.songs.amardig.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private volatile boolean cancelled;

	
	public Audioplayer_1589015226_0ac85cee2d_PlaylistManager() {
		super("Audioplayer_1589015226_0ac85cee2d_PlaylistManager");
	}

	/**
	 * Creates an intent to start playlist loading in the background.
	 * 
	 * @param context to use when creating intent
	 * @param filename to load
	 * @return configured intent, ready to start or broadcast
	 */
    static Intent createLoadIntent(Context context, String filename) {
		Intent commandIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589015226_0ac85cee2d_PlaylistManager.class);
		commandIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
		// accepts a playlist of any age.
		commandIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return commandIntent;
	}
	
	/**
	 * Loads the Playlist definition from a file or changes its status to an error state.
	 * This method is only called from the main load event handler.
	 * 
	 * @param filename file to load
	 * @param maxAgeMillis the playlist's timestamp must be after this value (download time - max age)
	 * @return the loaded playlist, or null
	 */
		private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		 Playlist playlist = null;
		 loader = new Playlist.PlaylistLoader();
		 if (loader == null) 
			 return null;
		 try {
			 long downloadTime = System.currentTimeMillis();
			 loader.load(this, filename);
			 // A cancelled load returns null without setting a status, so the status stays
			 // LOADING unless the caller sets one; a failed load sets ERROR_LOADING.
			 if (loader.isCancelled() || loader.isFailed()) {
				 if (loader.isFailed())
					 setStatus(PlaylistStatus.ERROR_LOADING);
				 return null;
			 }
			 long age = downloadTime - loader.timestamp;
			 // A negative age means the stored timestamp lies after the load started; with a
			 // positive max age that also counts as stale.
			 if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				 setStatus(PlaylistStatus.STALE);
				 return null;
			 }
			 playlist = loader.getPlaylist(this);
			 setStatus(PlaylistStatus.FRESH);
			 // The status is set to FRESH before AudioService hears of the playlist, so a reader
			 // polling the stored status already sees success.
			 AudioService.onPlaylistLoaded(playlist);
		 } catch (FileNotFoundException e) {
			 setStatus(PlaylistStatus.NOT_FOUND);
		 } catch (IOException e) {
			 e.printStackTrace();
			 setStatus(PlaylistStatus.ERROR_LOADING);
		 }
		 return playlist;
	 }

	 /**
	  * Reads the current status of the Playlist Manager (e.g., for inspecting from the Activities),
	  * or returns UNKNOWN
	  * 
	  * @param ctx to use for retrieving preferences
	  * @return current status
	  */
	 static PlaylistStatus readStatus(ContextWrapper ctx) {
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;
		 SharedPreferences prefs = ctx.getSharedPreferences(PACKAGE_WITH_CLASS, Context.MODE_PRIVATE);
		 if (prefs != null && prefs.contains("STATUS"))
			 status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		 return status;
		 
	 }

	 public static String getActionPrefix() {
		 return ACTION_PREFIX;
	 }

	 static void setCurrentPlaylist(Playlist playlist) {
		 Audioplayer_1589015226_0ac85cee2d_PlaylistManager.currentPlaylist = playlist;
	 }

	 
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or missing filename or playlist fails at once with ERROR_SAVING and no file
		// access.
		if (playlist == null || filename == null || "".equals(filename)) {
			 setStatus(PlaylistStatus.ERROR_SAVING);
			 broadcastError(filename, null);
			 return;
		}
		setStatus(PlaylistStatus.SAVING);
		 // Set up the loader instance
		 loader = new Playlist.PlaylistLoader(playlist);
		 if (loader == null) 
			 return;
		 try {
			 loader.save(this, filename);
			 setStatus(PlaylistStatus.SAVED);
			 broadcastPlaylistSaved(filename);
			 return;
		 } catch (IOException e) {
			 e.printStackTrace();
		 }
		 setStatus(PlaylistStatus.ERROR_SAVING);
		 broadcastError(filename, null);
	 }

	 /**
	 * Modifies the status of the Service and stores it in shared preferences,
	 * so activities can access it between being paused and resumed.
	 * 
	 * @param newStatus to change the service status to
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		writeStatusPref("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
        // Broadcast a completed save action
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(resultIntent);
	}

	private void writeStatusPref(String key, PlaylistStatus newStatus) {
		 SharedPreferences prefs = getSharedPreferences(PACKAGE_WITH_CLASS, Context.MODE_PRIVATE);
		 if (prefs != null) {
			 SharedPreferences.Editor editor = prefs.edit();
			 if (editor != null) {
				editor.putString(key, newStatus.name());
				// The write is synchronous so that a status read from another component right
				// after sees the new value.
				editor.commit();
			 }
		 }
	}
	
	 /**
	  * Broadcasts an error carrying the current status, and the filename and
	  * playlist ID when they are given.
	  * 
	  * @param filename of the Playlist, or null
	  * @param playlistId of the Playlist, or null
	  */
	private void broadcastError(String filename, String playlistId) {
	    Intent resultIntent = new Intent();
	    resultIntent.setAction(ACTION_ERROR);
	    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    resultIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
		    resultIntent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcaster.sendBroadcast(resultIntent);
	}

	
	/**
	 * Returns the Playlist instance that is in memory, or null if one has not been loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		 return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * This execution state is not tied to any particular Service instance, but
	 * instead keys off a stored preference.
	 * 
	 * @param ctx in which to look up the stored status
	 * @return true if loading or expanding just started or is under way, false if the Service
	 * is finished (or hasn't been started).
	 */
	 static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		 PlaylistStatus status = readStatus(ctx);
		 return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	 }

	/**
	 * This execution state is not tied to any particular Service instance, but
	 * instead keys off a stored preference.
	 * 
	 * @param ctx in which to look up the stored status
	 * @return true if saving or expanding just started or is under way, false if the Service
	 * is finished (or hasn't been started).
	 */
	 static boolean isSavingOrExpanding(ContextWrapper ctx) {
		 PlaylistStatus status = readStatus(ctx);
		 return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	 }

	 @Override
	    public void onCreate() {
	        super.onCreate();
	        broadcaster = LocalBroadcastManager.getInstance(this);
	 }
	 
	 
	 
	 @Override
	    public void onDestroy() {
		 // A save still in progress is left to finish rather than being cancelled while the
		 // service is destroyed.
		 if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
			 // A save in progress is not cancelled here
			 loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		 if (expander != null && (expander.isBusy() || expander.isPending()))
			 expander.cancel();
		 super.onDestroy();
	 }

	
	    
	 @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Mark that loading has started
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than one day (or timestamped in the future)
				// is reported STALE.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Check for a cancellation requested while loading
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
					    broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
				       // Broadcast a completed load action
			           Intent resultIntent = new Intent();
			           resultIntent.setAction(ACTION_PLAYLIST_LOADED);
			           resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			           // The in-memory playlist is replaced only on success; a failed load keeps
			           // whatever playlist was held before.
			           currentPlaylist = playlist;
			           resultIntent.putExtra(EXTRA_FILENAME, filename);
			           resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			           broadcaster.sendBroadcast(resultIntent);
					}
					else { // null playlist
						 Intent resultIntent = new Intent();
						 resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						 resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						 // The status sent here is whatever loadPlaylist last set, such as STALE,
						 // NOT_FOUND or ERROR_LOADING.
						 resultIntent.putExtra(EXTRA_STATUS, status.name());
						 resultIntent.putExtra(EXTRA_FILENAME, filename);
						 broadcaster.sendBroadcast(resultIntent); 
					}
				} // end if (filename != null && !"".equals(filename))
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				    broadcastError(filename, null);
				}
			} // end if (ACTION_LOAD.equals(action))
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
            	// Resource ids default to 0 when missing; getStringArray then throws, because 0 is
            	// never a valid resource id.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saving after expansion needs both the flag and a filename that is not empty; a
            	// null filename passes this test and is rejected later in savePlaylist.
            	boolean save =!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
		            Resources appResources = getResources();            	
		            if (appResources != null) {
			            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title); 
			            if (expander != null) {
			    			String[] files = appResources.getStringArray(filesResId);
			    			String[] titles = appResources.getStringArray(titlesResId);
			    			String[] descriptions = appResources.getStringArray(descriptionsResId);
			    			String[] trackTypes = appResources.getStringArray(trackTypesResId);
			    			Playlist.PlaylistExpander currentExpander = expander;
			    			currentExpander.description = playlist.description;
			    			currentExpander.copyright = playlist.copyright;
			    			currentExpander.author = playlist.author;
			    			currentExpander.language = playlist.language;
			                expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
			            }
		            }
				}
				// The expander from an earlier intent is still held here, so its cancelled state
				// can end this expansion even when none was started this time.
				if (expander != null && expander.isCancelled()) {  // got interrupted
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			    if (expandedPlaylist != null) {
			    	setStatus(PlaylistStatus.EXPANDED);
			    	// AudioService is given the expanded playlist, which replaces currentPlaylist
			    	// just after.
			    	AudioService.onPlaylistExpanded(expandedPlaylist);
			    	// Broadcast a message that we're done expanding the playlist
			        Intent resultIntent = new Intent();
			        resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        currentPlaylist = expandedPlaylist;
			        resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        broadcaster.sendBroadcast(resultIntent);
			        if (save) {
				    	// Playlist expanded; save it back to disk
				    	savePlaylist(expandedPlaylist, filename);
			        }
			    } // end if (expandedPlaylist != null) {
			    else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
			    }
			} // end if (ACTION_EXPAND.equals(action))
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
			} // end if (ACTION_SAVE.equals(action))
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand; do nothing here
			}
		}
	}
	 
    /**
     * Called every time a client starts the service. We're overriding this method
     * so the service knows that it should cancel itself and not process any other intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent works on the worker
				// thread, so this flag and the loader and expander states are how a running job
				// learns of the cancel.
				cancelled = true;
				if (loader != null) 
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				// The flag is never cleared, and stopSelf ends this instance, so intents still
				// queued behind the cancel see a cancelled state.
				stopSelf();
			}
		}
        // The superclass call still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


}
