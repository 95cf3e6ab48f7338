/*
 * Drives AudioCacheService under Robolectric by sending it action intents through start(), then
 * runs by hand the IntentServices it queues (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) and checks its broadcasts, files and item map. A loopback HTTP server started
 * on demand serves one fixed body for every path, with the content type and status chosen by the
 * path. Every local broadcast lands in got, and names() turns them into short strings so that
 * tests can compare order. Each test gets a fresh service in setUp, and tearDown destroys it and
 * stops any server.
 */
package com.alvaza.lagubudidoremioffline.donate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name used here; names() strips it back off.
     */
    static final String P = "com.alvaza.lagubudidoremioffline.donate.";
    /**
     * Extra keys are the prefix, then "extra.", then a short name: X + "FROM_URI" is the full key
     * for the source URI.
     */
    static final String X = P + "extra.";
    /**
     * 300 zero bytes that the server sends for every path, and that cachedFile writes, so file
     * contents can be compared with assertArrayEquals.
     */
    static final byte[] BODY = new byte[300];
    Application app;
    ServiceController<AudioCacheService> sc;
    AudioCacheService svc;
    HttpServer server;
    /**
     * Broadcasts in arrival order; tests that loop over several cases clear it before each one.
     */
    List<Intent> got = new ArrayList<>();
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            got.add(i);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The updater's SAVED action has its own prefix, so it goes into the filter separately
        // from the AudioCache actions added below.
        IntentFilter f = new IntentFilter(P + "AudioCacheUpdater.broadcast.SAVED");
        for (String a : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED".split(" ")) {
            f.addAction(P + "AudioCache.broadcast." + a);
        }
        // An IntentFilter rejects any intent that carries a category the filter lacks, so the
        // default category is listed here.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
        // Only created, never started; each test sends its own commands through start().
        sc = Robolectric.buildService(AudioCacheService.class).create();
        svc = sc.get();
    }

    @After
    public void tearDown() {
        sc.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (server != null) {
            server.stop(0);
        }
    }

    String url(String path) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", x -> {
                String p = x.getRequestURI().getPath();
                // Paths ending in ".html" are served as text/html, which failedDownloadsEndInError
                // expects to end in ERROR; every other path is served as audio/mpeg.
                x.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html" : "audio/mpeg");
                // Paths starting with "/404" get status 404 and the rest 200; the 300-byte body is
                // sent in both cases.
                x.sendResponseHeaders(p.startsWith("/404") ? 404 : 200, BODY.length);
                x.getResponseBody().write(BODY);
                x.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Runs the tasks queued on the main looper, where LocalBroadcastManager delivers its
     * broadcasts, so the receiver only sees them after this call.
     */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * kv alternates short extra names and values. Strings and Booleans are put as they are and
     * anything else is cast to Parcelable, so a value of another type throws, and an odd count
     * runs past the end of the array.
     */
    void start(String action, Object... kv) {
        Intent i = new Intent(P + "AudioCache.action." + action);
        for (int k = 0; k < kv.length; k += 2) {
            Object v = kv[k + 1];
            if (v instanceof String) {
                i.putExtra(X + kv[k], (String) v);
            } else if (v instanceof Boolean) {
                i.putExtra(X + kv[k], (Boolean) v);
            } else {
                i.putExtra(X + kv[k], (Parcelable) v);
            }
        }
        // Every command is sent with flags 0 and start id 1.
        sc.withIntent(i).startCommand(0, 1);
    }

    /**
     * Pops intents from Robolectric's record of started services, throwing away any aimed at other
     * classes, until one aimed at c appears; it returns null when the record runs out. An intent
     * it returns is consumed and is not seen again.
     */
    Intent next(Class<?> c) {
        Intent i;
        do {
            i = shadowOf(app).getNextStartedService();
        } while (i != null && !i.getComponent().getClassName().equals(c.getName()));
        return i;
    }

    /**
     * Fails if no request for c was queued; otherwise builds that IntentService and runs its
     * handler on this thread before returning, then returns the request so its action can be
     * checked.
     */
    Intent run(Class<? extends IntentService> c) {
        Intent i = next(c);
        assertNotNull(c.getName(), i);
        Robolectric.buildIntentService(c, i).create().handleIntent();
        return i;
    }

    // broadcast names; a status change is named "=" and its status
    List<String> names() {
        List<String> r = new ArrayList<>();
        for (Intent i : got) {
            String s = i.getStringExtra(X + "STATUS");
            // A broadcast with status "QUEUED" becomes "=QUEUED", the action P +
            // "AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED", and the updater's action
            // keeps its "AudioCacheUpdater.broadcast.SAVED" form.
            r.add(s != null ? "=" + s : i.getAction().replace(P, "").replace("AudioCache.broadcast.", ""));
        }
        return r;
    }

    /**
     * Takes the most recent broadcast with that name and fails with the full list of names when
     * there is none.
     */
    Intent last(String name) {
        List<String> n = names();
        int k = n.lastIndexOf(name);
        assertTrue(name + " in " + n, k >= 0);
        return got.get(k);
    }

    /**
     * Polls up to 500 times at 10 ms intervals, about five seconds, and idles the main looper each
     * round so that broadcasts posted from other threads arrive; it fails if the condition never
     * holds.
     */
    void await(BooleanSupplier done) throws Exception {
        for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    AudioCacheMap readFile(String name) throws Exception {
        // An empty map with capacity 10 that exists only to parse the saved file.
        AudioCacheMap m = new AudioCacheMap(10, null);
        try (InputStream in = app.openFileInput(name)) {
            m.read(in);
        }
        return m;
    }

    /**
     * Marks the item as kept, then writes the body at its cache path, creating folders, so the
     * service sees a cached file without any download.
     */
    File cachedFile(String uri) throws Exception {
        svc.setItemKept(uri, true);
        File f = new File(svc.getCachePathFor(uri));
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), BODY);
        return f;
    }

    @Test
    public void downloadFetchesIntoCacheAndReports() throws Exception {
        String uri = url("/song.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // The autoplay PendingIntent is checked further on: its "play" broadcast has to be sent
        // once the file is cached.
        start("DOWNLOAD", "FROM_URI", uri, "AUTOPLAY", true, "AUTOPLAY_INTENT", play);
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
        Intent request = next(FileDownloader.class);
        // A second request for a URI that is already queued must not queue another download.
        start("DOWNLOAD", "FROM_URI", uri);
        assertNull(next(FileDownloader.class));
        assertFalse(shadowOf(svc).isForegroundStopped());
        // The download runs only now, after the duplicate request, and the service stays in the
        // foreground until then.
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();

        String path = svc.getCachePathFor(uri);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Arrays.asList("=QUEUED", "=DOWNLOADING", "=DOWNLOADED"),
                names().stream().filter(n -> n.startsWith("=")).collect(Collectors.toList()));
        Intent done = last("DOWNLOADED");
        assertEquals(uri, done.getStringExtra(X + "FROM_URI"));
        assertEquals(path, done.getStringExtra(X + "TO_PATH"));
        assertTrue(svc.isFileCached(uri));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // With no downloads left the service leaves the foreground.
        assertTrue(shadowOf(svc).isForegroundStopped());

        // Once the file is cached, a new request only reports ALREADY_IN_CACHE with the path and
        // starts no download.
        start("DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(next(FileDownloader.class));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        // A 404 response and an HTML page both have to leave the item in ERROR, send both the
        // status change and the ERROR broadcast, and leave no file behind.
        for (String uri : new String[] {url("/404.mp3"), url("/page.html")}) {
            got.clear();
            start("DOWNLOAD", "FROM_URI", uri);
            run(FileDownloader.class);
            assertEquals(CacheItem.Status.ERROR, svc.getItem(uri).status);
            assertTrue(names().containsAll(Arrays.asList("=ERROR", "ERROR")));
            assertFalse(svc.isFileCached(uri));
            assertFalse(new File(svc.getCachePathFor(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = "http://h/d.mp3";
        File f = cachedFile(uri);
        start("DELETE", "FROM_URI", uri);
        // The deletion finishes outside this thread, so the test polls for DELETED instead of
        // checking straight away.
        await(() -> names().contains("DELETED"));
        assertFalse(f.exists());
        assertFalse(svc.isFileCached(uri));
        // After deletion the item stays in the map with status READY.
        assertEquals(CacheItem.Status.READY, svc.getItem(uri).status);
        assertEquals(uri, last("DELETED").getStringExtra(X + "FROM_URI"));
        // Deleting a URI that has no cached file returns false.
        assertFalse(svc.deleteCache("http://h/none.mp3"));
    }

    @Test
    public void saveWritesMapToPrivateFile() throws Exception {
        svc.setItemStatusWithLimit("http://h/s.mp3", 3, CacheItem.Status.QUEUED);
        // With ONLY_IF_CHANGED set, the first save still runs because setting the status changed
        // the map.
        start("SAVE_CACHE", "FILENAME", "a.cache", "ONLY_IF_CHANGED", true);
        run(AudioCacheSaver.class);
        assertEquals("a.cache", last("SAVED").getStringExtra(X + "FILENAME"));
        CacheItem item = readFile("a.cache").getItem("http://h/s.mp3");
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertEquals(3, item.limit);

        // Repeating that save with nothing changed queues no saver, while a save without the flag
        // is always queued.
        start("SAVE_CACHE", "FILENAME", "a.cache", "ONLY_IF_CHANGED", true);
        assertNull(next(AudioCacheSaver.class));
        start("SAVE_CACHE", "FILENAME", "a.cache");
        assertNotNull(next(AudioCacheSaver.class));
    }

    @Test
    public void loadServesItemsOfCacheFile() throws Exception {
        // Writes a cache file holding one downloaded item for the loader to read.
        AudioCacheMap m = new AudioCacheMap(10, null);
        m.setDownloaded("http://h/l.mp3", true);
        try (OutputStream out = app.openFileOutput("b.cache", 0)) {
            m.write(out);
        }
        svc.setCurrentFile("b.cache", false);
        // An item kept before the loader runs must still be cached after the loaded entries
        // arrive.
        svc.setItemKept("http://h/p.mp3", true);
        run(AudioCacheLoader.class);
        assertEquals("b.cache", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(svc.isFileCached("http://h/l.mp3"));
        assertTrue(svc.isFileCached("http://h/p.mp3"));

        try (OutputStream out = app.openFileOutput("bad.cache", 0)) {
            out.write("garbage\n".getBytes());
        }
        // A missing file and an unparsable file must each produce exactly one broadcast, ERROR.
        for (String name : new String[] {"none.cache", "bad.cache"}) {
            got.clear();
            start("LOAD_CACHE", "FILENAME", name);
            run(AudioCacheLoader.class);
            assertEquals(Arrays.asList("ERROR"), names());
        }
    }

    @Test
    public void downloadForOtherCacheFileGoesThroughUpdater() throws Exception {
        String uri = url("/other.mp3");
        // Starts the download while one.cache is current and finishes it after switching to
        // two.cache, so the result must go through AudioCacheUpdater into one.cache and not into
        // the current map.
        svc.setCurrentFile("one.cache", false);
        start("DOWNLOAD", "FROM_URI", uri);
        Intent request = next(FileDownloader.class);
        svc.setCurrentFile("two.cache", false);
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        assertFalse(names().contains("DOWNLOADED"));
        Intent update = run(AudioCacheUpdater.class);
        assertEquals(P + "AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());

        assertTrue(readFile("one.cache").isFileCached(uri));
        List<String> n = names();
        // The updater's SAVED must come before the download's DOWNLOADED.
        assertTrue(n.toString(), n.indexOf("AudioCacheUpdater.broadcast.SAVED") >= 0
                && n.indexOf("AudioCacheUpdater.broadcast.SAVED") < n.indexOf("DOWNLOADED"));
        assertEquals(svc.getCachePathFor(uri), last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void boundServiceAppliesRules() {
        // onBind returns a ServiceBinder that holds this very service.
        ServiceBinder<?> binder = (ServiceBinder<?>) svc.onBind(new Intent(app, AudioCacheService.class));
        assertSame(svc, binder.getService());
        String a = "http://a/x.mp3";
        // Cache paths are stable for a URI, sit under the cache folder, and differ for URIs that
        // differ only in host.
        String path = svc.getCachePathFor(a);
        assertEquals(path, svc.getCachePathFor(a));
        assertTrue(path.startsWith(svc.getCacheFolder() + "/"));
        assertNotEquals(path, svc.getCachePathFor("http://b/x.mp3"));

        // Each status change sends exactly one broadcast, with the URI in the FILE extra.
        svc.setStatus(a, CacheItem.Status.QUEUED);
        svc.setItemStatusWithLimit(a, 5, CacheItem.Status.DOWNLOADING);
        idle();
        assertEquals(Arrays.asList("=QUEUED", "=DOWNLOADING"), names());
        assertEquals(a, got.get(0).getStringExtra(X + "FILE"));
        assertEquals(5, svc.getItem(a).limit);
        assertEquals(CacheItem.Status.DOWNLOADING, svc.getItem(a).status);
    }

    @Test
    public void mapOverCapacityDropsLeastRecentlyUsed() throws Exception {
        // Items 0 and 1 are added first, then the loop adds as many items again as the default
        // capacity, so the map ends up two items over and drops the oldest ones.
        File gone = cachedFile("http://h/0.mp3");
        File dir = new File(svc.getCachePathFor("http://h/1.mp3"));
        svc.setItemKept("http://h/1.mp3", true);
        // The folder at item 1's cache path has a child folder, so deleting it fails; this is what
        // produces the ERROR whose message holds that path.
        new File(dir, "x").mkdirs();
        for (int i = 2; i < AudioCacheService.getDefaultCapacity() + 2; i++) {
            svc.setItemKept("http://h/" + i + ".mp3", false);
        }
        idle();
        assertFalse(gone.exists());
        assertFalse(svc.hasItem("http://h/0.mp3"));
        assertEquals("http://h/0.mp3", last("DELETED").getStringExtra(X + "FROM_URI"));
        Intent error = last("ERROR");
        assertEquals("http://h/1.mp3", error.getStringExtra(X + "FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()), error.getStringExtra(X + "ERROR_MESSAGE"));
    }
}
