/*
 * Background intent service that loads, saves and expands one shared playlist, one queued request
 * at a time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in the status field and in shared preferences, so other components can poll it through
 * readStatus and its helpers while work runs. The playlist lives in a static field: a load or
 * expand replaces it and a save writes whatever it holds, so a save or expand needs an earlier
 * load or setCurrentPlaylist. Cancel requests are caught in onStartCommand and flag the running
 * loader or expander, whose results are then discarded.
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

public class PlaylistManager extends IntentService {
	/**
	 * Shared by the action names and, through BROADCAST_PREFIX, by the broadcast names.
	 */
	private static final String ACTION_PREFIX = "com.peltavik.songs.amardig.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.peltavik.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.peltavik.songs.amardig.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.peltavik.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String BROADCAST_RECEIVER_CATEGORY = Intent.CATEGORY_DEFAULT;

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Name of the preferences file that storeStatus writes and readStatus reads; both must use the
	 * same name.
	 */
	public static final String STATUS_PREFS = "com.peltavik.songs.amardig.Audioplayer_1589015314_5e1156a43d.PlaylistManager";
	public static final String STATUS_FIELD = "STATUS";
	
	/**
	 * These fields are written by onHandleIntent on the worker thread and read by onStartCommand
	 * and onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives any one service instance and stays reachable through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Returns null on cancel, failure, a stale or missing file, or an IO error, leaving the reason
	 * in status. A MAX_AGE_MILLISECS of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(final String FILENAME, final long MAX_AGE_MILLISECS) {
		Playlist result = null;
		// Stored in the field before open so that a cancel arriving mid-load can mark this loader.
		loader = new Playlist.PlaylistStore();
		if (null != loader) {
			try {
				final long CURRENT_TIME_MILLISECS = System.currentTimeMillis();
				loader.open(this, FILENAME);
				// A cancel without failure leaves status at LOADING; onHandleIntent then sees
				// isCancelled and records CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					result = null;
					if (loader.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// With the 86,400,000 ms default and a file saved 25 hours ago, the age
					// exceeds the limit, so status becomes STALE and nothing is read.
					final long AGE_MILLISECS = CURRENT_TIME_MILLISECS - loader.timestamp;
					if (MAX_AGE_MILLISECS > 0) {
						// -ve AGE indicates an invalid timestamp.
						if (AGE_MILLISECS < 0 || AGE_MILLISECS > MAX_AGE_MILLISECS) {
							updateStatus(PlaylistStatus.STALE);
							return result;
						}
					}
					// AudioService is told of the playlist before onHandleIntent broadcasts the
					// load.
					result = loader.read(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException x) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(final Playlist PLAYLIST, final String FILENAME) {
		// A null playlist or a null or empty name ends as ERROR_SAVING plus an error broadcast
		// carrying the name.
		if (null == PLAYLIST || null == FILENAME || "".equals(FILENAME)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(FILENAME, null);
			return;		
		}
		
		// SAVING is set here as well because the expand path calls this method directly; onDestroy
		// leaves the loader alone while this status holds, so the write is not cancelled.
		updateStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistStore(PLAYLIST);
		if (null == loader) {
			return;
		}
		
		try {
			loader.write(this, FILENAME);
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(FILENAME);
		} catch (IOException x) {
			x.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(FILENAME, null);
		}
	}
	
	private void broadcastPlaylistSaved(final String FILENAME) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(BROADCAST_RECEIVER_CATEGORY);
		intent.putExtra(EXTRA_FILENAME, FILENAME);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(final String FILENAME, final String PLAYLIST_ID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(BROADCAST_RECEIVER_CATEGORY);
		// Receivers learn from the status name which step failed; a null name or id is left out of
		// the intent.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != FILENAME) {
			intent.putExtra(EXTRA_FILENAME, FILENAME);
		}
		if (null != PLAYLIST_ID) {
			intent.putExtra(EXTRA_PLAYLIST_ID, PLAYLIST_ID);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Set in onCreate; each broadcast method depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public PlaylistManager() {
		super("PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist PLAYLIST) {
		currentPlaylist = PLAYLIST;
	}

	/**
	 * UNKNOWN when nothing is stored. A stored string that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper CONTEXT_WRAPPER) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences PREFS = 
			CONTEXT_WRAPPER.getSharedPreferences(STATUS_PREFS, ContextWrapper.MODE_PRIVATE);
		if (null != PREFS) {
			if (PREFS.contains(STATUS_FIELD)) {
				final String DEFAULT_STATUS = PlaylistStatus.UNKNOWN.name();
				String storedStatus = PREFS.getString(STATUS_FIELD, DEFAULT_STATUS);
				status = PlaylistStatus.valueOf(storedStatus);
			}
		}
		return status;
	}
	
	/**
	 * These helpers read the persisted status, so any component holding a context can ask without
	 * reaching the service instance.
	 */
	static boolean isExpanding(final ContextWrapper CONTEXT_WRAPPER) {
		return readStatus(CONTEXT_WRAPPER) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper CONTEXT_WRAPPER) {
		final PlaylistStatus STATUS = readStatus(CONTEXT_WRAPPER);
		return STATUS == PlaylistStatus.LOADING ||
		STATUS == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper CONTEXT_WRAPPER) {
		final PlaylistStatus STATUS = readStatus(CONTEXT_WRAPPER);
		return STATUS == PlaylistStatus.SAVING ||
		STATUS == PlaylistStatus.EXPANDING;
	}
	
	private void storeStatus(final String FIELD, final PlaylistStatus STATUS) {
		final SharedPreferences PREFS = 
			getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (null != PREFS) {
			final SharedPreferences.Editor EDITOR = PREFS.edit();
			if (null != EDITOR) {
				EDITOR.putString(FIELD, STATUS.name());
				// commit writes synchronously, so a reader calling readStatus right after sees the
				// new value.
				EDITOR.commit();
			}
		}
	}
	
	private void updateStatus(final PlaylistStatus STATUS) {
		status = STATUS;
		storeStatus(STATUS_FIELD, STATUS);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader still running or pending is marked cancelled unless a save is under way; a busy
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING && null != loader) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}
		if (null != expander) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the limit is 24 hours, that is 86,400,000 ms.
				final long MAX_AGE_MILLISECS = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (null != FILENAME && !"".equals(FILENAME)) {
					final Playlist PLAYLIST = loadPlaylist(FILENAME, MAX_AGE_MILLISECS);
					// Checked after loading, so a cancel overrides any playlist that was read.
					if (cancelled || 
					(null != loader && loader.isCancelled()) || 
					(null != expander && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(FILENAME, null);
						return;
					}
					if (null != PLAYLIST) {
						Intent i = new Intent();
						i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						i.addCategory(BROADCAST_RECEIVER_CATEGORY);
						// Set before the broadcast so that receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = PLAYLIST;
						i.putExtra(EXTRA_FILENAME, FILENAME);
						i.putExtra(EXTRA_PLAYLIST_ID, PLAYLIST.id);
						broadcaster.sendBroadcast(i);
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(BROADCAST_RECEIVER_CATEGORY);
						// The status name, such as STALE or NOT_FOUND, tells receivers why no
						// playlist came back.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, FILENAME);
						broadcaster.sendBroadcast(i);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(FILENAME, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME)
				);
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist is current; with none there is nothing to work on, so
				// it fails with ERROR_EXPANDING.
				final Playlist PLAYLIST = currentPlaylist;
				if (null == PLAYLIST) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String PLAYLIST_ID = PLAYLIST.id;
				// The caller must pass all four array resource ids; the 0 default names no
				// resource.
				final int DESCRIPTIONS_RES_ID = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int TRACK_TYPES_RES_ID =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns saving off, but a null name does not, and savePlaylist then
				// ends with ERROR_SAVING.
				final boolean SAVE_AFTER_EXPANDING = 
					!"".equals(FILENAME) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist result = null;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, PLAYLIST_ID);
					return;
				} else {
					if (null != PLAYLIST) {
						Resources resources = getResources();
						if (null != resources) {
							// Kept in the field before expanding so that onStartCommand and
							// onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(
								PLAYLIST.id, PLAYLIST.title
							);
							if (null != expander) {
								String[] files = 
									resources.getStringArray(FILES_RES_ID);
								String[] titles = 
									resources.getStringArray(TITLES_RES_ID);
								String[] descriptions = 
									resources.getStringArray(DESCRIPTIONS_RES_ID);
								String[] trackTypes = 
									resources.getStringArray(TRACK_TYPES_RES_ID);
								expander.description = PLAYLIST.description;
								expander.album = PLAYLIST.album;
								expander.artist = PLAYLIST.artist;
								expander.artwork = PLAYLIST.artwork;
								result = expander.addTracks(files, titles, descriptions, trackTypes).expand();
							}
						}
					}
				}
				// As with loading, a cancel discards any expanded result.
				if (null != expander && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, PLAYLIST_ID);
					return;
				}
				
				if (null != result) {
					updateStatus(PlaylistStatus.EXPANDED);
					// The expanded playlist replaces the current one, so a later save or expand
					// works on it.
					AudioService.onPlaylistExpanded(result);
					if (null != result) {
						final Intent INTENT = new Intent();
						INTENT.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						INTENT.addCategory(BROADCAST_RECEIVER_CATEGORY);
						currentPlaylist = result;
						INTENT.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(INTENT);
					}
					// Any saved or error broadcast from this save follows the expanded broadcast.
					if (SAVE_AFTER_EXPANDING) {
						savePlaylist(result, FILENAME);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, PLAYLIST_ID);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String ACTION = intent.getAction();
			if (ACTION_CANCEL.equals(ACTION)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then cancels again; the cancel intent
				// is still queued by super and ignored in onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(
		final Context CONTEXT, 
		final String FILENAME
	) {
		// Its max age of 0 turns off the staleness check, so a saved playlist loads however old it
		// is.
		Intent result = 
			new Intent(PlaylistManager.ACTION_LOAD, null, CONTEXT, PlaylistManager.class);
		result.putExtra(PlaylistManager.EXTRA_FILENAME, FILENAME);
		result.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
}
