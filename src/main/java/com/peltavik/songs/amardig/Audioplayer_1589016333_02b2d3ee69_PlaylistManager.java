/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records a status in shared preferences, which
 * other components read through readStatus and the isLoading, isExpanding and isSaving helpers. A
 * load opens the named file, rejects it if it is older than a maximum age, reads it and stores it
 * as the static current playlist. An expand builds a new playlist around the current one from four
 * string-array resources and can save it afterwards, and a save writes the current playlist to a
 * file, so both need a playlist to have been set first. Cancel intents act in onStartCommand, on
 * the main thread, by raising a flag and cancelling whichever loader or expander is active.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1589016333_02b2d3ee69_PlaylistManager extends IntentService {

	/**
	 * Doubles as the shared preferences file name and the stem of every action and broadcast;
	 * getPrefix hands it out with a trailing dot.
	 */
	private static final String PREFIX = "com.peltavik.songs.amardig.Audioplayer_1589016333_02b2d3ee69.PlaylistManager";

	// Intent extras use a shorter prefix than actions and broadcasts.
	private static final String EXTRA_PREFIX = "com.peltavik.songs.amardig.PlaylistManager";

    /**
     * Static, so it outlives any one service instance; a successful load or expand replaces it,
     * and save and expand read it.
     */
    private static Playlist currentPlaylist;

	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ ".broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ ".broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ ".broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ ".broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

	/**
	 * Key under which setStatus persists the status name in the PREFIX preferences file.
	 */
	private static final String STATUS = "STATUS";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	/**
	 * createLoadIntent puts 0 here, which switches off the staleness check; when the extra is
	 * absent a load uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ ".extra.PLAYLIST_ID";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status and supplies the EXTRA_STATUS value of error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because a cancel on the main thread must see the instance the worker thread
	 * created; savePlaylist also stores its writer here.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise maps the stored name back to the
	 * enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences(
				PREFIX, 0);
		if (sp != null && sp.contains(STATUS)) {
			s = PlaylistStatus
					.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts here too, as in isLoading.
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	public static String getPrefix() {
		return PREFIX + ".";
	}

	/**
	 * The max age of 0 means the file is read however old it is.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, c, Audioplayer_1589016333_02b2d3ee69_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    static void setCurrentPlaylist(Playlist v) {
        currentPlaylist = v;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	public Audioplayer_1589016333_02b2d3ee69_PlaylistManager() {
		super("Audioplayer_1589016333_02b2d3ee69_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isWaiting())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        if (expander != null && (expander.isRunning()
                || expander.isWaiting())) {
            expander.cancel();
		}
		super.onDestroy();
	}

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

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so an empty name goes
				// LOADING then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Maximum age a playlist file may have before it counts
				// as stale
				long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					// loadPlaylist records FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and
					// returns null for everything but a fresh read.
					Playlist playlist = loadPlaylist(filename, maxage);
					
					// If the load or a running expansion was cancelled,
					// send the error broadcast.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call
							// getCurrentPlaylist already see it.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME,
									filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when there
				// is none or the filename is empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));			
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                Playlist toExpand = getCurrentPlaylist();
                if (toExpand == null) {
                    // Cannot expand a playlist if there's none loaded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String toExpandId = toExpand.id;
				// A missing id extra becomes 0, which is still passed to getStringArray below.
				int trackFilenamesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                int trackTitlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                int trackDescriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                Playlist expandedPlaylist = null;
                String filenameForExpandedPlaylist = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Only an empty string blocks saving here; a null filename passes, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveExpandedPlaylist =
                        !"".equals(filenameForExpandedPlaylist) &&
                        intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Checked before the resource arrays are read, so a cancel that arrived earlier
                // skips all of that work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, toExpandId);
                    return;
                } else {
                    Resources r = getResources();
                    if (r != null) {
                        // The constructor takes id and name; author, description, artwork and
                        // genre are copied onto it below before expand runs.
                        expander =
                                new Playlist.PlaylistExpander(toExpand.id,
                                        toExpand.name);
                        if (expander != null) {
                            String[] trackFilenames = r.getStringArray(
                                    trackFilenamesResId);
                            String[] trackTitles = r.getStringArray(
                                    trackTitlesResId);
                            String[] trackDescriptions = r.getStringArray(
                                    trackDescriptionsResId);
                            String[] trackTypes = r.getStringArray(
                                    trackTypesResId);
                            expander.author = toExpand.author;
                            expander.description = toExpand.description;
                            expander.artwork = toExpand.artwork;
                            expander.genre = toExpand.genre;
                            expandedPlaylist = expander
                                    .setTracks
                                            (trackFilenames,
                                                    trackTitles,
                                                    trackDescriptions,
                                                    trackTypes)
                                    .expand();
                        }
                    }
                }
                
				// If the expansion was cancelled while running, report the
				// cancellation.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, toExpandId);
				} else if (expandedPlaylist != null) {
					// Order: status, AudioService, current playlist, broadcast, then the optional
					// save, which moves the status on to SAVING and SAVED or ERROR_SAVING and
					// sends its own broadcast.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					if (saveExpandedPlaylist) {
						savePlaylist(expandedPlaylist,
								filenameForExpandedPlaylist);
					}
				} else {
					// Also reached when getResources returned null, since expandedPlaylist then
					// stays null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, toExpandId);
				}
			} else if (ACTION_CANCEL.equals(action)) {
                // Noop - This is dealt with in onStartCommand
			}
		}
	}

	/**
	 * Every status change goes through here so the field and the persisted value that readStatus
	 * returns stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	/**
	 * Replaces the loader field with a writer for this playlist; an IOException from write ends in
	 * ERROR_SAVING and an error broadcast instead of SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}

	/**
	 * Returns null without changing status when the loader reports cancellation, leaving LOADING
	 * for onHandleIntent to turn into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus er = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// E.g. maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives an age
				// over the limit, so STALE; a timestamp after now gives a negative age, also
				// STALE.
				long age = now - loader.timestamp;

				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only after a fresh read, never for stale, missing or failed
				// files.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException because it is a subclass; the error status is kept
				// in er and recorded once after the try.
				er = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				er = PlaylistStatus.ERROR_LOADING;
			}
			if (er != null) {
				setStatus(er);
			}
		}
		return playlist;
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The current status is the reason; filename and playlist id are added only when known.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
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
	 * commit writes synchronously, so the new value is stored before setStatus returns.
	 */
	private void saveStatus(String statusKey, PlaylistStatus statusValue) {
		SharedPreferences sp = getSharedPreferences(
				PREFIX, 0);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(statusKey, statusValue.name());
				e.commit();
			}
		}
	}
}
