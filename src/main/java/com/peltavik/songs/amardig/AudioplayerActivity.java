/*
 * Drives the player screen. onCreate listens for playlist broadcasts, binds AudioCacheService and
 * asks the playlist service to load the saved playlist; if nothing was loaded, a placeholder
 * playlist is expanded from resource arrays, and a loaded or expanded playlist fills the track
 * grid. Tapping a track shows progress dialog 3 and starts an AudioItemTask, whose result is
 * routed through showAudioItemResult to one of three handlers that close dialog 3. Two of those
 * handlers fill the song fields, show dialog 2 and arm Play. play then starts AudioService
 * directly for a cached file, or hands the cache a pending intent to start it after downloading.
 */
package com.peltavik.songs.amardig;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: shows the current playlist's tracks, and joins the playlist service and the
 * audio cache. Tapping a track shows its song info (dialog 2, after the progress dialog 3), and
 * Play plays the song shown.
 */
public class AudioplayerActivity extends Activity {

    /**
     * Backs the adapter; showTracks replaces its contents as a whole.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Runnables posted here run on the UI thread, where dialogs and toasts must be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecyclerView trackList;
    private Button playButton;
    /**
     * Null until the service connects and after it disconnects; play checks for it, and
     * AudioItemTask accepts null by reading the remote address instead.
     */
    AudioCacheService cache;

