package com.peltavik.songs.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    private final Host host = new Host();
    private final List<ActivityController<AudioplayerActivity>> screens = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<AudioplayerActivity> screen : screens)
            if (!screen.get().isDestroyed())
                screen.destroy();
        host.destroy();
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache("audio_cache.json", null);
    }

    /** Starts the player screen as the host does, with the services that it binds. */
    private ActivityController<AudioplayerActivity> start() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host.service(AudioCacheService.class);
        ActivityController<AudioplayerActivity> controller =
                Robolectric.buildActivity(AudioplayerActivity.class).setup();
        screens.add(controller);
        host.run();
        return controller;
    }

    /** Taps the track with the title, and lets the lookup finish. */
    static void tap(Host host, AudioplayerActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText().toString()))
                list.getChildAt(i).performClick();
        }
        host.run();
    }

    private static String track(AudioplayerActivity activity, int index) {
        return activity.getString(R.string.song_server_url)
                + activity.getResources().getStringArray(R.array.track_files)[index];
    }

    private static String title(AudioplayerActivity activity, int index) {
        return activity.getResources().getStringArray(R.array.track_titles)[index];
    }

    /** Dialog 2, the song info, if it has been shown. */
    static AlertDialog songInfoDialog() {
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog))
                found = (AlertDialog) dialog;
        }
        return found;
    }

    private static String songInfo() {
        return shadowOf(songInfoDialog()).getMessage().toString();
    }

    static List<String> shownTitles(AudioplayerActivity activity) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        return titles;
    }

    @Test
    public void firstStartShowsAndSavesTheResourcePlaylistWhichTheNextStartLoads() {
        ActivityController<AudioplayerActivity> first = start();
        List<String> resourceTitles = Arrays.asList(
                first.get().getResources().getStringArray(R.array.track_titles));

        assertEquals(resourceTitles, shownTitles(first.get()));
        assertTrue(first.get().getFileStreamPath("playlist.json").exists());

        first.destroy();
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        host.started.clear();
        ActivityController<AudioplayerActivity> second = start();

        assertEquals(resourceTitles, shownTitles(second.get()));
        for (Intent started : host.started)
            assertFalse(AudioplayerPlaylistManager.ACTION_EXPAND.equals(started.getAction()));
    }

    @Test
    public void leavingWhileThePlaylistIsLoadingCancelsIt() {
        ActivityController<AudioplayerActivity> screen = start();
        screen.get().getSharedPreferences(
                "com.peltavik.songs.amardig.Audioplayer_1589015911_6cd9833ab7.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();

        screen.destroy();

        assertEquals(AudioplayerPlaylistManager.getActionPrefix() + "action.CANCEL",
                shadowOf(screen.get().getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void tappingATrackShowsItsSongInfo() {
        AudioplayerActivity activity = start().get();
        DataSource first = DataSource.toDataSource(track(activity, 0), new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pure");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_GENRE, "Test");

        tap(host, activity, title(activity, 0));
        AlertDialog dialog = songInfoDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Morning Tone\nArtist: The Tuners\nAlbum: Pure\nGenre: Test\nA short tone at 440 Hz",
                songInfo());

        // A track without track info: its title and description only.
        tap(host, activity, title(activity, 1));
        assertEquals("Noon Tone\nA short tone at 554 Hz", songInfo());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aFailedLookupShowsTheUnableToastAndNoSongInfo() {
        AudioplayerActivity activity = start().get();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track(activity, 2), new HashMap<>()),
                new IllegalArgumentException("unreadable"));

        tap(host, activity, title(activity, 2));

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(songInfoDialog());
        assertTrue(activity.lastErrorMessage.contains("unreadable"));
    }

    @Test
    public void playOnACachedTrackPlaysItsFile() throws Exception {
        AudioplayerActivity activity = start().get();
        File song = new File(activity.cache.getCacheDirectory(), "noon.wav");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), new byte[] {1, 2, 3});
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.json");
        map.setPath(track(activity, 1), song.getPath());
        map.setFlag(track(activity, 1), true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));

        tap(host, activity, title(activity, 1));
        Button play = activity.findViewById(R.id.play);
        assertTrue(play.isEnabled());
        play.performClick();
        host.run();

        AudioService player = host.service(AudioService.class);
        assertTrue(player.player.isPlaying());
        assertEquals("Playing Noon Tone from Three Tones", ShadowToast.getTextOfLatestToast());
    }
}
