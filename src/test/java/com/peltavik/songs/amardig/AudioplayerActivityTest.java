package com.peltavik.songs.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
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
        host.service(AudioCacheService.class);
        ActivityController<AudioplayerActivity> controller =
                Robolectric.buildActivity(AudioplayerActivity.class).setup();
        screens.add(controller);
        host.run();
        return controller;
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
}
