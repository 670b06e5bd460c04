/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so the static readStatus, isLoading, isSaving and
 * isExpanding helpers can poll progress from other components. A load or expand stores its result
 * in the static currentPlaylist, and later expand and save requests work from that playlist, so a
 * load must succeed before either can do anything useful. A cancel request is handled in
 * onStartCommand on the main thread, where it flags and cancels the running store or expander.
 * onDestroy also cancels them, except while a save is in progress.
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

public class Audioplayer_1589014837_a915bce945_PlaylistManager extends IntentService
{
    
    /**
     * Every action, broadcast and extra string below starts with this prefix, and getActionPrefix
     * returns it so other code can match the broadcast actions.
     */
    private static final String INTERNAL_ACTION_PREFIX = "com.peltavik.songs.amardig.PlaylistManager.";
    // Actions for Intents
    private static final String ACTION_LOAD = INTERNAL_ACTION_PREFIX
        + "action.LOAD";
    private static final String ACTION_CANCEL = INTERNAL_ACTION_PREFIX
        + "action.CANCEL";
    private static final String ACTION_EXPAND = INTERNAL_ACTION_PREFIX
        + "action.EXPAND";
    private static final String ACTION_SAVE = INTERNAL_ACTION_PREFIX
        + "action.SAVE";
    // Broadcast actions to send back
    private static final String BROADCAST_ERROR = INTERNAL_ACTION_PREFIX
        + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = INTERNAL_ACTION_PREFIX
        + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        INTERNAL_ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        INTERNAL_ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        INTERNAL_ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    // Extras
    private static final String EXTRA_FILENAME =
        "com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
        "com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.peltavik.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.peltavik.songs.amardig.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.peltavik.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.peltavik.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.peltavik.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.peltavik.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.peltavik.songs.amardig.PlaylistManager.extra.STATUS";
    // Status preference key
    private static final String PREFERENCE_KEY_STATUS = "STATUS";
    // Age (in milliseconds) after which loaded playlists are considered stale
    private static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // One
                                                                          // day
    private static Playlist currentPlaylist = null;
    /**
     * Assigned in onCreate, and every broadcast in this class goes through it, so no handler may
     * send a broadcast before onCreate has run.
     */
    private LocalBroadcastManager localBroadcaster;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by the load and
     * expand branches; volatile makes the write visible across the two threads.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the expander of the latest expand request so that onStartCommand and onDestroy,
     * running on the main thread, can cancel it while the worker is using it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Replaced by a new PlaylistStore on each load and save, so it always refers to the latest
     * operation, which is the one that cancellation targets.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name, and onDestroy reads it to decide whether cancelling is allowed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1589014837_a915bce945_PlaylistManager()
    {
        // IntentService uses this string to name its worker thread.
        super( "Audioplayer_1589014837_a915bce945_PlaylistManager" );
    }

    // Builds and returns an Intent used to tell the service to load a Playlist
    // from a file
    static Intent buildLoadIntent( final Context callingContext,
        final String filename )
    {
        // The explicit component makes the intent start this service, and ACTION_LOAD selects the
        // load branch in onHandleIntent.
        final Intent loadIntent = new Intent( ACTION_LOAD, null,
            callingContext, Audioplayer_1589014837_a915bce945_PlaylistManager.class );
        loadIntent.putExtra( EXTRA_FILENAME, filename );
        // A maximum age of 0 turns off the staleness check in loadPlaylist, because that check
        // only applies when maxAgeMillis > 0. Without this extra, onHandleIntent would fall back
        // to the one-day default.
        loadIntent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return loadIntent;
    }

