/*
 * Runs AudioCacheService under Robolectric against a local HTTP server, recording every local
 * broadcast and every status the service reports to its listener. setUp builds a new server,
 * service and receiver for each test, and tearDown destroys them. Asynchronous work is awaited
 * with runUntil, which starts queued services and idles the main looper until a condition holds.
 * The tests judge downloads, errors, cancel, delete, map files and eviction by the files on disk,
 * the broadcasts and the recorded statuses.
 */
package com.calmeMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and extra name the tests build starts with this prefix, matching what the
     * service sends and reads.
     */
    static final String PREFIX = "com.example_DJ_Gratata_Dung_Gratata_Viral_Offline_2021.";
    /**
     * 100000 bytes, filled in serve with i cast to byte, so the content repeats every 256 bytes
     * and a truncated or shifted copy fails assertArrayEquals.
     */
    static final byte[] SONG = new byte[100000];
    /**
     * Both lists grow in arrival order across a test unless cleared, and broadcast(name) returns
     * the first match, so tests that wait twice for one action clear the list first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<CacheItem.Status> statuses = new ArrayList<>();
    private final Host host = new Host();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private Application app;
    private AudioCacheService service;

    /** Serves /song.mp3, /page.html, /slow.mp3 (slowly) and 404 for the rest, on loopback. */
    static HttpServer serve() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 makes the system pick a free port, which url reads back from the server's
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean known = path.equals("/song.mp3") || path.equals("/slow.mp3") || path.equals("/page.html");
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Length -1 tells HttpServer there is no body, as for the 404; known paths declare the
            // full 100000 bytes, even the HTML page.
            exchange.sendResponseHeaders(known ? 200 : 404, known ? SONG.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                // The body goes out in 100 chunks of 1000 bytes. For /slow.mp3 each chunk waits 50
                // ms, so the whole file takes about 5 s and a cancel can land mid-download. For a
                // 404 the loop writes nothing.
                for (int sent = 0; known && (sent < SONG.length); sent += 1000) {
                    out.write(SONG, sent, 1000);
                    out.flush();
                    if (path.equals("/slow.mp3")) {
                        Thread.sleep(50);
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Before
    public void setUp() throws Exception {
        server = serve();
        app = host.app;
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter takes each broadcast action the tests wait for, under the shared prefix.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // newService also sets the status listener, so statuses records from the first call
        // onward.
        service = newService();
    }

    /** The broadcast manager outlives a test: nothing of this one may listen in the next. */
    @After
    public void tearDown() {
        host.stopAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /** The system runs one instance at a time: the one before is destroyed. */
    private AudioCacheService newService() {
        host.stop(AudioCacheService.class);
        AudioCacheService created = host.service(AudioCacheService.class);
        // Only the status is kept, in call order; a plain download is expected to report QUEUED,
        // DOWNLOADING, DOWNLOADED.
        created.setListener((file, status) -> statuses.add(status));
        return created;
    }

    private void runUntil(BooleanSupplier condition) throws Exception {
        host.runUntil(condition);
    }

    /**
     * Returns null until a matching intent has arrived, which runUntil conditions poll for.
     */
    private Intent broadcast(String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + name)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Waits for DOWNLOADED or ERROR, so callers check which one happened themselves.
     */
    private String download(String path) throws Exception {
        String url = url(server, path);
        assertTrue(service.downloadWithDefaults(url));
        runUntil(() -> (service.getCacheItem(url).status == CacheItem.Status.DOWNLOADED)
                || (service.getCacheItem(url).status == CacheItem.Status.ERROR));
        return url;
    }

    @Test
    public void downloadsIntoTheCacheAndAutoplays() throws Exception {
        String url = url(server, "/song.mp3");
        Intent play = new Intent("test.PLAY");
        // The pending intent is what the service sends once the file is in; the first broadcast
        // the app recorded must be its test.PLAY action.
        service.download(url, false, true, PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        runUntil(() -> broadcast("DOWNLOADED") != null);

        assertTrue(service.isCached(url));
        // The cached file must match the served bytes exactly.
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getCachedPath(url)).toPath()));
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED"}) {
            assertEquals(url, broadcast(name).getStringExtra(PREFIX + "extra.FROM_URI"));
            assertEquals(service.getCachedPath(url), broadcast(name).getStringExtra(PREFIX + "extra.TO_PATH"));
        }
        assertEquals(List.of(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), statuses);
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // No foreground notification may remain once nothing is downloading.
        assertTrue(shadowOf(service).isForegroundStopped());

        // a cached file or an empty URI starts nothing, and leaves no download notification
        assertTrue(service.downloadWithDefaults(url));
        assertFalse(service.downloadWithDefaults(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedAnswersAreErrors() throws Exception {
        // A 200 answer carrying HTML and a 404 must both end as ERROR with a non-empty message and
        // no cached file. broadcasts is cleared each round so that broadcast("ERROR") finds this
        // round's intent.
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            broadcasts.clear();
            String url = download(path);
            Intent error = broadcast("ERROR");
            assertEquals(url, error.getStringExtra(PREFIX + "extra.FILE"));
            assertFalse(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").isEmpty());
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
            assertFalse(service.isCached(url));
        }
    }

    @Test
    public void twoUrlsWithOneFileNameGetTwoPaths() throws Exception {
        String first = url(server, "/song.mp3");
        // Both URLs end in song.mp3; the query makes them different keys that must get different
        // paths, or the second download would overwrite the first.
        String second = first + "?again";
        assertTrue(service.downloadWithDefaults(first) && service.downloadWithDefaults(second));
        runUntil(() -> service.isCached(first) && service.isCached(second));

        assertNotEquals(service.getCachedPath(first), service.getCachedPath(second));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getCachedPath(second)).toPath()));
    }

    @Test
    public void setItemChangesTheStatus() throws Exception {
        // SET_ITEM sets one item's status from the name in the extra, without downloading
        // anything.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SET_ITEM")
                .putExtra(PREFIX + "extra.FROM_URI", "http://host/track.mp3").putExtra(PREFIX + "extra.STATUS", "READY"), 0, 1);
        runUntil(() -> broadcast("STATUS_CHANGE") != null);

        assertEquals(CacheItem.Status.READY, service.getCacheItem("http://host/track.mp3").status);
        assertEquals("http://host/track.mp3", broadcast("STATUS_CHANGE").getStringExtra(PREFIX + "extra.FILE"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = url(server, "/slow.mp3");
        service.downloadWithDefaults(url);
        // Waiting for DOWNLOADING before reading the path means the cancel hits a running transfer
        // of the slow file, whose partial file must then be gone.
        runUntil(() -> broadcast("DOWNLOADING") != null);
        String path = service.getCachedPath(url);
        service.cancelDownload(url);
        runUntil(() -> service.getCacheItem(url).status == CacheItem.Status.CANCELLED);

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = download("/song.mp3");
        String path = service.getCachedPath(url);
        // After delete the item stays known but is back at READY, while its file and its cached
        // flag are gone.
        assertTrue(service.deleteCache(url));
        runUntil(() -> broadcast("DELETED") != null);

        assertEquals(path, broadcast("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
    }

    @Test
    public void savesLoadsAndMergesCacheMapFiles() throws Exception {
        // the items from before the first file are kept in it
        String url = download("/song.mp3");
        // Making cache.json current after the download must not lose the item already cached.
        service.setCurrentFile("cache.json");
        assertTrue(service.isCached(url));
        // SAVE_CACHE writes the current map to cache.json, and SAVED signals the write is done.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 1);
        runUntil(() -> broadcast("SAVED") != null);

        // a new service instance, with nothing registered, loads the file back
        service = newService();
        AudioCacheService.putCacheMap("cache.json", null);
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", "cache.json"), 0, 1);
        service.setCurrentFile("cache.json");
        runUntil(() -> broadcast("LOADED") != null);
        assertTrue(service.isCached(url));

        // A map written to another file is merged by loadFile: its entry joins the current map
        // next to the earlier one. The wait ends once other.json has been removed.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("http://other/track.mp3", "/music/track.mp3");
        other.setDownloaded("http://other/track.mp3", true);
        other.write(app, "other.json");
        service.loadFile("other.json");
        runUntil(() -> !app.getFileStreamPath("other.json").exists());
        assertTrue(service.isCached("http://other/track.mp3"));
        assertEquals("/music/track.mp3", service.getCachedPath("http://other/track.mp3"));
        assertTrue(service.isCached(url));

        broadcasts.clear();
        service = newService();
        // A file that does not exist must end in an ERROR broadcast; broadcasts was cleared just
        // before, so an older ERROR cannot satisfy the wait.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", "missing.json"), 0, 1);
        runUntil(() -> broadcast("ERROR") != null);
    }

    @Test
    public void downloadForAnotherMapFileIsRecordedThere() throws Exception {
        // The current file moves to second.json while the slow download runs; the finished
        // download must be recorded in first.json, where it started, and not in the map now
        // current.
        service.setCurrentFile("first.json");
        String url = url(server, "/slow.mp3");
        service.downloadWithDefaults(url);
        service.setCurrentFile("second.json");
        runUntil(() -> broadcast("DOWNLOADED") != null);

        assertFalse(service.isCached(url));
        assertTrue(AudioCacheMap.read(app, "first.json").isCached(url));
    }

    @Test
    public void leastRecentlyUsedItemLeavesPastTheSize() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each eviction as key, old path and success.
        AudioCacheMap map = new AudioCacheMap(2, (key, oldPath, success) -> deleted.add(key + " " + oldPath + " " + success));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("track", ".mp3");
            map.setPath("uri" + i, files[i].getPath());
            map.setDownloaded("uri" + i, true);
            // Reading uri0 in every round makes it the most recently used. When uri2 arrives as
            // the third entry, the order is uri1, uri0, uri2, so uri1 is evicted and its file
            // deleted.
            map.getItem("uri0");
        }

        assertFalse(map.hasItem("uri1"));
        assertFalse(files[1].exists());
        // Exactly one eviction, reported as successful after its file was deleted.
        assertEquals(List.of("uri1 " + files[1].getPath() + " true"), deleted);
        assertTrue(map.isCached("uri0") && map.isCached("uri2") && files[0].exists());
    }
}
