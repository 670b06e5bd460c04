package com.peltavik.songs.amardig;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.widget.Toast;

import java.io.IOException;

/**
 * The player: plays the file of the intent's data with MediaPlayer. The playlist service tells it
 * which playlist is current, and it names that playlist when it plays.
 */
public class AudioService extends Service {

    /** The title of the track to play. */
    static final String EXTRA_TITLE = "com.peltavik.songs.amardig.extra.TITLE";

    /**
     * Static, since the playlist service sets it without an instance. Volatile, so a value set on
     * another thread is seen here.
     */
    private static volatile String playlistTitle;

    static void onPlaylistLoaded(Playlist p) {
        playlistTitle = p.title;
    }

    static void onPlaylistExpanded(Playlist p) {
        playlistTitle = p.title;
    }

    MediaPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start replaces the previous player, so only one track plays at a time.
        if (player != null)
            player.release();
        player = new MediaPlayer();
        // prepareAsync returns at once, and playback starts only once preparing is done.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        String title = intent.getStringExtra(EXTRA_TITLE);
        try {
            player.setDataSource(intent.getData().getPath());
            player.prepareAsync();
            // The toast shows when preparing starts, not when sound starts. The playlist title is
            // null if no playlist was reported yet.
            Toast.makeText(this, getString(R.string.now_playing, title, playlistTitle), Toast.LENGTH_LONG).show();
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, getString(R.string.unable_to_play, title), Toast.LENGTH_LONG).show();
            stopSelf();
        }
        // Not sticky, so the service is not restarted with a null intent, which the code above
        // does not handle.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null)
            player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
