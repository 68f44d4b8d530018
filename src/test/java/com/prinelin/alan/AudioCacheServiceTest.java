/*
 * Drives AudioCacheService through its binder and its start intents under Robolectric. A Harness
 * serves files over HTTP, switches Wi-Fi and waits for the service's local broadcasts. Each test
 * checks what is broadcast, what lands on disk and what the service's map reports. The cases cover
 * downloading and re-downloading, refusing downloads off Wi-Fi, server failures and cancels,
 * deletion and eviction, saving and loading cache files, and switching or merging caches while a
 * download is still running.
 */
package com.prinelin.alan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The action prefix of the cache service's broadcasts, followed by the result name.
     */
    private static final String CACHE = "com.prinelin.alan.AudioCache.broadcast.";
    private static final String FROM_URI = "com.prinelin.alan.extra.FROM_URI";
    private final Harness harness = new Harness();
    /**
     * Zeros with one byte set. Changing byte 100 later tells a refetched file apart from the copy
     * already stored.
     */
    private final byte[] sound = new byte[20000];
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // Wi-Fi starts on because a download is refused without it, as
        // offWifiNothingStartsAndNoNotificationStays shows.
        harness.wifi(true);
        // Each action a test later awaits is given to listen here, including the downloader's own
        // CANCELLED and the autoplay action.
        harness.listen(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR",
                CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED", "com.prinelin.alan.FileDownloader.broadcast.CANCELLED", "test.AUTOPLAY");
        sound[100] = 7;
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) harness.service(AudioCacheService.class).onBind(new Intent());
        cache = binder.getService();
    }

    @After
    public void tearDown() {
        harness.close();
    }

    /**
     * Serves the shared sound at the path, downloads it and blocks until DOWNLOADED, then returns
     * the URL so later steps can look the file up.
     */
    private String download(String path) {
        String url = harness.serve(path, 200, "audio/wav", sound, null);

        assertTrue(cache.downloadFile(url));
        harness.await(CACHE + "DOWNLOADED");
        return url;
    }

    @Test
    public void downloadLandsTheFileNotifiesAndAutoplays() throws Exception {
        String url = harness.serve("/a.wav", 200, "audio/wav", sound, null);
        // The service is expected to fire this PendingIntent once the sound is downloaded, which
        // the check for a test.AUTOPLAY broadcast below confirms.
        PendingIntent autoplay = PendingIntent.getBroadcast(harness.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        // Starting by intent rather than through the binder takes the path that shows a foreground
        // notification.
        cache.onStartCommand(new Intent("com.prinelin.alan.AudioCache.action.DOWNLOAD").putExtra(FROM_URI, url)
                .putExtra("com.prinelin.alan.extra.AUTOPLAY", true).putExtra("com.prinelin.alan.extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        // The notification is expected up before the download has finished.
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        harness.await(CACHE + "DOWNLOADING");
        assertEquals(cache.getFilePath(url), harness.await(CACHE + "DOWNLOADED").getStringExtra("com.prinelin.alan.extra.TO_PATH"));
        assertArrayEquals(sound, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        assertTrue(cache.hasCachedFile(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(url).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(shadowOf(harness.app).getBroadcastIntents().stream().anyMatch(intent -> "test.AUTOPLAY".equals(intent.getAction())));

        // A second request for a cached URL still returns true, but it only broadcasts
        // ALREADY_IN_CACHE and starts no downloader.
        assertTrue(cache.downloadFile(url));
        harness.await(CACHE + "ALREADY_IN_CACHE");
        assertNull(shadowOf(harness.app).peekNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // After byte 100 changes, download with its second argument true fetches the file again,
        // as the bytes read back show.
        sound[100] = 9;
        assertTrue(cache.download(url, true, false, null));
        harness.await(CACHE + "DOWNLOADED");
        assertArrayEquals(sound, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
    }

    @Test
    public void offWifiNothingStartsAndNoNotificationStays() {
        harness.wifi(false);
        // Off Wi-Fi the call returns false before this URL would ever be contacted.
        assertFalse(cache.download("http://127.0.0.1:9/b.wav", false, false, null));
        assertNull(shadowOf(harness.app).peekNextStartedService());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void serverErrorsHtmlAndCancelEndTheDownload() {
        // The ERROR broadcast's FILE extra carries the failure text, so it names the status code
        // or the refused content type.
        cache.downloadFile(harness.serve("/missing.wav", 500, "audio/wav", sound, null));
        assertTrue(harness.await(CACHE + "ERROR").getStringExtra("com.prinelin.alan.extra.FILE").contains("500"));
        cache.downloadFile(harness.serve("/page.wav", 200, "text/html", sound, null));
        assertTrue(harness.await(CACHE + "ERROR").getStringExtra("com.prinelin.alan.extra.FILE").contains("text/html"));

        CountDownLatch gate = new CountDownLatch(1);
        // The gate holds this response back, so the cancel is sent while the download is still in
        // progress.
        String url = harness.serve("/slow.wav", 200, "audio/wav", new byte[100000], gate);

        cache.downloadFile(url);
        harness.await(CACHE + "DOWNLOADING");
        cache.cancelDownload(url);
        // Lets the cancel be handled before the gate opens and the body starts to flow.
        harness.step();
        gate.countDown();
        harness.await("com.prinelin.alan.FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(url).status);
        // A cancelled download leaves neither a file nor a foreground notification.
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteAndEvictionRemoveFiles() {
        String first = download("/first.wav");
        String second = download("/second.wav");

        cache.onStartCommand(new Intent("com.prinelin.alan.AudioCache.action.DELETE").putExtra(FROM_URI, first), 0, 2);
        assertEquals(first, harness.await(CACHE + "DELETED").getStringExtra(FROM_URI));
        assertFalse(new File(cache.getFilePath(first)).exists());
        assertFalse(cache.hasCachedFile(first));

        String path = cache.getFilePath(second);

        // Adding getDefaultCapacity new items pushes second out of the map, which deletes its file
        // and broadcasts DELETED with its URL.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            cache.updateItem("other" + i, 0, CacheItem.CacheStatus.READY);
        }
        assertEquals(second, harness.await(CACHE + "DELETED").getStringExtra(FROM_URI));
        assertFalse(cache.containsItem(second));
        assertFalse(new File(path).exists());
    }

    @Test
    public void savedCacheLoadsIntoAFreshService() {
        String url = download("/kept.wav");

        cache.onStartCommand(new Intent("com.prinelin.alan.AudioCache.action.SAVE_CACHE").putExtra("com.prinelin.alan.extra.FILENAME", "kept"), 0, 2);
        assertEquals("kept", harness.await(CACHE + "SAVED").getStringExtra("com.prinelin.alan.extra.FILENAME"));
        assertTrue(harness.app.getFileStreamPath("kept").exists());
        // With ONLY_IF_CHANGED set and nothing changed since the save, no service is started.
        cache.onStartCommand(new Intent("com.prinelin.alan.AudioCache.action.SAVE_CACHE").putExtra("com.prinelin.alan.extra.ONLY_IF_CHANGED", true), 0, 3);
        assertNull(shadowOf(harness.app).peekNextStartedService());

        // The name is registered without a map, so the fresh service has to read it from the file
        // and report LOADED.
        AudioCacheService.registerCache("kept", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();

        fresh.selectCache("kept");
        harness.await(CACHE + "LOADED");
        assertTrue(fresh.hasCachedFile(url));
        assertEquals(cache.getFilePath(url), fresh.getFilePath(url));

        // Loading a file that does not exist ends in ERROR.
        fresh.onStartCommand(new Intent("com.prinelin.alan.AudioCache.action.LOAD_CACHE").putExtra("com.prinelin.alan.extra.FILENAME", "absent"), 0, 1);
        harness.await(CACHE + "ERROR");
    }

    @Test
    public void cacheFilesSwitchMergeAndTakeLateDownloads() throws Exception {
        // Selecting a cache that has no file yet gives ERROR, and downloads still go into it
        // afterwards.
        cache.selectCache("one");
        harness.await(CACHE + "ERROR");
        String kept = download("/one.wav");

        // Switching away first saves the previous cache under its own name, and the newly selected
        // cache does not contain its entries.
        cache.selectCache("two");
        assertEquals("one", harness.await(CACHE + "SAVED").getStringExtra("com.prinelin.alan.extra.FILENAME"));
        assertTrue(AudioCacheMap.readFrom(harness.app.getFileStreamPath("one")).hasCachedFile(kept));
        assertFalse(cache.containsItem(kept));

        // A map written directly to a file is merged as if it were a cache saved earlier.
        AudioCacheMap other = new AudioCacheMap(10, null);

        other.setStatus("merged", CacheItem.CacheStatus.READY);
        other.writeTo(harness.app.getFileStreamPath("other"));
        cache.loadAndMerge("other");
        assertEquals("other", harness.await(CACHE + "LOADED").getStringExtra("com.prinelin.alan.extra.FILENAME"));
                assertTrue(cache.containsItem("merged"));
        // The merged file is deleted later, so the test polls for its absence. A second merge of
        // the missing file then starts nothing.
        harness.await(() -> !harness.app.getFileStreamPath("other").exists(), "merged file deleted");
        cache.loadAndMerge("other");
        assertNull(shadowOf(harness.app).peekNextStartedService());

        CountDownLatch gate = new CountDownLatch(1);
        String late = harness.serve("/late.wav", 200, "audio/wav", new byte[50000], gate);

        cache.downloadFile(late);
        harness.await(CACHE + "DOWNLOADING");
        // The switch happens mid-download. The finished download is still recorded in cache two,
        // both in its registered map and in its saved file.
        cache.selectCache("three");
        gate.countDown();
        assertEquals(late, harness.await(CACHE + "DOWNLOADED").getStringExtra(FROM_URI));
        assertTrue(AudioCacheService.getRegisteredCache("two").hasCachedFile(late));
        assertTrue(AudioCacheMap.readFrom(harness.app.getFileStreamPath("two")).hasCachedFile(late));
    }

    @Test
    public void binderQueriesAnswerFromTheMap() {
        // The item starts at 40 percent, QUEUED, and setProgress changes only the progress.
        cache.updateItem("x", 40, CacheItem.CacheStatus.QUEUED);
        cache.setProgress("x", 60);
        assertEquals(60, cache.getItem("x").progress);
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItem("x").status);
        assertTrue(cache.containsItem("x"));
        assertFalse(cache.containsItem("y"));
        assertFalse(cache.hasCachedFile("x"));
        // An item whose file was never downloaded has the empty path.
        assertEquals("", cache.getItemPath("x"));
        assertEquals(new File(harness.app.getCacheDir(), "sounds").getPath(), cache.getCacheDirectory());
        // Even a URL containing a space maps to a path inside the sounds directory under the app's
        // cache directory.
        assertTrue(cache.getFilePath("http://h/a b.wav").startsWith(cache.getCacheDirectory() + "/"));
    }
}
