/*
 * Drives the audio cache service and its helper services directly under Robolectric. A local HTTP
 * server serves a 40000-byte file at /track.mp3, and a streaming server provides a download that
 * never ends. Results are read from local broadcasts, stored by the last part of their action
 * name. Robolectric records started services without running them, so send runs each
 * FileDownloader start by hand and then idles the main looper. The last test saves, loads and
 * updates the cache map file through the saver, loader and updater services.
 */
package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the cache service's actions; the tests append DOWNLOAD or DELETE.
     */
    private static final String ACTION = "com.evvimex.ojokolokolo.AudioCache.action.";
    private static final String FROM_URI = "com.evvimex.ojokolokolo.extra.FROM_URI";
    /**
     * Broadcast names since the last clear, for example ...FileDownloader.broadcast.DOWNLOADED is
     * stored as DOWNLOADED.
     */
    private final List<String> received = new ArrayList<String>();
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back into base, so the test never needs a
        // fixed port to be free; a path with no context gets the server's 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            // A body of zeros: only its length, 40000, is checked after the download.
            byte[] body = new byte[40000];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A fixed-length response, so the client is told the full size before the body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.evvimex.ojokolokolo.FileDownloader.broadcast." + b);
        }
        filter.addAction("com.evvimex.ojokolokolo.AudioCache.broadcast.DELETED");
        // With DEFAULT in the filter, broadcasts that carry that category match, and ones with no
        // category still match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // The service is created but not started; each test hands it intents through
        // onStartCommand.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void stop() {
        // A stop delay of 0 closes the server at once after each test.
        server.stop(0);
    }

    /** Sends an action to the cache and runs the downloads it starts. */
    private void send(Intent intent) {
        // Cleared first, so assertions see only the broadcasts caused by this action.
        received.clear();
        cache.onStartCommand(intent, 0, 1);
        // Takes every recorded start until none is left. FileDownloader starts are run
        // synchronously on this thread, and any other start is dropped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                Robolectric.buildIntentService(FileDownloader.class, started).create().get().onHandleIntent(started);
            }
        }
        // LocalBroadcastManager delivers through the main looper, so it is idled before received
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aDownloadEndsInTheCacheAndADeleteRemovesIt() throws Exception {
        String url = base + "/track.mp3";
        send(new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, url));
        assertTrue(received.contains("DOWNLOADING"));
        assertTrue(received.contains("DOWNLOADED"));
        // isCached and getCachePath are both keyed by the source URL.
        assertTrue(cache.isCached(url));
        File file = new File(cache.getCachePath(url));
        assertEquals(40000, file.length());
        // Asked again, the cached file is reported and the download notification goes away.
        send(new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, url));
        // received is not checked here, so the stopped foreground state is the only sign the
        // second request was handled.
        assertTrue(shadowOf(cache).isForegroundStopped());

        send(new Intent(ACTION + "DELETE").putExtra(FROM_URI, url));
        // The file is deleted on a background thread; its result comes back on the main thread.
        for (long end = System.currentTimeMillis() + 5000; !received.contains("DELETED") && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void aFailingAddressReportsAnError() {
        // No context is registered for /missing.mp3, so the server answers 404.
        String url = base + "/missing.mp3";
        send(new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, url));
        assertTrue(received.contains("ERROR"));
        assertFalse(cache.isCached(url));
        // The failed URL stays in the map with state ERROR; getCacheItem returns it rather than
        // null.
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
    }

    @Test
    public void aCancelStopsARunningDownload() throws Exception {
        // A stream never ends, so only the cancel ends its download.
        streamserver.StreamServer stream = new streamserver.StreamServer(0, new byte[100000], 40000, 10, "Endless");
        // The stream server was given port 0, so its real port is read back here.
        String url = "http://127.0.0.1:" + stream.getPort() + "/stream";
        // The target is in app-private storage, and a cancelled download must leave no file there.
        File target = new File(app.getFilesDir(), "endless.wav");
        Intent download = new Intent(app, FileDownloader.class).putExtra(FROM_URI, url)
                .putExtra("com.evvimex.ojokolokolo.extra.TO_PATH", target.getPath());
        // Built once so the same instance both runs the download and receives the cancel.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // onHandleIntent blocks while the endless stream is read, so it runs on its own thread
        // while this one sends the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        try {
            worker.start();
            File part = new File(target.getPath() + ".part");
            // Waits up to 5 seconds for bytes in the .part file, so the cancel arrives while data
            // is flowing rather than before the download starts.
            for (long end = System.currentTimeMillis() + 5000; part.length() == 0 && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
            }
            received.clear();
            // The cancel is delivered through onStartCommand on this thread while the worker is
            // still inside onHandleIntent.
            downloader.onStartCommand(new Intent("com.evvimex.ojokolokolo.FileDownloader.action.CANCEL").putExtra(FROM_URI, url), 0, 2);
            // Joined with a 10 second limit; the isAlive check below turns a download that ignored
            // the cancel into a failure.
            worker.join(10000);
        } finally {
            // Stopped in finally so the stream server does not outlive a failed wait.
            stream.stop();
        }
        assertFalse(worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.contains("CANCELLED"));
        // Only the .part file was written, and the cancel leaves no file at the target path.
        assertFalse(target.exists());
        // A cancel with no address at all cancels whatever runs, and is reported as well.
        received.clear();
        downloader.onStartCommand(new Intent("com.evvimex.ojokolokolo.FileDownloader.action.CANCEL"), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.contains("CANCELLED"));
    }

    @Test
    public void theCacheMapIsSavedAndLoadedBack() {
        // The map is filled in memory; no download happens for these URLs.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("http://127.0.0.1/a.mp3", "a.mp3");
        map.setDownloaded("http://127.0.0.1/a.mp3", true);
        map.setProgress("http://127.0.0.1/a.mp3", 1234);
        // The map is registered under the same file name that the saver and loader are given.
        AudioCacheService.putCacheMap("Test_cache.dat", map);
        Intent save = new Intent(app, AudioCacheSaver.class).putExtra("com.evvimex.ojokolokolo.extra.FILENAME", "Test_cache.dat");
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);

        // Removing the in-memory map first means the values read back below can only come from the
        // file.
        AudioCacheService.putCacheMap("Test_cache.dat", null);
        // The loader is handed the same intent as the saver, with the same FILENAME extra.
        Robolectric.buildIntentService(AudioCacheLoader.class, save).create().get().onHandleIntent(save);
        CacheItem item = AudioCacheService.getCacheMap("Test_cache.dat").getItem("http://127.0.0.1/a.mp3");
        assertTrue(item.downloaded);
        assertEquals(1234, item.position);
        assertEquals("a.mp3", item.fileName);

        // A download for this file while another is current is marked by the updater.
        Intent update = new Intent("com.evvimex.ojokolokolo.AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra("com.evvimex.ojokolokolo.extra.AUDIO_CACHE_FILENAME", "Test_cache.dat")
                .putExtra("com.evvimex.ojokolokolo.extra.KEY", "http://127.0.0.1/b.mp3")
                .putExtra("com.evvimex.ojokolokolo.extra.PATH", "/music/b.mp3");
        // The updater changes the saved file for a second key, b.mp3; reloading the file
        // afterwards shows the change reached disk.
        Robolectric.buildIntentService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        AudioCacheService.putCacheMap("Test_cache.dat", null);
        Robolectric.buildIntentService(AudioCacheLoader.class, save).create().get().onHandleIntent(save);
        item = AudioCacheService.getCacheMap("Test_cache.dat").getItem("http://127.0.0.1/b.mp3");
        assertTrue(item.downloaded);
        // The updater sets both the downloaded flag and the DOWNLOADED state.
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    }
}