    String songTitle = "";
    String songArtist = "";
    String songAlbum = "";
    String songGenre = "";
    String songComment = "";
    String songDescription = "";
    /** Set once the song info of the tapped track has been filled in. */
    boolean songInfoReady;
    /**
     * Keeps the message of the latest lookup error whose code AudioItemResultCallback accepts.
     */
    String lastErrorMessage;
    private String songInfo = "";
    /**
     * Kept because a managed dialog is created only once and then reused, so refreshSongInfo has
     * to update its message directly.
     */
    private AlertDialog songInfoDialog;
    /**
     * selectedItem is the last tapped track. playItem is copied from it only when the song info is
     * filled in, so Play keeps playing the shown song while a newer lookup is still running.
     */
    private AudioItem selectedItem;
    private AudioItem playItem;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Until this runs cache is null, so Play does nothing and lookups ignore the cache.
            cache.setActiveFile(getString(R.string.audio_cache_file));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field makes play return early until the service is back.
            cache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No saved playlist: build the placeholder playlist from resources instead.
            if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (AudioplayerPlaylistManager.BROADCAST_ERROR.equals(action)) {
                Toast.makeText(AudioplayerActivity.this, getString(R.string.playlist_error,
                        intent.getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS)),
                        Toast.LENGTH_LONG).show();
            } else {
                // The filter admits only four actions, so this branch handles both LOADED and
                // EXPANDED. A null current playlist leaves the grid empty.
                showTracks(AudioplayerPlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        trackList = (RecyclerView) findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(new TrackAdapter());
        playButton = (Button) findViewById(R.id.play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });

        IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_ERROR);
        // Broadcasts sent with CATEGORY_DEFAULT match only if the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started below, so the reply to it cannot
        // be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Binding completes asynchronously; cache is set later in onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, getString(R.string.playlist_file)));
    }

    /* With no saved playlist, the placeholder one is expanded from the resources and saved. */
    private void expandPlaylist() {
        Playlist p = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name));
        p.title = getString(R.string.playlist_title);
        p.shortTitle = getString(R.string.playlist_short_title);
        // The playlist is made current before the expand request is sent.
        AudioplayerPlaylistManager.setCurrentPlaylist(p);
        Intent expand = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this,
                AudioplayerPlaylistManager.class);
        // The service gets the resource ids of parallel arrays, one entry per track, rather than
        // their contents.
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_file));
        // The expanded playlist is saved under the same filename that the load request in onCreate
        // used.
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    private void showTracks(Playlist p) {
        tracks.clear();
        if (p != null)
            tracks.addAll(p.tracks);
        // The whole list may have changed, so every row is rebound.
        trackList.getAdapter().notifyDataSetChanged();
    }

    private String trackUri(AudioItem item) {
        // Plain concatenation with no separator added: a base of "base/" and a file of "t1.mp3"
        // give "base/t1.mp3", so the slash has to come from one of the two strings.
        return getString(R.string.song_server_url) + item.file;
    }

    /* Shows the progress dialog while the track is looked up; AudioItemResultCallback gets the result. */
    private void showSongInfo(AudioItem item) {
        // Recorded before the lookup so initializePlaybackControls can take it when the result
        // arrives.
        selectedItem = item;
        showDialog(3);
        // If the cache service is not bound yet, cache is null and the task reads the remote
        // address.
        new AudioItemTask(cache, trackUri(item), new AudioItemResultCallback(this, item)).execute();
    }

    static void showAudioItemResult(AudioplayerActivity activity, AudioItem item, AudioItemResult result) {
        // Runs on the UI thread from onPostExecute. A failure posts the error runnable, found info
        // is applied at once, and no info posts the runnable that shows the song without tags.
        if (result.failed)
            activity.handler.post(new UnableToGetTrackInfoRunnable(activity));
        else if (result.trackInfo != null)
            new TrackInfoCallback(activity, item).onResult(result.trackInfo);
        else
            activity.handler.post(new NoTrackInfoRunnable(activity, item));
    }

    /**
     * Receives the result of resolving an {@link AudioItem} and passes it back to
     * the activity.
     */
    static final class AudioItemResultCallback implements AudioItemTask.AudioItemCallback {
        final AudioplayerActivity outer;
        final AudioItem item;


        AudioItemResultCallback(
                AudioplayerActivity act, AudioItem trackItem) {
            super();
            this.outer = act;
            this.item = trackItem;
        }


        @Override
        public final void onResult(AudioItemResult result) {
            // Passes the outer activity along so the static helper can reach its fields and
            // dialogs.
            AudioplayerActivity.showAudioItemResult(this.outer, this.item, result);
        }


        @Override
        public final void onError(String errorMessage, int errorCode) {
            // only the messages of error codes -3 and -1 are kept
            if (errorCode == -3 || errorCode == AudioItemTask.ERROR_UNREADABLE) {
                outer.lastErrorMessage = errorMessage;
            }
        }

    }

    /**
     * Fills the song info with the retrieved track info and shows the song info
     * dialog.
     */
    static final class TrackInfoCallback implements DialogCallback {
        final AudioplayerActivity outer;
        final AudioItem item;


        TrackInfoCallback(
                AudioplayerActivity act, AudioItem trackItem) {
            super();
            this.outer = act;
            this.item = trackItem;
        }


        @Override
        public final void onResult(TrackInfo tInfo) {
            // removeDialog discards dialog 3 rather than just hiding it, so each lookup gets a
            // fresh progress dialog.
            outer.removeDialog(3);
            // Clearing also sets songInfoReady to false, so Play stays inactive until it is set
            // again below.
            outer.clearSongInfo();
            outer.songTitle = this.item.title;
            // Each TrackInfo field may still be null; label turns null into an empty line, which
            // is then skipped.
            if (tInfo != null) {
                // track info was found
                outer.songArtist = tInfo.artist;
                outer.songAlbum = tInfo.album;
                outer.songGenre = tInfo.genre;
            }
            else {
                outer.songArtist = "";
                outer.songAlbum = "";
                outer.songGenre = "";
            }
            outer.songComment = "";

            outer.songDescription = item.description;
            // Refreshing before showDialog(2) matters when dialog 2 already exists: it is reused,
            // so only setMessage updates its text.
            outer.refreshSongInfo();

            // Play is armed only after the info is complete.
            outer.songInfoReady = true;
            outer.initializePlaybackControls();

            outer.showDialog(2);            // show the song info dialog
        }

    }

    /**
     * Fills the song info without track info and shows the song info dialog.
     */
    static final class NoTrackInfoRunnable implements Runnable {
        final AudioplayerActivity outer;
        final AudioItem item;


        NoTrackInfoRunnable(
                AudioplayerActivity act, AudioItem trackItem) {
            super();
            this.outer = act;
            this.item = trackItem;
        }


        @Override
        public final void run() {
            // Same steps as TrackInfoCallback, with the three tag fields left empty.
            outer.removeDialog(3);
            outer.clearSongInfo();

            outer.songTitle = item.title;

            outer.songArtist = "";
            outer.songAlbum = "";
            outer.songGenre = "";
            outer.songComment = "";

            outer.songDescription = item.description;
            outer.refreshSongInfo();

            outer.songInfoReady = true;
            outer.initializePlaybackControls();

            outer.showDialog(2);            // show the song info dialog
        }

    }

    /**
     * Closes the progress dialog and reports that the track info could not be
     * retrieved.
     */
    static final class UnableToGetTrackInfoRunnable implements Runnable {
        final AudioplayerActivity outer;


        UnableToGetTrackInfoRunnable(
                AudioplayerActivity act) {
            super();

            this.outer = act;
        }


        @Override
        public final void run() {
            // Only the progress dialog is closed; the song fields and the Play button still refer
            // to the previously shown track.
            outer.removeDialog(3);

            Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The refresh at the end also blanks the text of dialog 2 if it was already created.
     */
    void clearSongInfo() {
        songTitle = "";
        songArtist = "";
        songAlbum = "";
        songGenre = "";
        songComment = "";
        songDescription = "";
        songInfoReady = false;
        refreshSongInfo();
    }

    /* Fills the song info that dialog 2 shows, a line for each field that has a value. */
    void refreshSongInfo() {
        StringBuilder info = new StringBuilder();
        // Line order is title, artist, album, genre, comment, description; the three tags get
        // labels through label. For example, title "Song", album "X" and description "D" give
        // three lines: "Song", the album label with "X", and "D".
        String[] lines = {songTitle, label(R.string.song_artist, songArtist), label(R.string.song_album, songAlbum),
                label(R.string.song_genre, songGenre), songComment, songDescription};
        for (String line : lines) {
            // Empty or null values are skipped, and a newline goes only between kept lines.
            if (line != null && line.length() > 0)
                info.append(info.length() > 0 ? "\n" : "").append(line);
        }
        songInfo = info.toString();
        if (songInfoDialog != null)
            songInfoDialog.setMessage(songInfo);
    }

    private String label(int format, String value) {
        // Returning "" for a missing value makes refreshSongInfo drop the whole labelled line.
        return value == null || value.length() == 0 ? "" : getString(format, value);
    }

    /* Readies the Play control for the tapped song; it plays once songInfoReady. */
    void initializePlaybackControls() {
        // Play is fixed to the track whose info was just filled in.
        playItem = selectedItem;
        playButton.setText(getString(R.string.play_song, playItem.title));
        playButton.setEnabled(true);
    }

    /* Plays the cached file, or has the cache download it and play it then. */
    private void play() {
        // Play does nothing before the info is ready, before a track was chosen, or while the
        // cache service is unbound.
        if (!songInfoReady || playItem == null || cache == null)
            return;
        String uri = trackUri(playItem);
        // For a track that is not cached, the path is where the cache will put its file, so the
        // same play intent works once the download is done.
        boolean cached = cache.hasItem(uri);
        String path = cached ? cache.getItemPath(uri)
                : new File(cache.getCacheDirectory(), cache.getItemFileName(uri)).getPath();
        // AudioService reads only the path of this file uri.
        Intent playIntent = new Intent(this, AudioService.class).setData(Uri.fromFile(new File(path)))
                .putExtra(AudioService.EXTRA_TITLE, playItem.title);
        // A cached file plays at once; otherwise the cache is handed the intent to fire later.
        // With request code 0 and FLAG_UPDATE_CURRENT, a pending intent for the same file is
        // reused with the newest extras, and FLAG_IMMUTABLE stops the sender from changing it.
        if (cached)
            startService(playIntent);
        else
            cache.download(uri, false, true, PendingIntent.getService(this, 0, playIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids 2 and 3 are the ones passed to showDialog and removeDialog in this class.
        if (id == 2) {
            songInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.song_info)
                    .setMessage(songInfo)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return songInfoDialog;
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.looking_up_song));
            progress.setIndeterminate(true);
            return progress;
        }
        // Any other id goes to the platform default.
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        unbindService(cacheConnection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Only an unfinished load or expand is cancelled, using an action name built from the
        // manager's prefix.
        if (AudioplayerPlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.CANCEL", null,
                    this, AudioplayerPlaylistManager.class));
        }
        super.onDestroy();
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough to
            // hold the row view.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(R.id.track_title)).setText(item.title);
            // The listener is reset on every bind, so a recycled row opens the track now at its
            // position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSongInfo(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
