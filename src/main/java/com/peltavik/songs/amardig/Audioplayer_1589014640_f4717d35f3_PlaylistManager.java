/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome to in-app receivers through LocalBroadcastManager. Each step
 * records a PlaylistStatus both in the status field and in private SharedPreferences, so the
 * static readStatus helpers can query progress from other components without the service instance.
 * The static loadedPlaylist links the actions: a successful load or expand stores its result
 * there, and expand and save read from it, so a load has to succeed before either has a playlist
 * to work on. Cancel arrives through onStartCommand and marks the cancelled flag and any live
 * store or expander.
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

public class Audioplayer_1589014640_f4717d35f3_PlaylistManager extends IntentService {
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value written to preferences; broadcastError and the not-loaded intent send
	 * its name, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; each successful load or expand replaces it.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Replaced on each load and save, and read by onStartCommand and onDestroy to cancel a running
	 * load.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audioplayer_1589014640_f4717d35f3_PlaylistManager() {
		super("Audioplayer_1589014640_f4717d35f3_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with max age 0, which turns off the staleness check in loadPlaylist, so
	 * a stored playlist of any age is accepted.
	 */
	static Intent createLoadIntent(
			Context context,
			String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null, /* data (URI) */
				context,
				Audioplayer_1589014640_f4717d35f3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the stored playlist, or null when it is stale, missing, failed or cancelled, leaving
	 * the reason in status. A positive max age rejects data older than that or stamped in the
	 * future: with the 86,400,000 ms default and a timestamp 25 hours back, diff is 90,000,000, so
	 * status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// Taken before load, so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled load sets no status here; onHandleIntent sees the cancel afterwards
				// and reports CANCELLED_LOADING.
				if (!playlistStore.isCancelled() &&
					!playlistStore.hasFailed()) {
					long diff = now - playlistStore.timestamp;
					if (maxAgeMilliseconds > 0 &&
						(diff < 0 || diff > maxAgeMilliseconds))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// in loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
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

	static public String getActionPrefix() {
		return "com.peltavik.songs.amardig.PlaylistManager.";
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Works from any context because the status lives in preferences; UNKNOWN is returned when
	 * nothing was stored. The stored text must be the name of a PlaylistStatus constant, since
	 * valueOf throws for any other.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null &&
			preferences.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(
					preferences.getString(
							STATUS_KEY,
							PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save is left running so stopping the service does not interrupt it; otherwise a
		// running or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && 
				(playlistStore.isRunning() ||
				 playlistStore.isPending()))
				playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		
		// The expander is cancelled whatever the status.
		if (playlistExpander != null &&
			(playlistExpander.isRunning() ||
			 playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD moves status to LOADING, then to FRESH, STALE, NOT_FOUND, ERROR_LOADING or
			// CANCELLED_LOADING by outcome.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without the extra fall back to one day (86,400,000 ms); createLoadIntent
				// always sends 0.
				long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || EMPTY_STRING.equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				} else {
					Playlist playlist = null;
					
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// Checked after the load, so a cancel that arrived during it overrides any
					// result; the ERROR broadcast then carries CANCELLED_LOADING.
					if (cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Null here covers STALE, NOT_FOUND and ERROR_LOADING; receivers tell them
						// apart by the status extra.
						if (playlist == null) {
							Intent playlistNotLoadedIntent =
								new Intent();
							playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra(
									EXTRA_STATUS,
									status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						} else {
							if (playlist != null) {
						        Intent playlistLoadedIntent =
									new Intent();
								playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
						    	// Stored before the broadcast so a receiver calling
						    	// getLoadedPlaylist sees the new playlist.
						    	loadedPlaylist = playlist;

								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						        
						        broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand only works on a playlist already in loadedPlaylist; with none,
				// ERROR_EXPANDING is broadcast without filename or id.
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = sourcePlaylist.id;
					
					int filesId = DEFAULT_RESOURCE_ID;
					int titlesId = DEFAULT_RESOURCE_ID;
					int descriptionsId = DEFAULT_RESOURCE_ID;
					int trackTypesId = DEFAULT_RESOURCE_ID;

					// Each array resource id stays 0 when its extra is absent.
					filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesId);
					titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesId);
					descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsId);
					trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesId);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Saving after the expand needs both the boolean extra and a filename other
					// than the empty string.
					boolean saveAfterExpanding = false;
					if (!EMPTY_STRING.equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								false);
					
					Playlist playlist = null;
					// A cancel that arrived before this point stops the expand before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						Resources resources = null;

						if ((resources = this.getResources()) != null &&
							(playlistExpander =
							 new Playlist.PlaylistExpander(
									 sourcePlaylist.id,
									 sourcePlaylist.title)) != null) {
							// The new playlist keeps the source's id and title and copies its
							// author, artwork, description and genre; its tracks come from the
							// four arrays named in the intent.
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
					        playlistExpander.author = sourcePlaylist.author;
					        playlistExpander.artwork = sourcePlaylist.artwork;
					        playlistExpander.description = sourcePlaylist.description;
					        playlistExpander.genre = sourcePlaylist.genre;
							playlist = playlistExpander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						} else {
							playlist = null;
						}
					}
					
					// A cancel during building wins over a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);
						Intent playlistExpandedIntent =
							new Intent();
						playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the source in loadedPlaylist, so a later
						// SAVE writes the expanded version.
						loadedPlaylist = playlist;

						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(playlistExpandedIntent);

						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever loadedPlaylist holds; a null playlist or empty filename is
				// reported as ERROR_SAVING by savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = loadedPlaylist;
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * IntentService runs queued intents one at a time on its worker, so a CANCEL handled there
	 * would wait behind the work it should stop; acting here on the main thread reaches a running
	 * load or expand at once. The CANCEL intent is still queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Every status change goes to both the field and preferences, keeping readStatus in step with
	 * this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	storeStatus(STATUS_KEY, status);
	}

	private void storeStatus(
			String key,
			PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Writes the playlist to filename and reports SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING with an ERROR broadcast when input is missing or save throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist == null ||
			filename == null || EMPTY_STRING.equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the store means onStartCommand now reaches this save rather than an
			// earlier load.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			} else {
				try {
					playlistStore.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (!saved) {
					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent =
			new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ACTION_ERROR with the current status name, so callers set the status first; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent =
			new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	private static final String ACTION_LOAD =
		"com.peltavik.songs.amardig.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.peltavik.songs.amardig.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.peltavik.songs.amardig.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.peltavik.songs.amardig.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED =
		"com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED =
		"com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED =
		"com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		"com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR =
		"com.peltavik.songs.amardig.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME =
		"com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS =
		"com.peltavik.songs.amardig.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID =
		"com.peltavik.songs.amardig.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.peltavik.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.peltavik.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.peltavik.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.peltavik.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
		"com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.peltavik.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PREFERENCES_NAME =
		"com.peltavik.songs.amardig.Audioplayer_1589014640_f4717d35f3.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private static final String EMPTY_STRING = "";
	private static final int DEFAULT_RESOURCE_ID = 0;
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
}
