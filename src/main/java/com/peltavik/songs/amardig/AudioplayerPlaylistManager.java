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
 * An {@link IntentService} which is used for loading, expanding and saving
 * playlists in the background. <br>
 * <br>
 * The service is started or stopped through the following methods:
 * <ul>
 * <li>{@link #createLoadIntent(Context, String)}.</li>
 * <li>{@link #onHandleIntent(Intent)}. This is a standard call in services. In
 * this particular example it's used to handle the {@link #ACTION_LOAD},
 * {@link #ACTION_EXPAND} and {@link #ACTION_SAVE} actions.</li>
 * <li>{@link #onStartCommand(Intent, int, int)}, which handles
 * {@link #ACTION_CANCEL}.</li>
 * </ul>
 * <br>
 * After completing loading, expanding or saving, the service notifies other
 * components via an {@link Intent} that is sent using
 * {@link LocalBroadcastManager}. The following broadcasts are used:
 * <ul>
 * <li>After successful loading: {@link #BROADCAST_PLAYLIST_LOADED}.</li>
 * <li>After unsuccessful loading: {@link #BROADCAST_PLAYLIST_NOT_LOADED}.</li>
 * <li>After successful expanding: {@link #BROADCAST_PLAYLIST_EXPANDED}.</li>
 * <li>After successful saving: {@link #BROADCAST_PLAYLIST_SAVED}.</li>
 * <li>After any functional error: {@link #BROADCAST_ERROR}.</li>
 * </ul>
 * <br>
 * The current service status is passed in {@link #EXTRA_STATUS} and stored in
 * the shared preferences.<br>
 */
public class AudioplayerPlaylistManager extends IntentService {

	/** 
	 * Initializes an instance of PlaylistManager with a default name.
	 */
	public AudioplayerPlaylistManager() {
		super("AudioplayerPlaylistManager");
	}

	/**
	 * A reference to the playlist that is currently tracked by the service, if
	 * any.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Loader (also used as saver) of the current operation, if any.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Expander of the current operation, if any.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set when {@link #ACTION_CANCEL} has been received.
	 */
	private volatile boolean cancelled;


	/**
	 * Retrieves the playlist that is currently tracked by the service, if
	 * any.
	 *
	 * @return A reference to the playlist that is currently tracked by the
	 *         service, or null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 *  Sets the currently loaded playlist.
	 *
	 * @param p
	 *            The playlist to be tracked by the service.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}


	/**
	 * Returns the prefix shared by the actions and broadcasts of this service.
	 *
	 * @return The prefix string.
	 */
	public static String getActionPrefix() {
		return "com.peltavik.songs.amardig.PlaylistManager.";
	}

	
	/**
	 * An intent action constant used by loading activities/components for
	 * calling this service (e.g. to load a playlist).
	 */
	private static final String ACTION_LOAD =
		"com.peltavik.songs.amardig.PlaylistManager.action.LOAD";

	/**
	 * An intent extra long constant used for passing the maximum age in
	 * milliseconds that's allowed for a loaded playlist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.peltavik.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Generate an {@link Intent} for starting this service in order to load a
	 * file.
	 * 
	 * @param context
	 *            Context used for creating the {@link Intent}.
	 * @param filename
	 *            The name of the filename that should be loaded.
	 * @return The generated {@link Intent}.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero maximum age disables the staleness check in loadPlaylist, so playlists loaded
		// through this intent are accepted however old they are. The one-day default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	/**
	 * Loads a playlist, converts it to an object and returns it.
	 * 
	 * @param filename
	 *            The filename of the playlist that should be loaded.
	 * @param maxAgeMillisecs
	 *            The maximum age in milliseconds that's allowed for the
	 *            playlist.<br />
	 *            If value less than or equal to zero then age check will be
	 *            bypassed.
	 * @return The new Playlist object on success, <code>null</code> otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		long loadStartTime;
		long lastModified;
		long age;
		PlaylistStatus st = PlaylistStatus.UNKNOWN;

		Playlist pl = null;
		// Kept in "loader" so that onStartCommand and onDestroy can mark it cancelled from another
		// thread.
		loader = new Playlist.PlaylistLoader();

		try {
			loadStartTime = System.currentTimeMillis();
			// can throw FileNotFoundException or IOException
			loader.load(this, filename);

			// loading cancelled or stopped
			if (loader.isCancelled() || loader.isStopped()) {
				// Returns without touching the status. onHandleIntent then sees the cancelled
				// loader and reports CANCELLED_LOADING.
				return null;
			}

			lastModified = loader.lastModified;
			// Age is measured from when loading started.
			age = loadStartTime - lastModified;

			// if loaded playlist is too old and max age check
			// is enabled then report a stale playlist and exit
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			pl = loader.toPlaylist(this);

			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores the playlist in
			// currentPlaylist.
			AudioService.onPlaylistLoaded(pl);
			return pl;
		} catch (FileNotFoundException e) {
			st = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			st = PlaylistStatus.ERROR_LOADING;
		}
		// Only reached after an exception. The method then returns null, so the caller
		// broadcasts BROADCAST_PLAYLIST_NOT_LOADED with this status.
		setStatus(st);
		return pl;
	}


	/**
	 * The name of the shared preferences file used for saving the status of
	 * this service.
	 */
	private static final String PREFS_NAME =
		"com.peltavik.songs.amardig.Audioplayer_1589015911_6cd9833ab7.PlaylistManager";


	/**
	 * Constant that identifies a shared preference key used to permanently store
	 * the status of this service.
	 */
	private static final String PREF_STATUS = "STATUS";


	/**
	 * The current status of PlaylistManager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reads the status of this service from the shared preferences.
	 *
	 * @param c
	 *            The context to be used in retrieving the preferences file.
	 * @return The stored status, or {@link PlaylistStatus#UNKNOWN}.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			// The stored string must be the name of a PlaylistStatus constant, because valueOf
			// rejects any other name. Renaming a constant affects values already saved.
			st = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
		}
		return st;
	}

	
	/**
	 * Sets the status of the service and saves it in the shared preferences.
	 * 
	 * @param status Status of the Playlist
	 */
	private void setStatus(PlaylistStatus status) {
		// the status is also saved in shared preferences so that
		// UI components can read it
		this.status = status;
		// Written before any broadcast is sent, so receivers calling readStatus see the new value.
		saveStatus(PREF_STATUS, this.status);
	}


	/**
	 * An intent action constant used by saving activities/components for
	 * calling this service (e.g. to save a playlist).
	 */
	private static final String ACTION_SAVE =
		"com.peltavik.songs.amardig.PlaylistManager.action.SAVE";

	/**
	 * An intent action constant used for cancelling the current operation of
	 * this service.
	 */
	private static final String ACTION_CANCEL =
		"com.peltavik.songs.amardig.PlaylistManager.action.CANCEL";


	/**
	 * Saves a playlist to a file.
	 * 
	 * @param p
	 *            The playlist object that should be saved.
	 * @param filename
	 *            The file name of the playlist that should be saved.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean success = false;
		// A null playlist, or a null or empty filename, skips saving and goes to the ERROR_SAVING
		// path. In that case the error broadcast may carry no filename.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the shared "loader" field so that cancel handling can reach it. onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(p);

			try {
				loader.save(this, filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * An intent broadcast action constant used by loading activities/receivers
	 * for receiving notifications that a playlist has been loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * An intent broadcast action constant used by activities/receivers
	 * for receiving notifications that an operation failed.
	 */
	public static final String BROADCAST_ERROR =
		"com.peltavik.songs.amardig.PlaylistManager.broadcast.ERROR";

	/**
	 * An intent extra string constant used for passing the status of loading,
	 * expanding, saving, etc.
	 */
	public static final String EXTRA_STATUS =
		"com.peltavik.songs.amardig.PlaylistManager.extra.STATUS";

	/**
	 * An intent extra string constant used for passing the playlist name that
	 * should be or was loaded or saved.
	 */
	public static final String EXTRA_FILENAME =
		"com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME";

	/**
	 * An intent extra string constant used for passing the ID of the playlist
	 * that was loaded or expanded.
	 */
	public static final String EXTRA_PLAYLIST_ID =
		"com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcasts the result of the loading attempt to the listening activity.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcasts the result of the expanding attempt to the listening activity.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcasts the result of the saving attempt to the listening activity.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Notifies activities via
	 * {@link LocalBroadcastManager#sendBroadcast(Intent)}.
	 */
	private LocalBroadcastManager broadcastManager;


	/**
	 * Sends an error intent using {@link LocalBroadcastManager}, which
	 * should be received by the main activity.
	 *
	 * @param filename
	 * 			Optional playlist file name.
	 * @param playlistId
	 * 			Optional playlist ID.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		// the string needs to be the same for registering for receiver
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current when this runs, so callers set the status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// broadcastManager is assigned in onCreate, which the system calls before any intent is
		// handled.
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Notifies listeners with {@link #BROADCAST_PLAYLIST_SAVED} that saving
	 * was completed successfully.
	 *
	 * @param filename
	 * 			The filename used for saving.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		// the string needs to be the same for registering for receiver
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Saves a status to the shared preferences.
	 *
	 * @param key
	 * 			Preference name for the status.
	 * @param status
	 * 			The status to be saved.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on this worker thread, so the value is on disk
				// before the next step.
				editor.commit();
			}
		}
	}

	/**
	 * Determines if an expand operation is in progress.
	 *
	 * @param c
	 * 			The context to be used in retrieving the preferences file.
	 * @return True if an expand operation is in progress, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus st = readStatus(c);
		return (st == PlaylistStatus.EXPANDING);
	}


	/**
	 * Determines if a load or expand operation is in progress.
	 *
	 * @param c
	 *             The context to be used in retrieving the preferences file.
	 * @return True if a load or expand operation is in progress, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus st = readStatus(c);
		return (st == PlaylistStatus.LOADING ||
				st == PlaylistStatus.EXPANDING);
	}


	/**
	 * Determines if a save or expand operation is in progress.
	 *
	 * @param c
	 *             The context to be used in retrieving the preferences file.
	 * @return True if a save or expand operation is in progress, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus st = readStatus(c);
		return (st == PlaylistStatus.SAVING ||
				st == PlaylistStatus.EXPANDING);
	}


	/**
	 * An intent action constant used by expanding activities/components for
	 * calling this service (e.g. to expand a playlist).
	 */
	public static final String ACTION_EXPAND =
		"com.peltavik.songs.amardig.PlaylistManager.action.EXPAND";

	/**
	 * An intent extra int constant used by expanding activities/components for
	 * passing the ID of a string array resource that holds the list of files.
	 */
	public static final String EXTRA_FILES_RES_ID =
		"com.peltavik.songs.amardig.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * An intent extra int constant used by expanding activities/components for
	 * passing the ID of a string array resource that holds the list of titles.
	 */
	public static final String EXTRA_TITLES_RES_ID =
		"com.peltavik.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * An intent extra int constant used by expanding activities/components for
	 * passing the ID of a string array resource that holds the list of
	 * descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.peltavik.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * An intent extra int constant used by expanding activities/components for
	 * passing the ID of a string array resource that holds the list of track
	 * types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.peltavik.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * An intent extra boolean constant used for indicating
	 * that the expanded playlist should be saved to disk.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.peltavik.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	@Override
	public void onDestroy() {
		// cancel a running loader unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isStarted() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * Called by the system in order to perform any required operations.
	 *
	 * @param intent Intent passed by the caller.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fn = intent.getStringExtra(EXTRA_FILENAME);
				// one day by default
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				Playlist pl = null;

				if (fn != null && !"".equals(fn)) {
					pl = loadPlaylist(fn, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fn, null);
					return;
				}

				// "cancelled" is set once per service instance by ACTION_CANCEL and never cleared,
				// so every later load handled by the same instance also ends as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fn, null);
					return;
				}

				if (pl != null) {
					Intent broadcast = new Intent();
					// the string needs to be the same for registering for receiver
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist becomes the tracked one only after a successful,
					// uncancelled load. That makes it the input for a later ACTION_EXPAND or
					// ACTION_SAVE.
					currentPlaylist = pl;
					broadcast.putExtra(EXTRA_FILENAME, fn);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					Intent broadcast = new Intent();

					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());

					if (fn != null)
						broadcast.putExtra(EXTRA_FILENAME, fn);
					broadcastManager.sendBroadcast(broadcast);
				}

				return;
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null,
						 expanded = null;
				int filesId, titlesId, descriptionsId, trackTypesId;
				String fileName;
				String[] filesArr, titlesArr, descriptionsArr, trackTypesArr;

				// the playlist to be expanded is the currently tracked one
				playlist = currentPlaylist;
				if (playlist != null) {
					// Each id defaults to 0 when absent, but every id is passed to getStringArray,
					// so callers must supply valid string array resources.
					filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename still passes this check,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveOnDone = !("".equals(fileName)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

					if (cancelled) {
						// reject the operation if cancelled, before even
						// trying to expand
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}

					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						filesArr = res.getStringArray(filesId);
						titlesArr = res.getStringArray(titlesId);
						descriptionsArr = res.getStringArray(
								descriptionsId);
						trackTypesArr = res.getStringArray(
								trackTypesId);

						// These fields are copied from the source playlist so that the
						// expanded playlist keeps them.
						expander.date = playlist.date;
						expander.type = playlist.type;
						expander.title = playlist.title;
						expander.shortTitle = playlist.shortTitle;
						expanded = expander.expand(filesArr, titlesArr,
								descriptionsArr, trackTypesArr).getPlaylist();
					}

					// A cancel arriving while expand runs takes precedence over a non-null result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}

					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which replaces
						// currentPlaylist just below.
						AudioService.onPlaylistExpanded(expanded);

						// notify the UI activity that the expanded playlist is
						// ready using {@link LocalBroadcastManager}
						Intent broadcast = new Intent();
						// the string needs to be the same for registering for receiver
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The Playlist is already expanded into its constituent tracks
						currentPlaylist = expanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
							expanded.id);
						broadcastManager.sendBroadcast(broadcast);

						// Saving runs only after the expanded broadcast, so listeners first get
						// EXPANDED and then SAVED or an error.
						if (saveOnDone) {
							savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				return;
			}

			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid. This earlier call
				// makes isSavingOrExpanding true even for invalid input.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(p, filename);

				return;
			}

			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				return;
			}
		}
	} // onHandleIntent


	/**
	 * The {@link #ACTION_CANCEL} handler. This is a standard call in services.
	 * Handles cancelling the loading/expanding of a playlist and ends the
	 * service.
	 * @param intent Intent passed by the caller.
	 * @param flags Additional data about this start request.
	 * @param startId A unique integer representing this specific request to
	 *   start.
	 * @return The value returned by {@link IntentService}.
	 * @see IntentService
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent runs on the worker
				// thread. That is why these fields are volatile and the flag is set here rather
				// than in the queue.
				this.cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// The intent is still passed to super below and queued. onHandleIntent ignores
				// ACTION_CANCEL.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
