/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a
 * volatile field and in shared preferences, so other components can poll it through getStatus and
 * the is* helpers. The static lastPlaylist carries the playlist between actions: LOAD sets it,
 * EXPAND reads and replaces it, and SAVE writes it out. A CANCEL intent is acted on in
 * onStartCommand on the main thread, before queuing, by setting the cancelled flag and marking the
 * current loader and expander cancelled.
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

public class Audioplayer_Service_PlaylistManager extends IntentService {
   /**
    * Static, so it survives between service instances; setLastPlaylist and getLastPlaylist let
    * other code read or replace it.
    */
   private static Playlist lastPlaylist;
   /**
    * Read by broadcastError and the not-loaded broadcast for their STATUS extra, and read on the
    * main thread in onDestroy.
    */
   private volatile PlaylistStatus status;
   private LocalBroadcastManager broadcastManager;
   /**
    * Replaced by a new store on every load and every save. onStartCommand and onDestroy mark it
    * CANCELLED from the main thread.
    */
   private volatile Playlist.PlaylistStore loader;
   private volatile Playlist.Expander expander;
   /**
    * Set by CANCEL and never cleared in this class. Later LOAD and EXPAND intents handled by the
    * same instance therefore report cancellation.
    */
   private volatile boolean cancelled;

   public Audioplayer_Service_PlaylistManager() {
      super("Audioplayer_Service_PlaylistManager");
      // Only the field is set here. Preferences keep their last stored status until the first
      // setStatus call.
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
    * positive value. An intent built without this extra defaults to one day instead.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.peltavik.songs.amardig.PlaylistManager.action.LOAD", null, context, Audioplayer_Service_PlaylistManager.class);
      intent.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null when the read is cancelled, fails, is stale, or throws. Only NOT_FOUND,
    * ERROR_LOADING, STALE and FRESH are set here. A cancelled read leaves the status at LOADING,
    * and the caller decides what to report; a failed one sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      this.loader = new Playlist.PlaylistStore();
      Playlist playlist = null;
      if(this.loader != null) {
         PlaylistStatus result;
         try {
            // Example with maxAge one day (86,400,000 ms): a file stamped two days before now
            // gives an age of 172,800,000, so the result is STALE and null.
            long now = System.currentTimeMillis();
            this.loader.read(this, filename);
            if(!this.loader.isCancelled() && !this.loader.isFailed()) {
               long age = now - this.loader.timestamp;
               // a positive max age rejects files that are older or dated in the future
               if(maxAge > 0L && (age < 0L || age > maxAge)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.loader.toPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // The service is told about the playlist before onHandleIntent sends
               // PLAYLIST_LOADED.
               AudioService.onPlaylistLoaded(playlist);
            } else if(this.loader.isFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
         } catch (FileNotFoundException e) {
            result = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            result = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(result);
      }

      return playlist;
   }

   /**
    * Reads the status from preferences, not from the field, so it works without a reference to the
    * service. It returns UNKNOWN when nothing has been stored yet. A stored name that matches no
    * constant makes valueOf throw.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs;
      return (prefs = wrapper.getSharedPreferences("com.peltavik.songs.amardig.Audioplayer_1589016211_39c79dc908.PlaylistManager", 0)) != null && prefs.contains("STATUS")?PlaylistStatus.valueOf(prefs.getString("STATUS", fallback.name())):fallback;
   }

   /**
    * The common prefix of every action, extra and broadcast name used in this class.
    */
   public static String getPrefix() {
      return "com.peltavik.songs.amardig.PlaylistManager.";
   }

   static void setLastPlaylist(Playlist playlist) {
      lastPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty filename, skips the write and goes straight to
    * ERROR_SAVING with an error broadcast. An IOException during the write ends the same way.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistStore(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.write(this, filename);
            // SAVED is stored before PLAYLIST_SAVED is sent, so a receiver that calls getStatus
            // sees the final state.
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * Every status change goes through here, so the field and the preferences stay in step.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.putStatus("STATUS", newStatus);
   }

   private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * commit writes synchronously on the worker thread, so the preference is stored before the
    * broadcast that usually follows.
    */
   private void putStatus(String key, PlaylistStatus value) {
      SharedPreferences prefs;
      SharedPreferences.Editor editor;
      if((prefs = this.getSharedPreferences("com.peltavik.songs.amardig.Audioplayer_1589016211_39c79dc908.PlaylistManager", 0)) != null && (editor = prefs.edit()) != null) {
         editor.putString(key, value.name());
         editor.commit();
      }

   }

   static Playlist getLastPlaylist() {
      return lastPlaylist;
   }

   /**
    * The STATUS extra is taken from the current field, so callers set the failure status before
    * calling this.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.peltavik.songs.amardig.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * True only while an EXPAND intent is being handled.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading as well as saving, so during an expansion both isLoading and
    * isSaving return true.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   /**
    * Runs before any intent is handled, so broadcastManager is set by the time any broadcast is
    * sent.
    */
   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * The loader is marked cancelled only when the status is not SAVING.
    */
   @Override
   public void onDestroy() {
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Runs on the worker thread, and a null intent does nothing. Each branch sets a starting status
    * first, then ends in exactly one outcome broadcast. An expansion that also saves adds a second
    * broadcast.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.peltavik.songs.amardig.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename is checked, so an empty filename still passes
            // through LOADING before ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra("com.peltavik.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAge);
               // Cancellation is checked before the result. A playlist read before CANCEL arrived
               // is dropped, and the result is reported as CANCELLED_LOADING.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
                  return;
               }

               if(playlist != null) {
                  Intent broadcast = new Intent();
                  broadcast.setAction("com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // lastPlaylist is set before the broadcast, so receivers can fetch it right away
                  // with getLastPlaylist.
                  lastPlaylist = playlist;
                  broadcast.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME", filename);
                  broadcast.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.broadcastManager.sendBroadcast(broadcast);

                  return;
               }

               // A null result without cancellation sends NOT_LOADED. Its STATUS extra tells why,
               // for example STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
               Intent broadcast = new Intent();
               broadcast.setAction("com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               broadcast.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.STATUS", this.status.name());
               broadcast.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME", filename);
               this.broadcastManager.sendBroadcast(broadcast);
               return;
            }

            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         if("com.peltavik.songs.amardig.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist source = lastPlaylist;
            Playlist expanded = null;
            Resources resources;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            if(source != null) {
               String playlistId = source.id;
               // Each resource ID names a string array. Together the four arrays give the files,
               // titles, descriptions and track types of the expanded tracks.
               int filesResId = intent.getIntExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.peltavik.songs.amardig.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.peltavik.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.peltavik.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding = false;
               // A null filename still reads the save flag. savePlaylist then rejects the null
               // name and reports ERROR_SAVING after the expansion.
               if(!"".equals(filename)) {
                  saveAfterExpanding = intent.getBooleanExtra("com.peltavik.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }

               // An earlier CANCEL stops the expansion before any resources are read.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  return;
               } else if(source != null && (resources = this.getResources()) != null && (this.expander = new Playlist.Expander(source.id, source.name)) != null) {
                  files = resources.getStringArray(filesResId);
                  titles = resources.getStringArray(titlesResId);
                  descriptions = resources.getStringArray(descriptionsResId);
                  trackTypes = resources.getStringArray(trackTypesResId);
                  // The source, location, format and extras of the playlist are carried over, so
                  // only the track list changes.
                  this.expander.source = source.source;
                  this.expander.location = source.location;
                  this.expander.format = source.format;
                  this.expander.extras = source.extras;
                  expanded = this.expander.setTracks(files, titles, descriptions, trackTypes).build();
               }

               // A cancel that arrives during build wins over a built result, and the error
               // broadcast carries the source playlist's ID.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // The listener gets the expanded playlist.
                  AudioService.onPlaylistExpanded(expanded);
                  Intent broadcast = new Intent();
                  broadcast.setAction("com.peltavik.songs.amardig.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  lastPlaylist = expanded;
                  broadcast.putExtra("com.peltavik.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                  this.broadcastManager.sendBroadcast(broadcast);

                  // Saving goes through savePlaylist, so the status moves from EXPANDED to SAVING
                  // and then to SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows
                  // PLAYLIST_EXPANDED.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, filename);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }

               return;
            }

            // Reached when there is no lastPlaylist, so the error broadcast has neither a filename
            // nor a playlist ID.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         // Saves whatever lastPlaylist holds. If it is null, savePlaylist reports ERROR_SAVING.
         if("com.peltavik.songs.amardig.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            Playlist playlist = lastPlaylist;
            String filename = intent.getStringExtra("com.peltavik.songs.amardig.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, filename);
            return;
         }
      }

   }

   /**
    * Runs on the main thread before the intent is queued, so CANCEL reaches a load or an expansion
    * already running on the worker thread. Every intent, CANCEL included, is still passed on to
    * super, and onHandleIntent ignores the CANCEL action.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null && "com.peltavik.songs.amardig.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
