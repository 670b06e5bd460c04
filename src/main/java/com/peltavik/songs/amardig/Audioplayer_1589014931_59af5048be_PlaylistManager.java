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

/**
 * IntentService that loads, expands and saves playlists one intent at a time on a worker thread,
 * recording each step's status in shared preferences and announcing results by local broadcast.
 */
public class Audioplayer_1589014931_59af5048be_PlaylistManager extends IntentService
{
  /**
   * Static so the loaded or expanded playlist outlives this service instance; LOAD and EXPAND
   * replace it on success, SAVE and EXPAND read it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set from onStartCommand on the main thread and read by the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistStore store;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1589014931_59af5048be_PlaylistManager()
  {
    super("Audioplayer_1589014931_59af5048be_PlaylistManager");
  }

  /**
   * The max age is 0, which turns off the staleness check; an intent without this extra gets one
   * day (86400000 ms) in onHandleIntent.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.peltavik.songs.amardig.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1589014931_59af5048be_PlaylistManager.class);
    localIntent.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null when the load is cancelled, fails, or the stored copy is older than paramLong
   * milliseconds; in the failure cases the status is already set.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.store = new Playlist.PlaylistStore();
    Playlist.PlaylistStore localStore = this.store;
    Playlist localObject1 = null;
    if (localStore != null)
    {
      PlaylistStatus localFailureStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.store.load(this, paramString);
        if ((!this.store.isCancelled()) && (!this.store.hasFailed()))
        {
          // Age of the stored copy, e.g. now 1000000 and lastUpdated 400000 give 600000 ms. A
          // negative age means the timestamp is in the future and also counts as stale.
          long l2 = l1 - this.store.lastUpdated;
          // A non-positive max age disables the staleness check.
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localObject1;
          }
          localObject1 = this.store.build(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localObject1);
        }
        else if (this.store.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return localObject1;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localFailureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localFailureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localFailureStatus);
    }
    return localObject1;
  }

  /**
   * Reads the status written by setStatus, so it also works from callers that do not hold this
   * service instance. UNKNOWN if nothing was stored yet.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.peltavik.songs.amardig.Audioplayer_1589014931_59af5048be.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  public static String getPackagePrefix()
  {
    return "com.peltavik.songs.amardig.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * A null playlist or a null or empty file name skips the save and reports ERROR_SAVING with a
   * broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.store = new Playlist.PlaylistStore(paramPlaylist);
      if (this.store == null)
        return;
      try
      {
        this.store.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * Keeps the field for broadcasts and persists the same value so the static is* checks see it.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatusPreference("STATUS", paramPlaylistStatus);
  }

  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void saveStatusPreference(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.peltavik.songs.amardig.Audioplayer_1589014931_59af5048be.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit() writes synchronously, so the status is on disk before the next broadcast goes
        // out.
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.peltavik.songs.amardig.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStoredStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStoredStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStoredStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running save is not cancelled, so destroying the service mid-save still lets the file be
    // finished.
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.isPending()) || (this.store.isRunning())))
      this.store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String localAction = paramIntent.getAction();
      if ("com.peltavik.songs.amardig.PlaylistManager.action.LOAD".equals(localAction))
      {
        setStatus(PlaylistStatus.LOADING);
        String localFileName = paramIntent.getStringExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the intent lacks the extra.
        long l = paramIntent.getLongExtra("com.peltavik.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((localFileName != null) && (!"".equals(localFileName)))
        {
          Playlist localPlaylist2 = loadPlaylist(localFileName, l);
          // Any cancellation, whether from the service flag, the store or the expander, turns the
          // result into CANCELLED_LOADING even if a playlist was built.
          if ((!this.cancelled) && ((this.store == null) || (!this.store.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (localPlaylist2 != null)
            {
              if (localPlaylist2 != null)
              {
                Intent localIntent1 = new Intent();
                localIntent1.setAction("com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent1.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = localPlaylist2;
                localIntent1.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME", localFileName);
                localIntent1.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
                this.broadcastManager.sendBroadcast(localIntent1);
              }
              return;
            }
            Intent localIntent2 = new Intent();
            localIntent2.setAction("com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent2.addCategory("android.intent.category.DEFAULT");
            localIntent2.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.STATUS", this.status.name());
            localIntent2.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME", localFileName);
            this.broadcastManager.sendBroadcast(localIntent2);
            return;
          }
          // Status must be set before broadcastError, which copies the current status into the
          // intent.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(localFileName, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(localFileName, null);
        return;
      }
      if ("com.peltavik.songs.amardig.PlaylistManager.action.EXPAND".equals(localAction))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 != null)
        {
          String localPlaylistId = localPlaylist1.id;
          boolean bool = false;
          // Resource ids default to 0; getStringArray would then fail, as 0 is never a valid
          // resource id.
          int i = paramIntent.getIntExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.peltavik.songs.amardig.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.peltavik.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.peltavik.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str = paramIntent.getStringExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME");
          // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a file name that is not
          // empty.
          if ((!"".equals(str)) && (paramIntent.getBooleanExtra("com.peltavik.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            bool = true;
          Playlist localPlaylist3;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            localPlaylist3 = null;
            return;
          }
          else if (localPlaylist1 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.source);
              if (this.expander != null)
              {
                String[] arrayOfString0 = localResources.getStringArray(i);
                String[] arrayOfString1 = localResources.getStringArray(j);
                String[] arrayOfString2 = localResources.getStringArray(k);
                String[] arrayOfString3 = localResources.getStringArray(m);
                Playlist.PlaylistExpander localExpander = this.expander;
                // The expander starts from the current playlist's metadata and tracks before
                // merging in the resource arrays.
                localExpander.title = localPlaylist1.title;
                localExpander.description = localPlaylist1.description;
                localExpander.images = localPlaylist1.images;
                localExpander.tracks = localPlaylist1.tracks;
                localPlaylist3 = localExpander.expand(arrayOfString0, arrayOfString1, arrayOfString2, arrayOfString3).build();
              }
              else
              {
                localPlaylist3 = null;
              }
            }
            else
            {
              localPlaylist3 = null;
            }
          }
          else
          {
            localPlaylist3 = null;
          }
          // Checked after expansion so that a cancel arriving during expand wins over a built
          // result.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylistId);
            return;
          }
          if (localPlaylist3 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // Gets the expanded playlist; currentPlaylist is swapped only afterwards.
            AudioService.onPlaylistExpanded(localPlaylist3);
            if (localPlaylist3 != null)
            {
              Intent localIntent3 = new Intent();
              localIntent3.setAction("com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent3.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist3;
              localIntent3.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
              this.broadcastManager.sendBroadcast(localIntent3);
            }
            if (bool)
            {
              savePlaylist(localPlaylist3, str);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, localPlaylistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.peltavik.songs.amardig.PlaylistManager.action.SAVE".equals(localAction))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; if nothing is loaded, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancellation is handled in onStartCommand.
      "com.peltavik.songs.amardig.PlaylistManager.action.CANCEL".equals(localAction);
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL can stop the work already
   * running; onHandleIntent then does nothing for it.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.peltavik.songs.amardig.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.store != null)
        this.store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // The CANCEL intent is still passed to super, so it queues and reaches onHandleIntent, where
      // it is ignored.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