    /**
     * Loads the playlist file through a fresh PlaylistStore and returns it, or returns null in
     * four cases. If the store was cancelled or stopped, it returns null before writing any
     * status. If the file is older than the allowed age, the status becomes STALE. If the file is
     * missing, the status becomes NOT_FOUND, and any other IOException gives ERROR_LOADING. On
     * success it sets FRESH and passes the playlist to AudioService before returning.
     * onHandleIntent reads the resulting status and playlistLoader's cancel state afterwards.
     */
    private Playlist loadPlaylist( final String filename, long maxAgeMillis )
    {
        PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
        Playlist playlist = null;
        final Context appContext = this;
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before load() runs, so the time spent loading does not count
                // toward the file's age.
                final long timeBeforeLoading = System.currentTimeMillis();
                playlistLoader.load( appContext, filename );
                // Abort if the loader was cancelled or stopped
                if (playlistLoader.isCancelled() || playlistLoader.isStopped())
                {
                    return null;
                }
                // With the default one-day limit of 86,400,000 ms, a timestamp of 1,000 ms and a
                // pre-load time of 90,000,000 ms give an age of 89,999,000 ms, which exceeds the
                // limit and yields STALE. A negative age, meaning a timestamp later than now, is
                // treated as stale as well.
                final long ageMillis = timeBeforeLoading - playlistLoader.timestamp;
                if ((maxAgeMillis > 0)
                    && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))
                {
                    loadStatus = PlaylistStatus.STALE;
                }
                else
                {
                    playlist = playlistLoader.getPlaylist( appContext );
                    setStatus( PlaylistStatus.FRESH );
                    // Pass the loaded Playlist to the AudioService
                    AudioService.onPlaylistLoaded( playlist );
                    return playlist;
                }
            }
            catch (final FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the general one or Java rejects it as unreachable.
                loadStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Update the status
            setStatus( loadStatus );
        }
        return playlist;
    }

    // Returns the status saved the last time it changed.
    // Can be used to check the state of an in-progress operation, or determine
    // whether the last one succeeded.
    static PlaylistStatus readStatus( final ContextWrapper appContext )
    {
        // Stays UNKNOWN when no status has been written yet. valueOf throws
        // IllegalArgumentException if the stored string is not the name of a PlaylistStatus
        // constant.
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        // Must be the same file name that writeStatus uses, or the status written by the service
        // would never be read here.
        final String STATUS_PREFERENCES = "com.peltavik.songs.amardig.Audioplayer_1589014837_a915bce945.PlaylistManager";
        final SharedPreferences preferences = appContext
            .getSharedPreferences( STATUS_PREFERENCES, Context.MODE_PRIVATE );
        if ((preferences != null)
            && preferences.contains( PREFERENCE_KEY_STATUS ))
        {
            readStatus = PlaylistStatus.valueOf( preferences.getString(
                PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
        }
        return readStatus;
    }

    /**
     * Lets code outside this class build or match the action strings without access to the private
     * constants.
     */
    public static String getActionPrefix()
    {
        return INTERNAL_ACTION_PREFIX;
    }

    /**
     * The playlist is held in a static field, so it outlives this service instance and is shared
     * by every caller of getCurrentPlaylist.
     */
    static void setCurrentPlaylist( final Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    // Convenience method that catches the exceptions thrown by
    // PlaylistStore.save()
    // and updates the status to PlaylistStatus.ERROR_SAVING.
    private void savePlaylist( final Playlist playlist, final String filename )
    {
        final Context appContext = this;
        // Always null here, so error broadcasts sent from a save carry only the file name.
        final String playlistId = null;
        // A null playlist, a null file name or an empty file name skips the save entirely and
        // falls through to ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals( filename ))
        {
            // SAVING is recorded before the store is created so that isSaving reports it, and so
            // that onDestroy leaves the loader running while the save completes.
            setStatus( PlaylistStatus.SAVING );
            // Create new PlaylistStore to save the Playlist
            playlistLoader = new Playlist.PlaylistStore( playlist );
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save( appContext, filename );
                    setStatus( PlaylistStatus.SAVED );
                    broadcastPlaylistSaved( filename );
                    // Returning here skips the error status and error broadcast below, which run
                    // only on invalid arguments or an IOException from save().
                    return;
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, playlistId );
    }

    // Convenience method that updates the status and saves it to shared
    // preferences
    private void setStatus( final PlaylistStatus newStatus )
    {
        // The field is updated before the status is persisted because broadcastError reads the
        // field, not the preferences.
        status = newStatus;
        writeStatus( PREFERENCE_KEY_STATUS, newStatus );
    }

    // Broadcasts that the Playlist was successfully saved
    private void broadcastPlaylistSaved( final String fileSaved )
    {
        final Intent i = new Intent();
        i.setAction( BROADCAST_PLAYLIST_SAVED );
        i.addCategory( android.content.Intent.CATEGORY_DEFAULT );
        i.putExtra( EXTRA_FILENAME, fileSaved );
        localBroadcaster.sendBroadcast( i );
    }

    /**
     * commit() writes synchronously, so a readStatus call made after setStatus returns sees the
     * new value; the key is always PREFERENCE_KEY_STATUS in this class.
     */
    private void writeStatus( final String item, final PlaylistStatus status )
    {
        final String STATUS_PREFERENCES = "com.peltavik.songs.amardig.Audioplayer_1589014837_a915bce945.PlaylistManager";
        final SharedPreferences preferences = getSharedPreferences(
            STATUS_PREFERENCES, Context.MODE_PRIVATE );
        if (preferences != null)
        {
            final SharedPreferences.Editor preferencesEditor = preferences
                .edit();
            if (preferencesEditor != null)
            {
                preferencesEditor.putString( item, status.name() );
                preferencesEditor.commit();
            }
        }
    }

    // Broadcasts an ERROR broadcast with the current status
    private void broadcastError( final String fileName,
        final String playlistId )
    {
        // Receivers learn the failure kind from the status name, which is always included; the
        // file name and playlist id are added only when not null.
        final Intent i = new Intent();
        i.setAction( BROADCAST_ERROR );
        i.addCategory( android.content.Intent.CATEGORY_DEFAULT );
        i.putExtra( EXTRA_STATUS, status.name() );
        if (fileName != null)
        {
            i.putExtra( EXTRA_FILENAME, fileName );
        }
        if (playlistId != null)
        {
            i.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        localBroadcaster.sendBroadcast( i );
    }

    // Returns the current Playlist
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // Returns true if the saved status shows a list of Items is being expanded
    static boolean isExpanding( final ContextWrapper appContext )
    {
        // Reads the persisted status, not the field, so callers outside the service instance get
        // the same answer.
        return readStatus( appContext ) == PlaylistStatus.EXPANDING;
    }

    // Returns true if the saved status shows a Playlist is being loaded or a
    // list of Items is being expanded
    static boolean isLoading( final ContextWrapper appContext )
    {
        // EXPANDING counts as loading here and also as saving in isSaving, so during an expand
        // both helpers return true.
        final PlaylistStatus playlistLoaderStatus = readStatus( appContext );
        return ((playlistLoaderStatus == PlaylistStatus.LOADING) || (playlistLoaderStatus == PlaylistStatus.EXPANDING) );
    }

    // Returns true if the saved status shows a Playlist is being saved or a
    // list of Items is being expanded
    static boolean isSaving( final ContextWrapper appContext )
    {
        final PlaylistStatus playlistLoaderStatus = readStatus( appContext );
        return ((playlistLoaderStatus == PlaylistStatus.SAVING) || (playlistLoaderStatus == PlaylistStatus.EXPANDING) );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // LocalBroadcastManager sends broadcasts only within this app's process.
        localBroadcaster = LocalBroadcastManager.getInstance( this );
    }
    
    

    @Override
    public void onDestroy()
    {
        // Cancel the loader threads if the service is being destroyed
        // UNLESS the status is SAVING
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
            && (playlistLoader.isLoading() || playlistLoader.isSaving()))
        {
            playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null)
            && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( final Intent intent )
    {
        if (intent != null)
        {
            // Only LOAD, EXPAND and SAVE do work here. CANCEL intents also arrive, because
            // onStartCommand passes them to super, but by then their effect has already been
            // applied on the main thread.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals( action ))
            {
                // LOADING is written before the file name is checked, so a request with a missing
                // name still moves from LOADING to ERROR_LOADING.
                setStatus( PlaylistStatus.LOADING );
                final String fileName = intent
                    .getStringExtra( EXTRA_FILENAME );
                // The one-day default applies only when the extra is missing; intents from
                // buildLoadIntent carry 0, which turns off the staleness check.
                final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS );
                if ((fileName != null) && !"".equals( fileName ))
                {
                    final Playlist playlist = loadPlaylist( fileName,
                        maxAgeMillis );
                    // If loading or expanding was cancelled, broadcast a
                    // cancellation error instead of the result
                    if (cancelled
                        || ((playlistLoader != null) && playlistLoader
                            .isCancelled())
                        || ((playlistExpander != null) && playlistExpander
                            .isCancelled()))
                    {
                        // A cancel reported by the flag, the loader or the expander takes
                        // precedence over whatever loadPlaylist returned, and a loaded playlist is
                        // then neither broadcast nor made current.
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( fileName, null );
                        return;
                    }
                    // If a Playlist was created, broadcast the loaded
                    // Playlist. Otherwise, broadcast that it was not loaded
                    if (playlist == null)
                    {
                        // The status sent here is the one loadPlaylist left behind, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, which tells receivers why nothing was
                        // loaded.
                        final Intent i = new Intent();
                        i.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                        i.addCategory( android.content.Intent.CATEGORY_DEFAULT );
                        i.putExtra( EXTRA_STATUS, status.name() );
                        i.putExtra( EXTRA_FILENAME, fileName );
                        localBroadcaster.sendBroadcast( i );
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            final Intent i = new Intent();
                            i.setAction( BROADCAST_PLAYLIST_LOADED );
                            i.addCategory( android.content.Intent.CATEGORY_DEFAULT );
                            // Keep the loaded Playlist as the current one
                            setCurrentPlaylist( playlist );
                            i.putExtra( EXTRA_FILENAME, fileName );
                            i.putExtra( EXTRA_PLAYLIST_ID,
                                playlist.id );
                            localBroadcaster.sendBroadcast( i );
                        }
                        return;
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( fileName, null );
                }
            }
            else if (ACTION_EXPAND.equals( action ))
            {
                // Expansion builds a new playlist from the current one plus tracks read from
                // string-array resources named in the extras, and fails with ERROR_EXPANDING if
                // nothing has been loaded yet.
                setStatus( PlaylistStatus.EXPANDING );
                Playlist playlist = null;
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist != null)
                {
                    String playlistId = sourcePlaylist.id;
                    Resources res;
                    String[] trackFiles;
                    String[] trackTitles;
                    String[] trackDescriptions;
                    String[] trackTypes;
                    // Get the resource ids used to create an array of
                    // descriptors strings and an array of files
                    final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0 );
                    final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0 );
                    boolean doSavePlaylist = false;
                    // Only save the expanded Playlist if the filename isn't
                    // empty and saving was requested
                    final String fileName = intent
                        .getStringExtra( EXTRA_FILENAME );
                    // A null file name passes this test, so saving can still be requested with it;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals( fileName ))
                    {
                        doSavePlaylist = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false );
                    }
                    // If cancelled, return an error instead of expanding
                    // this Playlist
                    if (cancelled)
                    {
                        // This check runs before any resources are read, so a cancel that has
                        // already arrived prevents the expansion from starting.
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, sourcePlaylist.id );
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        res = getResources();
                        if (res != null)
                        {
                            // The source playlist's options, flags, settings and extras are
                            // assigned to the expander before tracks are added, so that build()
                            // produces a playlist with the same configuration plus the new tracks.
                            playlistExpander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id,
                                sourcePlaylist.name );
                            if (playlistExpander != null)
                            {
                                // Load the resources as arrays
                                trackFiles = res
                                    .getStringArray( filesResId );
                                trackTitles = res
                                    .getStringArray( titlesResId );
                                trackDescriptions = res
                                    .getStringArray( descriptionsResId );
                                trackTypes = res
                                    .getStringArray( trackTypesResId );
                                // Copy the settings of the source Playlist
                                playlistExpander.options = sourcePlaylist.options;
                                playlistExpander.flags = sourcePlaylist.flags;
                                playlistExpander.settings = sourcePlaylist.settings;
                                playlistExpander.extras = sourcePlaylist.extras;
                                // The four arrays are passed side by side to addTracks, and
                                // build() returns the expanded playlist.
                                playlist = playlistExpander
                                    .addTracks( trackFiles, trackTitles,
                                        trackDescriptions, trackTypes )
                                    .build();
                            }
                        }
                    }
                    // Abort if the expander was cancelled
                     if ( (playlistExpander != null) &&
                          playlistExpander.isCancelled() )
                     {
                     // This check runs after build(), so a cancel that arrived during the
                     // expansion discards the result, which then never becomes current or reaches
                     // AudioService.
                     setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                     broadcastError( null, playlistId );
                     return;
                     }
                    // If the Playlist was expanded, notify the AudioService
                    // and broadcast the expanded Playlist
                    if (playlist != null)
                    {
                        // The success steps run in this order: set EXPANDED, notify AudioService,
                        // make the playlist current, broadcast EXPANDED, then save if requested. A
                        // save afterwards overwrites EXPANDED with SAVING, then SAVED or
                        // ERROR_SAVING.
                        setStatus( PlaylistStatus.EXPANDED );
                        // Notify the AudioService with the expanded Playlist
                        AudioService.onPlaylistExpanded( playlist );
                        // Broadcast the expanded Playlist
                        final Intent i = new Intent();
                        i.setAction( BROADCAST_PLAYLIST_EXPANDED );
                        i.addCategory( android.content.Intent.CATEGORY_DEFAULT );
                        setCurrentPlaylist( playlist );
                        i.putExtra( EXTRA_PLAYLIST_ID,
                            playlist.id );
                        localBroadcaster.sendBroadcast( i );
                        // Save the Playlist if requested
                        if (doSavePlaylist)
                        {
                            savePlaylist( playlist, fileName );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
                else
                {
                    // No playlist has been loaded or expanded yet, so the error broadcast carries
                    // neither a file name nor a playlist id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if (ACTION_SAVE.equals( action ))
            {
                // savePlaylist sets SAVING again, so this write only makes the status visible
                // before the current playlist and file name are read; a null current playlist ends
                // in ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                final Playlist playlist = getCurrentPlaylist();
                final String fileName = intent
                    .getStringExtra( EXTRA_FILENAME );
                // Save the current Playlist
                savePlaylist( playlist, fileName );
            }
            else if (ACTION_CANCEL.equals( action ))
            {
            }
        }
    }

    /**
     * Runs on the main thread while the worker may still be busy with an earlier intent. A cancel
     * request therefore takes effect here straight away instead of waiting its turn in the queue.
     * stopSelf then stops the service, which leads to onDestroy.
     */
    @Override
    public int onStartCommand( final Intent intent, final int flags,
        final int startId )
    {
        if ((intent != null)
            && ACTION_CANCEL.equals( intent.getAction() ))
        {
            cancelled = true;
            // Cancel the running load, expansion or save
            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The base class places every intent, cancel requests included, in the queue that
        // onHandleIntent processes.
        return super.onStartCommand( intent, flags, startId );
    }
}
