/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome as a local broadcast. Each step records a status in a volatile
 * field and in SharedPreferences, so other components can poll it through readStatus and the
 * helpers built on it. The static currentPlaylist is replaced when a load or expand succeeds.
 * Expand builds on it and save writes it out. A CANCEL request is handled on the main thread in
 * onStartCommand, where it marks the flag, loader and expander cancelled. The worker checks these
 * when its current step returns.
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

public class Audioplayer_1589015617_c6c301f739_PlaylistManager extends IntentService
{
    /**
     * SharedPreferences file that holds the status, which is stored under the STATUS key.
     */
    private static final String PREFS_NAME =
            "com.peltavik.songs.amardig.Audioplayer_1589015617_c6c301f739.PlaylistManager";
    /**
     * Key written by setStatus. readStatus reads the same literal "STATUS".
     */
    private static final String STATUS = "STATUS";

    private static final String ACTION_LOAD =
            "com.peltavik.songs.amardig.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.peltavik.songs.amardig.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.peltavik.songs.amardig.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.peltavik.songs.amardig.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast carries CATEGORY_DEFAULT and goes only through LocalBroadcastManager, so
     * receivers must be registered in the same process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "com.peltavik.songs.amardig.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.peltavik.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.peltavik.songs.amardig.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.peltavik.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.peltavik.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.peltavik.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.peltavik.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Returns a fixed prefix. The status in this class is read and written under PREFS_NAME, which
     * is a different string.
     */
    public static String getPrefsName()
    {
        return "com.peltavik.songs.amardig.PlaylistManager.";
    }




    /**
     * Shared by every instance and by callers through the static accessors. It is replaced in
     * broadcastLoaded and broadcastExpanded, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist p)
    {
        currentPlaylist = p;
    }


    /**
     * Returns UNKNOWN when the preferences are null or the key is absent. Otherwise valueOf
     * converts the stored name, and it throws IllegalArgumentException if the string is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null)
        {
            final String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            if (prefs.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * Each helper re-reads the preferences, so two calls in a row may see different states while
     * the worker runs.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * The max age is set to 0, so loadPlaylist's test maxAgeMillisecs > 0L fails and the staleness
     * check is skipped. The one-day default in onHandleIntent applies only when the extra is
     * absent, and this builder always supplies it.
     */
    static Intent buildLoadIntent(final Context c, final String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, c, Audioplayer_1589015617_c6c301f739_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        long maxAge = 0L;
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return loadIntent;
    }

