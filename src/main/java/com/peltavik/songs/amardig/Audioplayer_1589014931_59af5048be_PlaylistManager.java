/*
 * Runs playlist load, expand and save requests as a background queue: each LOAD, EXPAND or SAVE
 * intent is handled one at a time on the worker thread by onHandleIntent, while a CANCEL intent is
 * acted on at once in onStartCommand. The working playlist lives in a static field, so the result
 * of a LOAD or EXPAND becomes the input of a later EXPAND or SAVE. Each status change is written
 * both to a field and to shared preferences, and the static status helpers read it from there for
 * other components. Outcomes are announced as local broadcasts carrying the filename, playlist id
 * or status.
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

public class Audioplayer_1589014931_59af5048be_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance of the service and by the static accessors; set by a successful LOAD
   * or EXPAND and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile; it
   * is never cleared in this instance, so later LOAD or EXPAND intents still queued to it end as
   * cancelled.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistStore store;
  /**
   * Mirrors the last status passed to setStatus; broadcastError and the not-loaded broadcast read
   * it to report why a step ended.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1589014931_59af5048be_PlaylistManager()
  {
    super("Audioplayer_1589014931_59af5048be_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.peltavik.songs.amardig.PlaylistManager.action.LOAD", null, context, Audioplayer_1589014931_59af5048be_PlaylistManager.class);
    intent.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME", filename);
    // A max age of zero turns off the staleness check in loadPlaylist, so a stored copy of any age
    // is used.
    intent.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the load is cancelled, fails, or the stored copy is older than maxAgeMillisecs
   * milliseconds; in the failure cases the status is already set.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    this.store = new Playlist.PlaylistStore();
    Playlist playlist = null;
    if (this.store != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // Taken before the read so the age is measured from when loading began, not from when it
        // finished.
        long loadStartTime = System.currentTimeMillis();
        this.store.load(this, filename);
        // A cancelled load leaves the status at LOADING and returns null; onHandleIntent then sees
        // store.isCancelled and records CANCELLED_LOADING.
        if ((!this.store.isCancelled()) && (!this.store.hasFailed()))
        {
          // Age of the stored copy. A negative age means the timestamp is in the future and also
          // counts as stale.
          long age = loadStartTime - this.store.lastUpdated;
          // A non-positive max age disables the staleness check.
          if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
          {
            // Example: with the default max age of 86,400,000 ms and a copy updated two days
            // earlier, the age is 172,800,000 ms, so the status becomes STALE and onHandleIntent
            // sends PLAYLIST_NOT_LOADED.
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.store.build(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService receives the playlist here, before onHandleIntent stores it in
          // currentPlaylist and broadcasts PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.store.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // A missing file is kept apart from other I/O errors so that receivers can tell NOT_FOUND
        // from ERROR_LOADING.
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }

  /**
   * Reads the persisted status rather than the instance field, so it can be called from any
   * component even when no service instance exists; with nothing stored it gives UNKNOWN.
   * Enum.valueOf throws on a stored name that matches no constant.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.peltavik.songs.amardig.Audioplayer_1589014931_59af5048be.PlaylistManager", 0);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getPackagePrefix()
  {
    return "com.peltavik.songs.amardig.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Saves to the named file and sends PLAYLIST_SAVED; a null playlist, a null or empty filename,
   * or an IOException each end in ERROR_SAVING plus an error broadcast carrying the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.store = new Playlist.PlaylistStore(playlist);
      if (this.store == null)
        return;
      try
      {
        this.store.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Every status change goes through here so the field and the stored preference stay in step.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatusPreference("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void saveStatusPreference(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.peltavik.songs.amardig.Audioplayer_1589014931_59af5048be.PlaylistManager", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so getStoredStatus can read the new status before the
        // caller sends its broadcast.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.peltavik.songs.amardig.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These checks use the persisted status, which keeps its last value if the process ends partway
   * through a step.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStoredStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStoredStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any intent is handled, since every broadcast goes through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // When the service is destroyed, a pending or running load is marked cancelled unless a save
    // is in progress, and an unfinished expansion is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.isPending()) || (this.store.isRunning())))
      this.store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.peltavik.songs.amardig.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before the filename is checked, so a missing or empty filename goes
        // from LOADING straight to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME");
        // Intents without this extra fall back to one day; createLoadIntent always sets zero.
        long maxAge = intent.getLongExtra("com.peltavik.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked after the load returns, so a CANCEL that arrived during the
          // load overrides any result.
          if ((!this.cancelled) && ((this.store == null) || (!this.store.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcast.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME", filename);
              broadcast.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcast);
              return;
            }
            Intent broadcast = new Intent();
            broadcast.setAction("com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers whether the load ended as STALE, NOT_FOUND or
            // ERROR_LOADING.
            broadcast.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcast);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.peltavik.songs.amardig.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on whatever LOAD or an earlier EXPAND left in currentPlaylist; with none it
        // ends in ERROR_EXPANDING with no id.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          boolean saveAfterExpanding = false;
          // Each id must name a string-array resource; Resources.getStringArray throws
          // Resources.NotFoundException for an id of 0 or any other missing one.
          int filesId = intent.getIntExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesId = intent.getIntExtra("com.peltavik.songs.amardig.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsId = intent.getIntExtra("com.peltavik.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesId = intent.getIntExtra("com.peltavik.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, so with the flag set savePlaylist runs and ends in
          // ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.peltavik.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expanded = null;
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.source);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesId);
                String[] titles = resources.getStringArray(titlesId);
                String[] descriptions = resources.getStringArray(descriptionsId);
                String[] trackTypes = resources.getStringArray(trackTypesId);
                // The expander starts from the current playlist's metadata and tracks, and expand
                // adds the entries read from the four arrays.
                expander.title = playlist.title;
                expander.description = playlist.description;
                expander.images = playlist.images;
                expander.tracks = playlist.tracks;
                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // A CANCEL during expansion discards the result even when one was built.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // Gets the expanded playlist; currentPlaylist is swapped only afterwards.
            AudioService.onPlaylistExpanded(expanded);
            Intent broadcast = new Intent();
            broadcast.setAction("com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            broadcast.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(broadcast);
            // The save runs only after the expanded playlist is current and announced, so a failed
            // save leaves the expansion in place.
            if (saveAfterExpanding)
            {
              savePlaylist(expanded, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.peltavik.songs.amardig.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again and decides the outcome from currentPlaylist and the
        // filename extra.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancellation is handled in onStartCommand.
      "com.peltavik.songs.amardig.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread as soon as the intent arrives, while onHandleIntent
    // would reach CANCEL only after the work queued ahead of it, so cancelling is done here.
    if ((intent != null) && ("com.peltavik.songs.amardig.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.store != null)
        this.store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // The CANCEL intent is still handed to super and queued, where onHandleIntent ignores it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
