/*
 * Robolectric tests that drive AudioCacheService, AudioCacheLoader and FileDownloader with intents
 * against a real HTTP host serving the stubs folder. The host process starts once for the whole
 * class. Each test gets a fresh ServiceHost and service, and a local receiver records every cache
 * broadcast in the order it arrives. Tests send requests with startService and call host.run()
 * before asserting. They compare the recorded sequence, the cache's state and the files on disk.
 */
package com.evsalix.maydayimenes;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and extra name that the tests send or listen for is built on this prefix.
     */
    private static final String P = "com.example.app.";
    /**
     * Static, so one host process serves every test; its base URL ends in a slash, so file names
     * are appended directly.
     */
    private static AudioHostProcess audioHost;
    private static String base;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceHost host;
    private AudioCacheService cache;
    /**
     * Counts the AUTOPLAY broadcasts fired through the PendingIntent that an autoplay download
     * carries.
     */
    private int autoplays;
    /**
     * The last ERROR broadcast, kept so its extras can be read.
     */
    private Intent lastError;

    @BeforeClass
    public static void startAudioHost() throws Exception {
        audioHost = AudioHostProcess.start();
        base = audioHost.baseUrl();
    }

    @AfterClass
    public static void stopAudioHost() throws Exception {
        audioHost.close();
    }

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost(app);
        cache = host.service(AudioCacheService.class);
        // FileDeleteTask deletes at once; its result still comes back through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The filter lists CATEGORY_DEFAULT, so broadcasts that carry that category match it.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the part after the last dot, so a DOWNLOADED broadcast is recorded as
                // DOWNLOADED.
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra(P + "extra.STATUS");
                lastError = "ERROR".equals(action) ? intent : lastError;
                // A broadcast with a STATUS extra is recorded as "status X" instead of its action,
                // for example "status QUEUED".
                events.add(status != null ? "status " + status : action);
            }
        }, filter);
        // Registered on the application rather than on LocalBroadcastManager, because
        // PendingIntent.getBroadcast sends a system broadcast.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplays++;
            }
        }, new IntentFilter("test.AUTOPLAY"));
    }

    private Intent request(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
    }

    private Intent autoplayDownload(String uri) {
        // Immutable, so the service can send it but not change its intent.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        return request("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
    }

    /**
     * Targets AudioCacheLoader directly, not AudioCacheService.
     */
    private Intent load(String filename, boolean mergeAndDelete) {
        return new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", filename)
                .putExtra(P + "extra.MERGE_AND_DELETE", mergeAndDelete);
    }

    @Test
    public void downloadsPlaysFindsInCacheAndDeletes() {
        String uri = base + "remote.wav";
        app.startService(autoplayDownload(uri));
        host.run();
        // A fresh download reports three statuses and then the DOWNLOADED action.
        assertEquals(Arrays.asList("status QUEUED", "status DOWNLOADING", "status DOWNLOADED", "DOWNLOADED"), events);
        String path = cache.getCachePath(uri);
        // The cached copy must be as long as the file the host served from stubs.
        assertEquals(new File("stubs/remote.wav").length(), new File(path).length());
        assertEquals(1, autoplays);
        assertTrue(shadowOf(cache).isForegroundStopped());

        events.clear();
        // The same uri again is found in the cache: READY and ALREADY_IN_CACHE are sent, nothing
        // is downloaded, and the foreground still ends.
        app.startService(request("DOWNLOAD", uri));
        host.run();
        assertEquals(Arrays.asList("status READY", "ALREADY_IN_CACHE"), events);
        assertTrue(shadowOf(cache).isForegroundStopped());

        events.clear();
        app.startService(request("DELETE", uri));
        host.run();
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        // Deleting removes both the file and the entry and sends only DELETED, with no status
        // change.
        assertEquals(Arrays.asList("DELETED"), events);
    }

    @Test
    public void savedCacheLoadsBackInANewService() {
        String key = base + "a.wav";
        // Fills the service's map directly with a path, the item flag and a progress of 1234.
        cache.cacheMap.setPath(key, "/music/a.wav");
        cache.setItemFlag(key, true);
        cache.setProgress(key, 1234);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "saved.json"));
        host.run();
        assertTrue(events.contains("SAVED"));

        // Destroys the first service and registers null under saved.json before a new one starts,
        // so the checks below rest on what LOAD_CACHE reads from the file.
        cache.onDestroy();
        AudioCacheService.registerCache("saved.json", null);
        host = new ServiceHost(app);
        AudioCacheService fresh = host.service(AudioCacheService.class);
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "saved.json"));
        host.run();
        // Makes saved.json the current file, so the lookups below read its entries.
        fresh.setCurrentFile("saved.json", false);
        assertTrue(fresh.isCached(key));
        assertEquals("/music/a.wav", fresh.getCachePath(key));
        assertEquals(1234, fresh.getItem(key).progress);
    }

    @Test
    public void mergesAndDeletesAnotherCacheFileAndMarksMissingOnes() throws Exception {
        String key = base + "b.wav";
        // Writes other.json to app storage with no service involved.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath(key, "/music/b.wav");
        other.setFlag(key, true);
        other.save(app, "other.json");
        // other.json exists and gone.json does not; both are loaded with merge-and-delete.
        app.startService(load("other.json", true));
        app.startService(load("gone.json", true));
        host.run();
        // The entry from other.json joins the current cache, and other.json is deleted,
        // unregistered and marked not found; gone.json is marked as well.
        assertTrue(cache.isCached(key));
        assertFalse(app.getFileStreamPath("other.json").exists());
        assertNull(AudioCacheService.getCache("other.json"));
        assertTrue(AudioCacheService.isMarkedNotFound(app, "other.json"));
        assertTrue(AudioCacheService.isMarkedNotFound(app, "gone.json"));
        // Only the existing file produced LOADED; the missing one sent nothing.
        assertEquals(Arrays.asList("LOADED"), events);

        // Asking the service itself to load the missing file sends ERROR instead.
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "gone.json"));
        host.run();
        assertEquals(Arrays.asList("LOADED", "ERROR"), events);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String key = base + "remote.wav";
        // onStartCommand is called directly, so the download is queued while first.json is
        // current, and second.json becomes current before host.run() lets the download finish.
        cache.setCurrentFile("first.json", false);
        host.run();
        cache.onStartCommand(autoplayDownload(key), 0, 1);
        cache.setCurrentFile("second.json", false);
        host.run();
        // first.json is read again from disk to show where the download was recorded.
        AudioCacheMap first = new AudioCacheMap(null);
        first.load(app, "first.json");
        assertTrue(first.isCached(key));
        assertTrue(new File(first.getCachePath(key)).exists());
        // The current cache, now that of second.json, holds no item for the uri.
        assertFalse(cache.hasItem(key));
        assertTrue(events.contains("DOWNLOADED"));
        assertEquals(1, autoplays);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /**
     * The timeout bounds the live-stream part, whose download would otherwise never end.
     */
    @Test(timeout = 60000)
    public void cancelledRefusedAndMissingDownloadsEndAndLeaveTheForeground() throws Exception {
        // Both uris fail, and each must end as ERROR with the uri and a message in the broadcast,
        // no cached file, and the foreground stopped.
        for (String uri : new String[] {base + "7.html", base + "missing.wav"}) {
            app.startService(request("DOWNLOAD", uri));
            host.run();
            assertEquals(CacheItem.Status.ERROR, cache.cacheMap.getStatus(uri));
            assertEquals(uri, lastError.getStringExtra(P + "extra.FILE"));
            assertNotNull(lastError.getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertFalse(new File(cache.getCachePath(uri)).exists());
            assertTrue(shadowOf(cache).isForegroundStopped());
        }

        // The live stream never ends: its download runs until cancelled.
        String uri = base + ";";
        // Called directly; the FileDownloader request it starts is taken from the started-service
        // queue and handed to FileDownloader by hand, so the download begins without host.run().
        cache.onStartCommand(request("DOWNLOAD", uri), 0, 1);
        host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The download runs on another thread, so this polls the main looper every 10 ms, up to
        // 500 times (about 5 seconds), until the status reaches DOWNLOADING.
        for (int i = 0; i < 500 && cache.cacheMap.getStatus(uri) != CacheItem.Status.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.Status.DOWNLOADING, cache.cacheMap.getStatus(uri));
        // CANCEL names the uri, the current time and the cache file that the download belongs to.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", cache.currentFilename));
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache.cacheMap.getStatus(uri));
        // Cancelling leaves neither the cached file nor its .part file.
        assertFalse(new File(cache.getCachePath(uri)).exists());
        assertFalse(new File(cache.getCachePath(uri) + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
