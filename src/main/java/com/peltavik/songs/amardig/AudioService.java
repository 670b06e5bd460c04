package com.peltavik.songs.amardig;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player. The playlist service tells it which playlist is current.
 */
public class AudioService extends Service {

    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist p) {
        playlist = p;
    }

    static void onPlaylistExpanded(Playlist p) {
        playlist = p;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
