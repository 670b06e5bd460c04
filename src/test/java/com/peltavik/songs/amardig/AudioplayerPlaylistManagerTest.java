/*
 * Tests the playlist service by starting it through Host with intents built as Android would build
 * them, then checking three things: the last local broadcast it sent, the status readStatus gives
 * back, and the static current playlist. A receiver registered before each test collects every
 * broadcast of the five playlist actions. run clears that list, starts the service, and settles
 * its worker and then the main looper, so the list is complete when run returns. The current
 * playlist is static and shared across tests, so tearDown resets it to null after the services are
 * destroyed.
 */
package com.peltavik.songs.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest {

    /**
     * Name of the playlist file in the app's private files, the same one context.getFileStreamPath
     * and openFileOutput reach.
     */
    private static final String FILE = "playlist.json";
    /**
     * Extra key that loadErrorsEndNotLoaded removes from a load intent; without it, a file two
     * days old is reported STALE.
     */
    private static final String MAX_AGE =
            "com.peltavik.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Broadcasts received since the last call to run, in arrival order; the expand test reads the
     * first two directly.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Creates each service class once, feeds it the started intents and ends them all in tearDown.
     */
    private final Host host = new Host();
    private Context context;
    private AudioplayerPlaylistManager service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // An IntentFilter only matches an intent whose categories it all lists, so the default
        // category is added as well, in case the broadcasts carry it.
        for (String action : new String[] {
                AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED,
                AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED,
                AudioplayerPlaylistManager.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Created here so that status() and the busy checks have a service context even before any
        // intent is started.
        service = host.service(AudioplayerPlaylistManager.class);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        host.destroy();
        // The current playlist is static, so each test starts with none.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
    }

    /* Starts the service with the intent as Android would, and lets its worker finish. */
    private Intent run(Intent intent) {
        // Cleared first so the returned intent is the last broadcast of this start only, or null
        // when it sent none.
        broadcasts.clear();
        Host.settle(host.start(intent));
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Action intents are the service's prefix plus "action." plus the name, for example
     * "action.SAVE", addressed explicitly to the service class, with no data.
     */
    private Intent action(String name) {
        return new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action." + name, null,
                context, AudioplayerPlaylistManager.class);
    }

    private Intent save(String filename) {
        return action("SAVE").putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
    }

    /**
     * Expansion reads four resource arrays: files, titles, descriptions and track types.
     */
    private Intent expand() {
        return action("EXPAND")
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.track_descriptions)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
    }

    /**
     * Id pl-1, and the title is set apart from the constructor, so the load test can check the id,
     * title and second track's fields all survived the file.
     */
    private static Playlist playlist() {
        Playlist p = new Playlist("pl-1", "Tones");
        p.title = "Three tones";
        p.tracks.add(new AudioItem("songs/a.wav", "A", "The first", "audio/wav"));
        p.tracks.add(new AudioItem("songs/b.wav", "B", "The second", "audio/wav"));
        return p;
    }

    private PlaylistStatus status() {
        return AudioplayerPlaylistManager.readStatus(service);
    }

    @Test
    public void savesAndLoadsAPlaylistBackFresh() {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist());
        assertEquals(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED, run(save(FILE)).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        // Cleared so the loaded playlist must come from the file, not from memory.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);

        Intent loaded = run(AudioplayerPlaylistManager.createLoadIntent(context, FILE));

        assertEquals(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("pl-1", loaded.getStringExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist current = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals("Three tones", current.title);
        assertEquals(2, current.tracks.size());
        assertEquals("songs/b.wav", current.tracks.get(1).file);
        assertEquals("The second", current.tracks.get(1).description);
    }

    @Test
    public void loadErrorsEndNotLoaded() {
        // A missing file is a NOT_LOADED broadcast with status NOT_FOUND, while an empty name is
        // an ERROR broadcast that leaves ERROR_LOADING stored.
        Intent missing = run(AudioplayerPlaylistManager.createLoadIntent(context, "missing.json"));
        assertEquals(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS));

        Intent noName = run(AudioplayerPlaylistManager.createLoadIntent(context, ""));
        assertEquals(AudioplayerPlaylistManager.BROADCAST_ERROR, noName.getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        AudioplayerPlaylistManager.setCurrentPlaylist(playlist());
        run(save(FILE));
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // Back-dated by two days; setLastModified returns false if it fails, hence the assertTrue.
        assertTrue(context.getFileStreamPath(FILE).setLastModified(
                System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS));
        Intent load = AudioplayerPlaylistManager.createLoadIntent(context, FILE);
        load.removeExtra(MAX_AGE);
        Intent stale = run(load);
        assertEquals(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS));
        // A stale file leaves no current playlist.
        assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aBrokenFileIsAnErrorLoading() throws Exception {
        // A JSON object with no closing brace, so parsing the file fails.
        try (java.io.FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"id\": \"pl-1\"".getBytes("UTF-8"));
        }
        Intent broken = run(AudioplayerPlaylistManager.createLoadIntent(context, FILE));
        assertEquals("ERROR_LOADING", broken.getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void expandsTheCurrentPlaylistFromTheArraysAndSavesIt() {
        // Expansion keeps this playlist's id pl-2 and fills its tracks from the arrays.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("pl-2", "Placeholder"));

        run(expand().putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));

        // EXPANDED arrives before SAVED, so run's last-broadcast result alone can't show both; the
        // list is read by index.
        assertEquals(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                broadcasts.get(0).getAction());
        assertEquals(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED,
                broadcasts.get(1).getAction());
        String[] titles = context.getResources().getStringArray(R.array.track_titles);
        Playlist expanded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals("pl-2", expanded.id);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[2], expanded.tracks.get(2).title);

        // Reloading from the file shows the save wrote the expanded tracks.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        run(AudioplayerPlaylistManager.createLoadIntent(context, FILE));
        assertEquals(titles[2], AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(2).title);
    }

    @Test
    public void expandingOrSavingWithoutAPlaylistOrNameFails() {
        // No current playlist is set here, so expanding fails; save(null) then gives a save with
        // no file name.
        assertEquals(AudioplayerPlaylistManager.BROADCAST_ERROR, run(expand()).getAction());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        AudioplayerPlaylistManager.setCurrentPlaylist(playlist());
        assertEquals(AudioplayerPlaylistManager.BROADCAST_ERROR, run(save(null)).getAction());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void aLoadAfterCancelEndsCancelled() {
        // The cancel is handled by its own run before the load starts, and the next load ends
        // CANCELLED_LOADING.
        run(action("CANCEL"));
        Intent cancelled = run(AudioplayerPlaylistManager.createLoadIntent(context, FILE));

        assertEquals(AudioplayerPlaylistManager.BROADCAST_ERROR, cancelled.getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void busyChecksFollowTheStoredStatus() {
        // Writes STATUS straight into the preferences the busy checks read, so each status is set
        // without running any work.
        android.content.SharedPreferences prefs = context.getSharedPreferences(
                "com.peltavik.songs.amardig.Audioplayer_1589015911_6cd9833ab7.PlaylistManager", 0);
        // Each row holds a status, the expected isLoadingOrExpanding and the expected
        // isSavingOrExpanding; EXPANDING is the only status that counts as both, and SAVING gives
        // false, true.
        String[][] cases = {
                {"LOADING", "true", "false"},
                {"EXPANDING", "true", "true"},
                {"SAVING", "false", "true"},
                {"FRESH", "false", "false"}};
        for (String[] c : cases) {
            // commit writes at once, so the check that follows sees the new status.
            prefs.edit().putString("STATUS", c[0]).commit();
            // The status is the assertion message, naming the row that fails.
            assertEquals(c[0], Boolean.parseBoolean(c[1]),
                    AudioplayerPlaylistManager.isLoadingOrExpanding(service));
            assertEquals(c[0], Boolean.parseBoolean(c[2]),
                    AudioplayerPlaylistManager.isSavingOrExpanding(service));
        }
    }
}
