package com.peltavik.songs.amardig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.peltavik.songs.amardig.AudioCache.broadcast.";
    private static final byte[] SONG = "RIFF-a-short-song".getBytes();

    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent.getAction().substring(PREFIX.length()));
        }
    };
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private Context context;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/songs/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("<p".getBytes());
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 2 * SONG.length);
            OutputStream body = exchange.getResponseBody();
            body.write(SONG);
            body.flush();
            slowStarted.countDown();
            try {
                slowRelease.await(10, TimeUnit.SECONDS);
                body.write(SONG);
            } catch (Exception e) {
                // the client has gone
            }
            exchange.close();
        });
        server.start();

        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new Host();
        cache = host.service(AudioCacheService.class);
        cache.setActiveFile("cache-a");
        host.run();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        host.destroy();
        server.stop(0);
        for (String name : new String[] {"cache-a", "cache-b"})
            AudioCacheService.putCache(name, null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadsIntoTheCacheOnceAndAutoplays() throws Exception {
        String uri = url("/songs/a.wav");
        PendingIntent autoplay = PendingIntent.getService(context, 0,
                new Intent(context, AudioService.class), PendingIntent.FLAG_IMMUTABLE);

        assertTrue(cache.download(uri, false, true, autoplay));
        host.run();

        String path = cache.getItemPath(uri);
        assertTrue(path.startsWith(cache.getCacheDirectory()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(uri).status);
        assertTrue(cache.hasItem(uri));
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), broadcasts);
        assertTrue(host.started.stream().anyMatch(
                i -> i.getComponent().getClassName().equals(AudioService.class.getName())));

        broadcasts.clear();
        assertTrue(cache.downloadFile(uri));
        host.run();
        assertEquals(List.of("ALREADY_IN_CACHE"), broadcasts);
        // Nothing is downloading, so the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        String uri = url("/songs/d.wav");
        cache.downloadFile(uri);
        cache.setActiveFile("cache-b");
        host.run();

        assertFalse(cache.isLoaded(uri));
        assertTrue(AudioCacheLoader.read(context, "cache-a").hasFile(uri));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aPageOrAnHttpErrorEndsTheItemInError() {
        for (String uri : new String[] {url("/page"), url("/missing")}) {
            broadcasts.clear();
            cache.downloadFile(uri);
            host.run();
            assertEquals(uri, CacheItem.CacheStatus.ERROR, cache.getItem(uri).status);
            assertFalse(cache.hasItem(uri));
            assertEquals(List.of("ERROR"), broadcasts);
        }
    }

    @Test
    public void cancellingARunningDownloadEndsItCancelled() throws Exception {
        String uri = url("/slow");
        cache.downloadFile(uri);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        FileDownloader downloader = (FileDownloader) host.start(download);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        cache.cancelDownload(uri);
        host.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        slowRelease.countDown();
        Host.settle(downloader);

        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(uri).status);
        assertFalse(new File(cache.getItemPath(uri)).exists());
    }

    @Test
    public void deletingAnItemRemovesItsFile() {
        String uri = url("/songs/b.wav");
        cache.downloadFile(uri);
        host.run();
        String path = cache.getItemPath(uri);
        broadcasts.clear();

        assertTrue(cache.deleteItem(uri));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertFalse(cache.hasItem(uri));
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(uri).status);
        assertEquals(List.of("DELETED"), broadcasts);
    }

    @Test
    public void savesSwitchesLoadsAndMergesCacheFiles() {
        String uri = url("/songs/c.wav");
        cache.downloadFile(uri);
        host.run();
        host.start(new Intent("com.peltavik.songs.amardig.AudioCache.action.SAVE_CACHE", null,
                context, AudioCacheService.class));
        host.run();
        assertTrue(context.getFileStreamPath("cache-a").exists());

        // Another file starts empty; the first one's map is saved on the way.
        cache.setActiveFile("cache-b");
        host.run();
        assertFalse(cache.isLoaded(uri));
        // Saving the first file by its name saves its own items, not the current file's.
        host.start(new Intent("com.peltavik.songs.amardig.AudioCache.action.SAVE_CACHE", null,
                context, AudioCacheService.class).putExtra("com.peltavik.songs.amardig.extra.FILENAME", "cache-a"));
        host.run();

        // The saved file loads back with every item, once nothing holds it in memory.
        AudioCacheService.putCache("cache-a", null);
        cache.setActiveFile("cache-a");
        host.run();
        CacheItem item = cache.getItem(uri);
        assertTrue(item.flag);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals(SONG.length, new File(item.path).length());

        // Merging the first file into the second takes in its items and deletes it.
        cache.setActiveFile("cache-b");
        host.run();
        cache.mergeAndDelete("cache-a");
        host.run();
        assertTrue(cache.hasItem(uri));
        assertFalse(context.getFileStreamPath("cache-a").exists());
    }

    @Test
    public void theFirstActiveFileKeepsTheItemsTrackedBeforeIt() {
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setItemStatus("u1", CacheItem.CacheStatus.QUEUED);
        fresh.setActiveFile("cache-b");
        host.run();
        assertTrue(fresh.isLoaded("u1"));
        fresh.onDestroy();
    }

    @Test
    public void pastItsSizeTheMapDropsTheLeastRecentlyUsedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + " " + ok));
        File dir = Files.createTempDirectory("cache").toFile();
        for (String uri : new String[] {"u1", "u2"}) {
            File file = new File(dir, uri);
            assertTrue(file.createNewFile());
            map.setPath(uri, file.getPath());
            map.setFlag(uri, true);
        }
        map.getItem("u1");
        map.setStatus("u3", CacheItem.CacheStatus.QUEUED);

        assertEquals(List.of("u2 true"), deleted);
        assertFalse(new File(dir, "u2").exists());
        assertTrue(map.isTracked("u1"));
        assertFalse(map.isTracked("u2"));
    }
}