    /**
     * Assigned in onCreate. Every broadcast method depends on it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Mirrors the last setStatus value. onDestroy reads it, and it fills EXTRA_STATUS in the
     * not-loaded and error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;


    public Audioplayer_1589015617_c6c301f739_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1589015617_c6c301f739_PlaylistManager.class.getSimpleName());


    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * A running loader is cancelled unless the status is SAVING, so a save in progress is left to
     * finish. An expander that is expanding or pending is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
            {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isExpanding() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while a job is
     * still running. The intent is still passed to super and later reaches the empty CANCEL branch
     * of onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL .equals(action))
            {
                // The flag is never reset. Every later LOAD or EXPAND handled by this same
                // instance therefore ends as cancelled.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private volatile boolean cancelled;

    /**
     * Runs on the worker thread, one intent at a time, in the order the intents were queued.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is written first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // For a null filename, broadcastError leaves out the filename extra, and receivers
                // see only EXTRA_STATUS = ERROR_LOADING.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The load runs to completion and cancellation is checked afterwards. An expander
                // left cancelled by an earlier EXPAND also marks this load as cancelled.
                Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                if (cancelled || ((loader != null && loader.isCancelled())) ||
                        ((expander != null && expander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // FRESH was already set in loadPlaylist. broadcastLoaded makes p the current
                // playlist.
                if (p != null)
                {
                    broadcastLoaded(filename, p);
                    return;
                }
                // A null result covers stale, not found, failed and I/O error. The broadcast
                // carries the status that loadPlaylist set, so receivers can tell these cases
                // apart.
                broadcastNotLoaded(filename);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                Playlist playlistToBeAddedTo = currentPlaylist;
                String playlistToBeAddedToId = null;
                if (playlistToBeAddedTo == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistToBeAddedToId = playlistToBeAddedTo.id;

                // An absent id defaults to 0, which is not a valid resource id. For that id,
                // getStringArray below throws Resources.NotFoundException.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a missing filename still passes this test when the
                // extra is true. savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename))
                       && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);

                final Playlist playlist = playlistToBeAddedTo;
                // This check happens before the expander is built, so a cancel that arrived
                // earlier skips the resource reads entirely.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToBeAddedTo.id);
                    return;
                }
                else if (playlist != null)
                {
                    final Resources res = getResources();
                    if (res != null)
                    {
                        // The new expander replaces the field, so a CANCEL or onDestroy from now
                        // on acts on this expansion.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.name);
                        if (expander != null)
                        {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.
                                    getStringArray(descriptionsId);
                            String[] trackTypes = res.
                                    getStringArray(trackTypesId);
                            // The expanded playlist carries over the current playlist's options,
                            // settings, attributes and extras.
                            expander.options = playlist.options;
                            expander.settings = playlist.settings;
                            expander.attributes = playlist.attributes;
                            expander.extras = playlist.extras;
                            // The four arrays are passed in parallel, and build() returns the new
                            // Playlist that replaces the current one.
                            p = expander.addTracks(
                                    files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // A cancel that arrived during addTracks or build discards the result even when p
                // is non-null.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToBeAddedTo.id);
                    return;
                }
                // p stays null when getResources returned null.
                if (p == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToBeAddedToId);
                    return;
                }
                // Order: the status becomes EXPANDED, AudioService is told, broadcastExpanded
                // makes p current, and only then is the optional save run. The save moves the
                // status on to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // Notifies the audio service with the expanded playlist, which becomes current
                // in broadcastExpanded below.
                AudioService.onPlaylistExpanded(p);
                broadcastExpanded(p);
                if (saveAfterExpanding)
                {
                    savePlaylist(p, filename);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current. With no current playlist, savePlaylist reports
                // ERROR_SAVING.
                Playlist p = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(p, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }


    /**
     * Returns null on cancel, failure, staleness or I/O error, and the playlist only when it was
     * read; the status is set accordingly except on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before open, so the time spent opening does not add to the
                // measured age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // On cancel the status is left at LOADING. onHandleIntent then sets
                    // CANCELLED_LOADING.
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: now 10,000 ms and timestamp 4,000 ms gives an age of 6,000 ms. With a
                // max age of 5,000 that is STALE. A timestamp later than now gives a negative age,
                // which is also STALE.
                final long age = now - loader.timestamp;
                if (maxAgeMillisecs > 0L &&
                        (age < 0L || age > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return p;
                }
                // The file is read only after the age check, so a stale file is never parsed.
                p = loader.read(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent broadcasts the load.
                AudioService.onPlaylistLoaded(p);
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }


    private void savePlaylist(Playlist p, String filename)
    {
        // A null playlist, or a null or empty filename, fails before any loader is created.
        if (p == null ||    filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        boolean saved = false;
        // The new loader replaces the field. onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null)
        {
            return;
        }

        // Any IOException leaves saved false, and the block below then reports ERROR_SAVING.
        // Runtime exceptions are not caught here.
        try
        {
            loader.save(this, filename);
            saved = true;
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException ioex)
        {
            ioex.printStackTrace();
        }
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void putStatus(String uniqueKey, PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(uniqueKey, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * The field is updated before the preferences so that broadcasts sent next on this thread use
     * the new status.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        String uniqueKey = STATUS;
        putStatus(uniqueKey, status);
    }

    private void broadcastLoaded(String filename, Playlist p)
    {
        final Intent playlistLoadedIntent = new Intent();
        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is set before sending, so receivers that read getCurrentPlaylist
        // see p. p must be non-null because p.id is read.
        currentPlaylist = p;
        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        localBroadcastManager.sendBroadcast(playlistLoadedIntent);
    }

    private void broadcastNotLoaded(String filename)
    {
        final Intent playlistNotLoadedIntent = new Intent();
        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
    }

    private void broadcastSaved(String filename)
    {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Like broadcastLoaded, this sets the current playlist before sending, so receivers find it
     * already replaced.
     */
    private void broadcastExpanded(Playlist p)
    {
        final Intent playlistExpandedIntent = new Intent();
        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = p;
        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                p.id);
        localBroadcastManager.sendBroadcast(playlistExpandedIntent);
    }


    /**
     * A null filename or playlist id leaves that extra out. EXTRA_STATUS is always present.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }
}
