package com.peltavik.songs.amardig;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: shows the current playlist's tracks, and joins the playlist service and the
 * audio cache.
 */
public class AudioplayerActivity extends Activity {

    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private RecyclerView trackList;
    AudioCacheService cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            cache.setActiveFile(getString(R.string.audio_cache_file));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (AudioplayerPlaylistManager.BROADCAST_ERROR.equals(action)) {
                Toast.makeText(AudioplayerActivity.this, getString(R.string.playlist_error,
                        intent.getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS)),
                        Toast.LENGTH_LONG).show();
            } else {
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

        IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, getString(R.string.playlist_file)));
    }

    /* With no saved playlist, the placeholder one is expanded from the resources and saved. */
    private void expandPlaylist() {
        Playlist p = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name));
        p.title = getString(R.string.playlist_title);
        p.shortTitle = getString(R.string.playlist_short_title);
        AudioplayerPlaylistManager.setCurrentPlaylist(p);
        Intent expand = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this,
                AudioplayerPlaylistManager.class);
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_file));
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    private void showTracks(Playlist p) {
        tracks.clear();
        if (p != null)
            tracks.addAll(p.tracks);
        trackList.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        unbindService(cacheConnection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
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
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView.findViewById(R.id.track_title)).setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
