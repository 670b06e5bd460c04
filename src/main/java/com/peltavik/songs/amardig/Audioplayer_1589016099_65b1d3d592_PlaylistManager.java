/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step writes a PlaylistStatus both to a
 * field and to shared preferences, so other components can poll it through the static getStatus
 * helpers without binding. The static currentPlaylist is the shared result: a successful load or
 * expand replaces it, and expand and save read from it. CANCEL is acted on in onStartCommand on
 * the main thread, where it sets flags and states that the worker checks after loading or
 * building.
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

public class Audioplayer_1589016099_65b1d3d592_PlaylistManager extends IntentService {
  /**
   * These three fields are volatile because onStartCommand and onDestroy write them on the main
   * thread while onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * This mirrors the last persisted status, and broadcastError and the not-loaded broadcast copy
   * its name into EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so getCurrentPlaylist and setCurrentPlaylist work without a service instance; set by
   * broadcastPlaylistLoaded and by a successful expand.
   */
  private static Playlist currentPlaylist;

  private static final String ACTION_PREFIX =
      "com.peltavik.songs.amardig.PlaylistManager.";


  private static final String ACTION_QUALIFIER_LOAD = "LOAD";

  private static final String ACTION_QUALIFIER_EXPAND = "EXPAND";

  private static final String ACTION_QUALIFIER_SAVE = "SAVE";

  private static final String ACTION_QUALIFIER_CANCEL = "CANCEL";

