/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from string-array resources on top of the current
 * one, and SAVE writes the current playlist to a file. Each outcome goes out as a local broadcast
 * carrying a filename, a playlist id or a status name. The status is kept in a field and mirrored
 * into shared preferences, so the static isLoading, isSaving and isExpanding helpers can read it
 * from other components. CANCEL is caught in onStartCommand on the main thread and sets volatile
 * flags that the worker checks between steps.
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

public class Audioplayer_1589015415_cb8fc43ab7_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built from this prefix, and getActionPrefix returns it.
	 */
	private static final String ACTION_PREFIX = "com.peltavik.songs.amardig.PlaylistManager.";
	
	// Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
    // Broadcast Intents
    private static final String IntentPlaylistLoaded = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String IntentPlaylistNotLoaded = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String IntentPlaylistExpanded = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String IntentPlaylistSaved = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String IntentPlaylistError = ACTION_PREFIX + "broadcast.ERROR";
    
    // Extras
    private static final String ExtraFilename = "com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME";
    private static final String ExtraPlaylistID = "com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ExtraMaxAgeMilliseconds = "com.peltavik.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ExtraSaveAfterExpanding = "com.peltavik.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ExtraStatus = "com.peltavik.songs.amardig.PlaylistManager.extra.STATUS";
    private static final String ExtraFilesResourceId = "com.peltavik.songs.amardig.PlaylistManager.extra.FILES_RES_ID";
    private static final String ExtraTitlesResourceId = "com.peltavik.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";
    private static final String ExtraDescriptionsResourceId = "com.peltavik.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String ExtraTrackTypesResourceId = "com.peltavik.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Preferences file that holds the persisted status under the STATUS key; getStatus opens the
     * same file by name from any context.
     */
    private static final String SHARED_PREFS_FILE = "com.peltavik.songs.amardig.Audioplayer_1589015415_cb8fc43ab7.PlaylistManager";
    private static final String STATUS = "STATUS";
    
    /**
     * Written on the worker thread but read or cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile; savePlaylist also replaces it with a loader used for saving.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * setStatus keeps this equal to the persisted value, and sendErrorBroadcast reports it, so the
	 * status must be set before an error broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared in this instance, so from then on every LOAD
	 * is reported as cancelled and every EXPAND stops before building.
	 */
	private volatile boolean cancelled;
		
	/**
	 * Static, so it outlives one service instance; a successful load or expand sets it, as does
	 * setCurrentPlaylist, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1589015415_cb8fc43ab7_PlaylistManager() {
		super("Audioplayer_1589015415_cb8fc43ab7_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	// Called when request to cancel the playlist is received or when the service has completed
	@Override
	public void onDestroy() {
		// Saves in progress are not cancelled
		if (status != PlaylistStatus.SAVING) {
			// Only a loader that is still pending or running is marked cancelled; one that has
			// finished keeps its state.
			if (playlistFile != null &&	(playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, including during a save that follows an
		// expand.
		if (playlistExpander != null &&	(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(ExtraFilename);
				// Without this extra the maximum age is one day; createLoadIntent passes 0, which
				// turns off the age check in loadPlaylist.
				final long maxAgeMilliseconds = intent.getLongExtra(
						ExtraMaxAgeMilliseconds, DateUtils.DAY_IN_MILLIS);

				// A null or empty filename skips loading entirely and ends the request with
				// ERROR_LOADING and an error broadcast.
				if (filename != null && ! "".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				// Cancellation is checked after loading, so a playlist read while a CANCEL arrived
				// is dropped and currentPlaylist keeps its old value.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else if (playlist != null) {
					final Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(IntentPlaylistLoaded);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // Only a successful load that was not cancelled replaces the shared
				        // current playlist.
				        currentPlaylist = playlist;
				        broadcastIntent.putExtra(ExtraFilename, filename);
				        broadcastIntent.putExtra(ExtraPlaylistID, playlist.id);
				        
				        broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					final Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(IntentPlaylistNotLoaded);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // A null playlist leaves the reason in the status set by loadPlaylist, such as
			        // STALE, NOT_FOUND or ERROR_LOADING, and that name goes out in the broadcast.
			        broadcastIntent.putExtra(ExtraStatus, status.name());
			        broadcastIntent.putExtra(ExtraFilename, filename);
			        
			        broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// This local shadows the loader field and holds the current playlist, whose id,
				// name, title, author, description and artwork the expanded playlist copies.
				Playlist playlistFile = currentPlaylist;
				if (playlistFile != null) {
					final String playlistID = playlistFile.id;
					final int filesResourceId = intent.getIntExtra(ExtraFilesResourceId, 0);
					final int titlesResourceId = intent.getIntExtra(ExtraTitlesResourceId, 0);
					final int descriptionsResourceId = intent.getIntExtra(ExtraDescriptionsResourceId, 0);
					final int trackTypesResourceId = intent.getIntExtra(ExtraTrackTypesResourceId, 0);
					final String filename = intent.getStringExtra(ExtraFilename);
					// An empty filename turns off saving after expansion; a null filename still
					// reads the flag, and savePlaylist then reports ERROR_SAVING.
					final boolean shouldSaveAfterExpanding = ("".equals(filename))? false : intent.getBooleanExtra(ExtraSaveAfterExpanding, false);
					
					// A cancel that arrives before expansion starts ends the request with
					// CANCELLED_EXPANDING and the base playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistFile.id);
						playlist = null;
						return;
					} else {
						if (playlistFile != null) {
							final Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(
										playlistFile.id, playlistFile.name);
								if (playlistExpander != null) {
									final String[] files = resources
											.getStringArray(filesResourceId);
									final String[] titles = resources
											.getStringArray(titlesResourceId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResourceId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResourceId);
									playlistExpander.title = playlistFile.title;
									playlistExpander.author = playlistFile.author;
									playlistExpander.description = playlistFile.description;
									playlistExpander.artwork = playlistFile.artwork;
									playlist = playlistExpander
											.addTracks(files, titles,
													descriptions, trackTypes).build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
	
					// A cancel that lands during addTracks or build is caught here, so the built
					// playlist is discarded and currentPlaylist keeps the base.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast is sent and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						
						final Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(IntentPlaylistExpanded);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = playlist;
					        broadcastIntent.putExtra(ExtraPlaylistID, playlist.id);
					        
					        broadcastManager.sendBroadcast(broadcastIntent);
						
						// The save runs on the same worker thread after the expanded broadcast, so
						// receivers get EXPANDED first and then SAVED or an error.
						if (shouldSaveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes the shared current playlist; a null playlist or a null or
				// empty filename ends in ERROR_SAVING.
				playlist = currentPlaylist;
				final String filename = intent.getStringExtra(ExtraFilename);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so this flag
				// and the cancels below reach a job already running on the worker thread.
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stopping leads to onDestroy, which cancels any loader or expander still pending
				// or running, except a loader whose status is SAVING.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads the playlist file unless it is older than maxAgeMilliseconds
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist result = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			boolean load = true;
			long fileAge = 0;
			try {
				final long currentTimeMilliseconds = System.currentTimeMillis();
				playlistFile.open(this, filename);
				
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					load = false;
					if (playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example with the default one-day maximum of 86,400,000 ms: a file modified
					// 90,000,000 ms ago gives an age of 90,000,000, which is over the maximum, so
					// load is false and the status is STALE. A modification time in the future
					// gives a negative age and counts as stale too.
					fileAge = currentTimeMilliseconds - playlistFile.lastModified;
					// A maximum of 0 or less skips the check, so the file loads whatever its age.
					if (maxAgeMilliseconds > 0) {
						// A negative file age or one above the maximum age counts as stale
						load = (fileAge < 0) || (fileAge > maxAgeMilliseconds)? false : true;
						if (! load) {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
				
				// On success the status becomes FRESH and AudioService is notified before the
				// caller checks for cancellation.
				if (load) {
					result = playlistFile.load(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The field now holds this saving loader, and while the status is SAVING, onDestroy
			// does not cancel it.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	// Getters and Setters
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1589015415_cb8fc43ab7_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS)) {
				// The stored name is turned back into a constant with valueOf; if the key is
				// absent, the result stays UNKNOWN.
				result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name())); 
			}
		}
		return result;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is set first and then the preferences, so sendErrorBroadcast and the static
		// readers see the same value.
		putStatus(STATUS, status);
	}

	private void putStatus(final String name, final PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes before it returns, so the status is stored before the next step or
				// broadcast on the worker thread.
				editor.commit();
			}
		}
	}
	
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);  
	}
	
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);  
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);  
	}

	// Broadcast Intent senders
	
	private void sendSavedBroadcast(final String filename) {
		final Intent savedBroadcastIntent = new Intent();
        savedBroadcastIntent.setAction(IntentPlaylistSaved);
        savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedBroadcastIntent.putExtra(ExtraFilename, filename);
        
        broadcastManager.sendBroadcast(savedBroadcastIntent);
	}

	private void sendErrorBroadcast(final String filename, final String playlistID) {
		final Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(IntentPlaylistError);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included; the filename and playlist id are added only when
        // they are non-null.
        errorBroadcastIntent.putExtra(ExtraStatus, status.name());
        if (filename != null) {
        	errorBroadcastIntent.putExtra(ExtraFilename, filename);
        }
        if (playlistID != null) {
        	errorBroadcastIntent.putExtra(ExtraPlaylistID, playlistID);
        }
        
        broadcastManager.sendBroadcast(errorBroadcastIntent);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589015415_cb8fc43ab7_PlaylistManager.class);
		loadIntent.putExtra(ExtraFilename, filename);
		// A maximum age of zero makes loadPlaylist load the file whatever its age.
		loadIntent.putExtra(ExtraMaxAgeMilliseconds, 0L);
		return loadIntent;
	}
}
