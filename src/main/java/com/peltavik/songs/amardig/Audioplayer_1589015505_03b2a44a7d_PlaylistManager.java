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
 * An {@link IntentService} subclass that loads, expands and saves playlists in the background
 * and reports the results through local broadcasts. The last status is also kept in the shared
 * preferences so that other components can query it.
 */
public class Audioplayer_1589015505_03b2a44a7d_PlaylistManager extends IntentService
{
	/* Constants */
    public static final String PACKAGE_PREFIX = "com.peltavik.songs.amardig.Audioplayer_1589015505_03b2a44a7d.";
    /**
     * Extras use a different prefix from the actions, so keys built from PACKAGE_PREFIX will not
     * match them.
     */
    private static final String EXTRA_PREFIX = "com.peltavik.songs.amardig.PlaylistManager.extra.";
    public static final String ACTION_LOAD = PACKAGE_PREFIX + "PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + "PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + "PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED =
			PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * The status survives the service being destroyed, because it is written to this preferences
     * file on every change.
     */
    private static final String PREFS_NAME = PACKAGE_PREFIX + "PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

	/** The playlist that is currently loaded. */
	private static Playlist currentPlaylist = null;

    /* Member variables */
	private volatile Playlist.PlaylistLoader pl = null;
	/**
	 * Volatile because onStartCommand runs on the main thread and cancels these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander pe = null;
	private LocalBroadcastManager lbm = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;

	/**
	 * Creates an Intent that can be used to trigger playlist loading via this intent service.
	 * @param context The context that will send the intent.
	 * @param fileName The local file name to load the playlist from.
	 * @return The intent that can be used to trigger playlist loading.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		// Zero max age disables the staleness check in loadPlaylist, so a load started this way
		// never reports STALE.
		Intent ret = new Intent(
				ACTION_LOAD, null, context, Audioplayer_1589015505_03b2a44a7d_PlaylistManager.class);

		// Set the maximum age of the playlist to zero so that the age of the file is not checked.
		ret.putExtra(Audioplayer_1589015505_03b2a44a7d_PlaylistManager.EXTRA_FILENAME, fileName);
		ret.putExtra(Audioplayer_1589015505_03b2a44a7d_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return ret;
	}

	public Audioplayer_1589015505_03b2a44a7d_PlaylistManager()
	{
		super("Audioplayer_1589015505_03b2a44a7d_PlaylistManager");
	}

    /** {@inheritDoc} */
	@Override
	public void onCreate()
	{
		super.onCreate();
		lbm = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Checks whether the playlist is currently being expanded.
	 * @param cw Caller context or activity.
	 * @return true if the playlist is being expanded; otherwise false.
	 */
	static boolean isExpanding(ContextWrapper cw)
	{
		// Only the stored status is read, so a service that died mid-expansion leaves this
		// returning true until a later status is written.
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks whether the playlist is currently being loaded.
	 * @param cw Caller context or activity.
	 * @return true if the playlist is being loaded; otherwise false.
	 */
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as loading, because expansion replaces the current playlist.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks whether the playlist is currently being saved.
	 * @param cw Caller context or activity.
	 * @return true if the playlist is being saved; otherwise false.
	 */
	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as saving, because expansion may end with a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return The last status value that was written to shared preferences.
	 * @param cw Caller context or activity.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		// Default status.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		// Check that it was possible to get the preferences.
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_STATUS)))
		{
			String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a current enum
			// constant, for example after a constant is renamed.
			ret = PlaylistStatus.valueOf(name);
		}

		return ret;
	}

	/** {@inheritDoc} */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// If we are cancelling we must tell the currently running parts of the service to stop as
		// soon as possible.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			// This runs on the main thread before the intent is queued, so work already in
			// progress sees the flag at once instead of after it finishes.
			cancelled = true;
			if (pl != null)
			{
				pl.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (pe != null)
			{
				pe.cancel();
			}
			// After stopSelf, onDestroy also cancels the expander and, unless saving, the loader.
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/** {@inheritDoc} */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				// Load the playlist using the file name and maximum age.
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the file must be at most a day old. createLoadIntent always
				// passes zero.
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist pl = null;
				// A null or empty name fails at once with ERROR_LOADING and no load is attempted.
				if ((fileName != null) && (!"".equals(fileName)))
				{
					pl = loadPlaylist(fileName, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// Cancellation is checked on the flag and on both workers, since onStartCommand
				// may have cancelled any of them during the load.
				if ((!cancelled) && ((this.pl == null) || (!this.pl.isCancelled())) &&
					((this.pe == null) || (!this.pe.isCancelled())))
				{
					// If a playlist was loaded then broadcast the playlist loaded event.
					// The status has already been set by the loading.
					if (pl != null)
					{
						broadcastPlaylistLoaded(fileName, pl);
					}
					else
					{
						// No playlist loaded.
						// Broadcast that the playlist didn't load.
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist last set, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why.
						msg.putExtra(EXTRA_STATUS, status.name());
						msg.putExtra(EXTRA_FILENAME, fileName);
						lbm.sendBroadcast(msg);
					}
				}
				else
				{
					// We have been cancelled so we only report the cancellation.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// The playlist that is currently loaded should be the source.
				Playlist source = currentPlaylist;
				if (source != null)
				{
					Playlist expanded = null;

					// Get the ID of the source playlist for the broadcasts.
					String sourcePlaylistId = source.id;

					// Get arrays for the metadata lookup.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// A missing extra gives ID 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Get the file name to use for persistence, if specified.
					String fileName = intent.getStringExtra(EXTRA_FILENAME);

					// Get the flag that tells us whether to save after expanding.
					boolean saveAfterExpanding = !"".equals(fileName);
					// A null file name passes the empty check, but savePlaylist then rejects it
					// and broadcasts ERROR_SAVING.
					saveAfterExpanding &=
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Check to see if we have been cancelled before expanding.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else
					{
						// Check that the source playlist and resources are not null.
						if (source != null)
						{
							Resources r = getResources();
							if (r != null)
							{
								expanded = expand(source, r, filesId, titlesId, descriptionsId,
													  trackTypesId);
							}
						}
					}

					// The expander is checked again because cancellation can arrive during expand.
					if ((pe != null) && (pe.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else
					{
						if (expanded != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service is given the expanded playlist.
							AudioService.onPlaylistExpanded(expanded);

							// Broadcast the expanded playlist.
							// This also replaces currentPlaylist with the expanded playlist.
							broadcastPlaylistExpanded(expanded);

							// If expanding succeeded then we can save the expanded
							// playlist to disk if requested.
							if (saveAfterExpanding)
							{
								savePlaylist(expanded, fileName);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}
				}
				else
				{
					// There is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				Playlist pl = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing. This is handled in onStartCommand.
			}
		}
	}

    public static String getPackagePrefix()
    {
        return PACKAGE_PREFIX + "PlaylistManager.";
    }

	/**
	 * Stores the playlist that is to be the target for playlist expansion.
	 * @param pl The playlist that is currently loaded.
	 */
	static void setCurrentPlaylist(Playlist pl)
	{
		// Static, so the value is shared across service instances and stays while the process
		// lives.
		currentPlaylist = pl;
	}

	/**
	 * @return The playlist that is currently loaded.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy()
	{
		// Unless we are saving, cancel any pending or running loading.
		if (status != PlaylistStatus.SAVING)
		{
			if (pl != null)
			{
				if (pl.isPending() || pl.isRunning())
				{
					pl.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Cancel any pending or running expansion.
		if ((pe != null) && (pe.isPending() || pe.isRunning()))
		{
			pe.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @param fileName The local file name to load this playlist from.
	 * @param maxAgeMilliSecs The maximum age above which the file will be considered out-of-date.
	 * If the file is older (or dated in the future) then a null playlist will be returned and the
	 * status set to stale. Set this to zero to skip the age check.
	 * @return The loaded playlist, or null if it could not be loaded, is out-of-date or loading
	 * was cancelled.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{
		// Create the playlist loader.
		pl = new Playlist.PlaylistLoader();

		Playlist ret = null;
		if (pl != null)
		{
			try
			{
				// Ages are measured using the current system time.
				long now = System.currentTimeMillis();
				pl.load(this, fileName);
				if ((!pl.isCancelled()) && (!pl.hasFailed()))
				{
					// Example: with a one-day limit, a file changed 25 hours ago is 90000000 ms
					// old, over 86400000, so it is stale.
					long ageMillisecs = now - pl.lastModified;

					// Reject the file if it is too old.
					if ((maxAgeMilliSecs > 0L)
						&&
						((ageMillisecs < 0L) || (ageMillisecs > maxAgeMilliSecs)))
					{
						setStatus(PlaylistStatus.STALE);
						return ret;
					}

					// Get the loaded playlist and make it the returned value.
					ret = pl.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// Pass the loaded playlist on to the audio service.
					AudioService.onPlaylistLoaded(ret);
				}
				// A cancelled load returns null here without changing the LOADING status; a
				// failed one sets ERROR_LOADING.
				else if (pl.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return ret;
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	/**
	 * Expands the supplied playlist using the metadata from the given resource arrays.
	 * @return The expanded playlist, or null if it could not be expanded.
	 */
	private Playlist expand(Playlist base,
							Resources r,
							int filesId,
							int titlesId,
							int descriptionsId,
							int trackTypesId)
	{
		// Create a playlist expander.
		pe = new Playlist.PlaylistExpander(
			base.id, base.name);

		// Initialise and use the expander.
		Playlist ret = null;
		if (pe != null)
		{
			pe.description = base.description;
			pe.creator = base.creator;
			pe.annotation = base.annotation;

			pe.image = base.image;
			// The four arrays are taken from the same resources and passed to the expander
			// together.
			String[] files = r.getStringArray(filesId);
			String[] titles = r.getStringArray(titlesId);
			String[] descriptions = r.getStringArray(descriptionsId);
			String[] trackTypes = r.getStringArray(trackTypesId);

			ret = pe.expand(files, titles, descriptions, trackTypes).getResult();
		}
		return ret;
	}

	/**
	 * Saves the supplied playlist to disk.
	 * @param pl A reference to the playlist in memory.
	 * @param fn The name of the file to save it to.
	 */
	private void savePlaylist(Playlist pl, String fn)
	{
		if ((pl != null) && (fn != null) && (!"".equals(fn)))
		{
			setStatus(PlaylistStatus.SAVING);

			// The loader writes the playlist to the file.
			this.pl = new Playlist.PlaylistLoader(pl);
			if (this.pl == null)
			{
				return;
			}
			try
			{
				this.pl.save(this, fn);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fn);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Set the status to indicate that saving failed.
		setStatus(PlaylistStatus.ERROR_SAVING);

		// Send the error broadcast
		broadcastError(fn, null);
	}

	/**
	 * Sets the status of playlist loading and editing.
	 * @param status The new value of the status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	/** Saves the given status to the preferences file under the given key.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value at once.
				editor.commit();
			}
		}
	}

	/** Broadcasts the playlist loaded event. */
	private void broadcastPlaylistLoaded(String fn, Playlist p)
	{
		Intent msg = new Intent();
		msg.setAction(BROADCAST_PLAYLIST_LOADED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		// A successful load makes this the current playlist, and later expand and save use it.
		currentPlaylist = p;
		msg.putExtra(EXTRA_FILENAME, fn);
		msg.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
		lbm.sendBroadcast(msg);
	}

	/** Broadcasts the playlist saved event. */
	private void broadcastPlaylistSaved(String fn)
	{
		Intent msg = new Intent();
		msg.setAction(BROADCAST_PLAYLIST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, fn);
		lbm.sendBroadcast(msg);
	}

	/* Broadcasts the playlist expanded event. */
	private void broadcastPlaylistExpanded(Playlist p)
	{
		Intent msg = new Intent();
		msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = p;
		msg.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
		lbm.sendBroadcast(msg);
	}

	/** Broadcasts an error with the current status. */
	private void broadcastError(String filename, String playlistId)
	{
		Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must be set before this call, because the broadcast reports the status field.
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			msg.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		lbm.sendBroadcast(msg);
	}
}