  /**
   * Request actions use prefix + "action." + qualifier, while broadcasts use prefix + "broadcast."
   * + qualifier, so the two sets of names never collide.
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "action." + ACTION_QUALIFIER_LOAD;

  private static final String ACTION_EXPAND = ACTION_PREFIX + "action." + ACTION_QUALIFIER_EXPAND;

  private static final String ACTION_SAVE = ACTION_PREFIX + "action." + ACTION_QUALIFIER_SAVE;

  private static final String ACTION_CANCEL = ACTION_PREFIX + "action." + ACTION_QUALIFIER_CANCEL;

  private static final String EXTRA_PREFIX = "com.peltavik.songs.amardig.PlaylistManager.extra.";

  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
      + "SAVE_AFTER_EXPANDING";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  private static final String ACTION_QUALIFIER_PLAYLIST_SAVED = "PLAYLIST_SAVED";

  private static final String ACTION_QUALIFIER_PLAYLIST_LOADED = "PLAYLIST_LOADED";

  private static final String ACTION_QUALIFIER_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";

  private static final String ACTION_QUALIFIER_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";

  private static final String ACTION_QUALIFIER_ERROR = "ERROR";

  private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast" + '.';

  private static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX
      + ACTION_QUALIFIER_PLAYLIST_SAVED;

  private static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX
      + ACTION_QUALIFIER_PLAYLIST_LOADED;

  private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX
      + ACTION_QUALIFIER_PLAYLIST_NOT_LOADED;

  private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX
      + ACTION_QUALIFIER_PLAYLIST_EXPANDED;

  private static final String ACTION_ERROR =
      BROADCAST_ACTION_PREFIX + ACTION_QUALIFIER_ERROR;

  private static final String PREFERENCES_IDENTIFIER =
      "com.peltavik.songs.amardig.Audioplayer_1589016099_65b1d3d592.PlaylistManager";

  private static final String STATUS_PREFERENCE_NAME = "STATUS";

  public Audioplayer_1589016099_65b1d3d592_PlaylistManager() {
    super("Audioplayer_1589016099_65b1d3d592_PlaylistManager");
  }

  /**
   * A max age of 0L makes loadPlaylist accept a file of any age; when this extra is absent,
   * onHandleIntent falls back to one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1589016099_65b1d3d592_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(Audioplayer_1589016099_65b1d3d592_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns UNKNOWN when the preferences or the key are missing; a stored string that is not an
   * enum constant name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
        PREFERENCES_IDENTIFIER, 0);
    return (sharedPreferences == null
        || !sharedPreferences.contains(STATUS_PREFERENCE_NAME)) ? playlistStatus
        : PlaylistStatus.valueOf(sharedPreferences
        .getString(STATUS_PREFERENCE_NAME,
            PlaylistStatus.UNKNOWN.name()));
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader's state is left alone while saving, because savePlaylist reuses the same loader
    // field for the write.
    if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null on cancel, failure (ERROR_LOADING), staleness or I/O error; only a fresh result
   * sets FRESH and notifies AudioService.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The start time is taken before load so that age is measured from when the request began,
        // not from when reading finished.
        long loadStartTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.isFailed()) {
          if (loader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        // Example: a timestamp 1000 ms before the start gives an age of 1000, which passes a
        // one-day maxAge; a timestamp after the start gives a negative age, which is rejected as
        // STALE unless maxAge <= 0.
        long age = loadStartTime - loader.timestamp;
        if (maxAge <= 0
            || (age >= 0 && age <= maxAge)) {
          Playlist playlist = loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        setStatus(PlaylistStatus.STALE);
        return null;
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // Null or empty input is reported as ERROR_SAVING together with an error broadcast, and
    // filename may be null in that broadcast.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The loader field now holds the saver, so a CANCEL arriving during the write sets this
    // object's state.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit() writes synchronously, so a getStatus call from another component right after this
   * returns sees the new value.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    status = playlistStatus;
    putStatusPreference(STATUS_PREFERENCE_NAME, playlistStatus);
  }

  private void putStatusPreference(String key, PlaylistStatus playlistStatus) {
    SharedPreferences sharedPreferences = getSharedPreferences(
        PREFERENCES_IDENTIFIER, 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isBusyLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isBusySaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is set before the filename is checked, so a request with no filename goes
        // LOADING and then ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (fileName != null && !"".equals(fileName)) {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // A load counts as cancelled if the service flag is set, if the loader was cancelled, or
          // if an expander left over from an earlier EXPAND is cancelled.
          if (!cancelled && (loader == null || !loader.isCancelled())
              && (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
              broadcastPlaylistLoaded(fileName, playlist);
              return;
            }
            // A null result that was not cancelled becomes a not-loaded broadcast carrying the
            // status loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
            localBroadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          // Cancellation is reported through the error broadcast, not the not-loaded one, and the
          // status is CANCELLED_LOADING.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A local copy keeps the whole expand working on one playlist even if setCurrentPlaylist
        // is called meanwhile.
        Playlist current = currentPlaylist;
        if (current != null) {
          String playlistId = current.id;
          boolean saveAfterExpanding = false;
          // All four resource ids must be supplied; a missing one stays 0, and getStringArray
          // throws Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs both the flag and a filename that is not empty; a null filename passes
          // this test, and savePlaylist then rejects it with ERROR_SAVING.
          if (!"".equals(fileName)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            saveAfterExpanding = true;
          }
          Playlist expanded;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            expanded = null;
            return;
          } else {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(current.id, current.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = expander;
                // The expanded playlist keeps the description, artwork, author and genre of the
                // current one, and only the tracks come from resources.
                playlistExpander.description = current.description;
                playlistExpander.artwork = current.artwork;
                playlistExpander.author = current.author;
                playlistExpander.genre = current.genre;
                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                    .build();
              } else {
                expanded = null;
              }
            } else {
              expanded = null;
            }
          }
          // The check runs after build, so a CANCEL that arrives during addTracks or build throws
          // away the finished result.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified with the expanded playlist before currentPlaylist is
            // replaced.
            AudioService.onPlaylistExpanded(expanded);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast goes out, so receivers that call
            // getCurrentPlaylist see the expanded playlist.
            currentPlaylist = expanded;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            localBroadcastManager.sendBroadcast(expandedIntent);
            // The save runs within the same worker call, so the status moves from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expanded, fileName);
              return;
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // With no current playlist there is nothing to expand, so the error broadcast carries
        // neither a filename nor an id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if (ACTION_SAVE.equals(action)) {
        // SAVING is set here and again inside savePlaylist, unless savePlaylist's input check
        // fails first.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        return;
      }
      // Cancellation is handled in onStartCommand.
      ACTION_CANCEL.equals(action);
    }
  }

  /**
   * The status name is always attached, while filename and playlist id are attached only when they
   * are not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // currentPlaylist is set before sending, so receivers of PLAYLIST_LOADED can read the new
      // playlist at once.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      localBroadcastManager.sendBroadcast(intent);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
