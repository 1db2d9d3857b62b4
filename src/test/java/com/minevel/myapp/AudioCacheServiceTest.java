/*
 * Robolectric tests that run the audio cache service inside a fresh AppRunner per test, ask it for
 * jobs through start intents or direct calls, and check the results on disk, in the service's
 * items and in the foreground state. setUp records every AudioCache broadcast into one shared
 * list. received filters that list by action and by URL or cache file name, and await waits on
 * that filter, so most tests send a request and then await its answer. The jobs come first, then
 * the rules for eviction, empty URLs, missing files, no network, HTML answers and leaving the
 * foreground; tearDown stops the runner.
 */
package com.minevel.myapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives AudioCacheService by its intents and binder methods, and watches its broadcasts, the
 * files on disk and the notifications
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes joined to short names: ACTION for requests to the service, BROADCAST for its own
     * answers, DOWNLOADER for FileDownloader's progress and completion broadcasts, EXTRA for every
     * extra key; for example "DOWNLOAD" becomes ACTION + "DOWNLOAD".
     */
    private static final String ACTION = "com.minevel.myapp.AudioCache.action.";
    private static final String BROADCAST = "com.minevel.myapp.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.minevel.myapp.FileDownloader.broadcast.";
    private static final String EXTRA = "com.minevel.myapp.extra.";

    private AppRunner runner;
    private AudioCacheService service;
    /**
     * Every AudioCache broadcast received so far, in arrival order; the listener from setUp fills
     * it, and received and await search it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Each test builds its own runner and takes the cache service from it; tearDown stops that
        // runner.
        runner = new AppRunner();
        service = runner.cacheService;
        // Records all nine AudioCache broadcast kinds; tests that need FileDownloader broadcasts
        // add their own listener with the full action name.
        listen(intent -> broadcasts.add(intent), "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
          "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR", "STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Hands the broadcasts of those names to the action; names without a dot are AudioCache ones
     */
    private void listen(Consumer<Intent> action, String... names) {
        List<String> actions = new ArrayList<>();
        // A dot marks a full action name, so DOWNLOADER + "PROGRESS" passes through unchanged
        // while "SAVED" becomes BROADCAST + "SAVED".
        for (String name : names)
            actions.add(name.contains(".") ? name : BROADCAST + name);
        runner.listen(action, actions);
    }

    /**
     * @return The broadcasts of that name about the URL or cache file, or all of that name
     */
    private List<Intent> received(String name, String subject) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // A null subject matches every broadcast of the name; otherwise the subject may match
            // the FROM_URI extra of download jobs or the FILENAME extra of cache file jobs, so one
            // helper serves both kinds.
            if (intent.getAction().equals(BROADCAST + name) && (subject == null
              || subject.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
              || subject.equals(intent.getStringExtra(EXTRA + "FILENAME"))))
                found.add(intent);
        }
        return found;
    }

    private Intent await(String name, String subject) {
        // Waits until at least one matching broadcast exists and returns the earliest; a test that
        // expects a second one, as the OVERWRITE step does, must count them itself.
        runner.runUntil(() -> !received(name, subject).isEmpty());
        return received(name, subject).get(0);
    }

    private Intent request(String action, String extra, String value) {
        // An explicit intent for AudioCacheService with one string extra; callers can add more
        // extras to it, such as the boolean OVERWRITE.
        return new Intent(ACTION + action, null, runner.app, AudioCacheService.class)
          .putExtra(EXTRA + extra, value);
    }

    private void send(String action, String extra, String value) {
        runner.app.startService(request(action, extra, value));
    }

    private static byte[] song(int size) {
        byte[] song = new byte[size];
        // The content is the same on every call: byte i holds i*31 cut to 8 bits (i=9 gives 279,
        // stored as 23), so a test can rebuild the expected bytes by calling song again with the
        // same size.
        for (int i = 0; i < size; i++)
            song[i] = (byte) (i * 31);
        return song;
    }

    private String serve(String name) throws IOException {
        // Every file served through this helper is 1000 bytes of the same pattern; the returned
        // string is used as the URL to download.
        return runner.serve("/" + name, "audio/mpeg", song(1000));
    }

    /**
     * Downloads the URL through the DOWNLOAD intent
     *
     * @return The path the DOWNLOADED broadcast gives
     */
    private String download(String url) {
        send("DOWNLOAD", "FROM_URI", url);
        // TO_PATH of the DOWNLOADED broadcast is where the service stored the file; tests compare
        // it with getCachedPath and read the file back.
        return await("DOWNLOADED", url).getStringExtra(EXTRA + "TO_PATH");
    }

    private File cacheFile(String name) {
        // Cache files named by SAVE_CACHE and setCurrentCache are looked up by name in the app's
        // private file directory.
        return runner.app.getFileStreamPath(name);
    }

    private NotificationManager notifications() {
        return (NotificationManager) runner.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    ///////////////////////////////////////////////////////////////////////////
    // The jobs
    ///////////////////////////////////////////////////////////////////////////

    @Test
    public void downloadStoresTheFileUnderAProgressNotification() throws Exception {
        // A 20000-byte song, so the last progress notification must report 20000 of 20000.
        String url = runner.serve("/morning.mp3", "audio/mpeg", song(20000));
        final List<Notification> shown = new ArrayList<>();
        final List<Boolean> foregroundStopped = new ArrayList<>();
        // At each FileDownloader PROGRESS broadcast this listener captures the shown download
        // notification and whether the service had left the foreground. The test can then check
        // the state during the download, not only after it.
        listen(intent -> {
            shown.add(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
            foregroundStopped.add(shadowOf(service).isForegroundStopped());
        }, DOWNLOADER + "PROGRESS");

        String path = download(url);
        runner.runAll();

        assertEquals(service.getCachedPath(url), path);
        assertArrayEquals(song(20000), Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
        Notification last = shown.get(shown.size() - 1);
        assertEquals(20000, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(20000, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(new File(path).getName(),
          last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Throughout the progress steps the service stayed in the foreground, with the download
        // notification as its foreground one. Once the job ended, it left the foreground and
        // removed that notification.
        assertFalse(foregroundStopped.contains(true));
        assertEquals(R.id.audio_download_notification,
          shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void secondDownloadOfACachedFileIsAlreadyInCache() throws Exception {
        String url = serve("noon.mp3");
        String path = download(url);

        // A second plain DOWNLOAD of a cached URL answers ALREADY_IN_CACHE with the same path and
        // starts no new download, as the DOWNLOADING count of one shows.
        send("DOWNLOAD", "FROM_URI", url);
        Intent already = await("ALREADY_IN_CACHE", url);
        runner.runAll();

        assertEquals(path, already.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, received("DOWNLOADING", url).size());
        assertTrue(new File(path).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // OVERWRITE downloads it again all the same
        runner.app.startService(request("DOWNLOAD", "FROM_URI", url)
          .putExtra(EXTRA + "OVERWRITE", true));
        // DOWNLOADED is counted rather than awaited, because await would return the first one,
        // which the earlier download already sent.
        runner.runUntil(() -> received("DOWNLOADED", url).size() == 2);
        assertEquals(2, received("DOWNLOADING", url).size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledQueuedDownloadLeavesNoFile() throws Exception {
        CountDownLatch tail = new CountDownLatch(1);
        // The latch is released only inside the runUntil condition below, after cancelDownload has
        // been called.
        String url = runner.serve("/evening.mp3", "audio/mpeg", song(100000), tail);
        // downloadIfAbsent returns true for a URL not yet cached, and the new item starts as
        // QUEUED.
        assertTrue(service.downloadIfAbsent(url));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem(url).status);

        service.cancelDownload(url);
        // runUntil hands FileDownloader the cancel before it asks, so the tail comes after it
        runner.runUntil(() -> {
            tail.countDown();
            return service.getCacheItem(url).status == CacheItem.CacheStatus.CANCELLED;
        });
        runner.runAll();

        // The cancelled URL still has a cache path, but no file exists there and isCached is
        // false.
        assertFalse(new File(service.getCachedPath(url)).exists());
        assertFalse(service.isCached(url));
        assertTrue(received("DOWNLOADED", url).isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesOnlyThatCachedFile() throws Exception {
        String first = serve("first.mp3");
        String second = serve("second.mp3");
        String firstPath = download(first);
        String secondPath = download(second);
        // Deleting a cached file needs no network
        shadowOf((ConnectivityManager) runner.app.getSystemService(Context.CONNECTIVITY_SERVICE))
          .setActiveNetworkInfo(null);

        // Without an active network, DELETE still removes the first URL's file and item and
        // reports its path, while the second item and file stay.
        send("DELETE", "FROM_URI", first);
        Intent deleted = await("DELETED", first);

        assertEquals(firstPath, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(firstPath).exists());
        assertFalse(service.isCached(first));
        assertTrue(new File(secondPath).exists());
        assertTrue(service.isCached(second));
    }

    @Test
    public void saveCacheWritesItsItemsToTheFile() throws Exception {
        String first = serve("first.mp3");
        String second = serve("second.mp3");
        download(first);
        download(second);

        send("SAVE_CACHE", "FILENAME", "save.cache");
        await("SAVED", "save.cache");

        // Reads the saved file back through AudioCacheLoader, apart from the running service.
        AudioCacheMap saved = AudioCacheLoader.read(runner.app, "save.cache");
        // Least recently used first, so the order survives a reload
        assertEquals(Arrays.asList(first, second), new ArrayList<>(saved.items.keySet()));
        assertEquals(service.getCachedPath(first), saved.getCachedPath(first));
        assertTrue(saved.isCached(second));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(second));
    }

    @Test
    public void loadCacheBringsBackTheItemsOfTheFile() throws Exception {
        String first = serve("first.mp3");
        String second = serve("second.mp3");
        String firstPath = download(first);
        // Carried over from the cache that had no name yet
        service.setCurrentCache("load-a.cache");
        assertTrue(service.isCached(first));
        download(second);
        // Switching saves load-a.cache and finds no load-b.cache yet
        service.setCurrentCache("load-b.cache");
        runner.runAll();
        // After the switch, the first URL is no longer an item of the current cache.
        assertFalse(service.isInCache(first));

        // A cache file saved before under load-b's name
        Files.copy(cacheFile("load-a.cache").toPath(), cacheFile("load-b.cache").toPath());
        // load-a.cache held both URLs when the switch saved it, so its copy brings both back into
        // load-b.
        send("LOAD_CACHE", "FILENAME", "load-b.cache");
        await("LOADED", "load-b.cache");

        assertTrue(service.isCached(first));
        assertTrue(service.isCached(second));
        assertEquals(firstPath, service.getCachedPath(first));
    }

    @Test
    public void switchingCachesSavesTheOldOneAndReusesItLater() throws Exception {
        String first = serve("first.mp3");
        String second = serve("second.mp3");
        // The cache is named before any download, so the first URL belongs to switch-a from the
        // start.
        service.setCurrentCache("switch-a.cache");
        download(first);
        runner.runAll();
        // Gone, so that the save on switching shows
        assertTrue(cacheFile("switch-a.cache").delete());

        service.setCurrentCache("switch-b.cache");
        runner.runAll();
        // The switch wrote switch-a.cache again, and reading it fresh finds the first URL.
        assertTrue(AudioCacheLoader.read(runner.app, "switch-a.cache").isCached(first));
        assertFalse(service.isInCache(first));
        download(second);

        // Switching back restores switch-a's items at once, since isCached holds with no wait, and
        // drops switch-b's items; no LOADED broadcast is sent for it.
        service.setCurrentCache("switch-a.cache");
        assertTrue(service.isCached(first));
        assertFalse(service.isInCache(second));
        runner.runAll();
        assertTrue(received("LOADED", "switch-a.cache").isEmpty());
    }

    @Test
    public void mergeAndDeleteCacheTakesInTheOtherCacheOnce() throws Exception {
        String first = serve("first.mp3");
        String second = serve("second.mp3");
        service.setCurrentCache("merge-other.cache");
        download(second);
        service.setCurrentCache("merge-main.cache");
        download(first);
        runner.runAll();
        assertTrue(cacheFile("merge-other.cache").exists());

        // The merge loads the other cache's items, as LOADED for its name shows, and then deletes
        // its file. A second merge, with the file gone, starts no service.
        service.mergeAndDeleteCache("merge-other.cache");
        await("LOADED", "merge-other.cache");
        runner.runUntil(() -> !cacheFile("merge-other.cache").exists());
        runner.runAll();

        assertTrue(service.isCached(first));
        assertTrue(service.isCached(second));
        service.mergeAndDeleteCache("merge-other.cache");
        assertNull(shadowOf(runner.app).peekNextStartedService());
    }

    @Test
    public void downloadForACacheNoLongerCurrentIsRecordedInItsFile() throws Exception {
        String url = serve("night.mp3");
        // The download is queued while update-a is current and finishes after the switch to
        // update-b; its result still goes into update-a.cache and not into the current cache.
        service.setCurrentCache("update-a.cache");
        runner.runAll();
        assertTrue(service.downloadIfAbsent(url));
        service.setCurrentCache("update-b.cache");

        String path = await("DOWNLOADED", url).getStringExtra(EXTRA + "TO_PATH");
        runner.runAll();

        AudioCacheMap saved = AudioCacheLoader.read(runner.app, "update-a.cache");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(url));
        assertEquals(path, saved.getCachedPath(url));
        assertTrue(new File(path).exists());
        assertFalse(service.isInCache(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void boundClientQueriesTheItems() throws Exception {
        String cached = serve("cached.mp3");
        String queued = serve("queued.mp3");
        String path = download(cached);
        final List<AudioCacheService> bound = new ArrayList<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to ServiceBinder to reach the service object, whose methods
                // the test then calls directly.
                bound.add(((ServiceBinder<AudioCacheService>) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        runner.app.bindService(new Intent(runner.app, AudioCacheService.class), connection,
          Context.BIND_AUTO_CREATE);
        runner.runUntil(() -> !bound.isEmpty());
        AudioCacheService cache = bound.get(0);
        // Never awaited, so its item still reports QUEUED when checked.
        cache.downloadIfAbsent(queued);

        assertTrue(cache.isCached(cached));
        assertEquals(path, cache.getCachedPath(cached));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(cached).status);
        assertFalse(cache.isCached(queued));
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getCacheItem(queued).status);
        // An unknown URL is not cached and gets an empty path, not null.
        assertFalse(cache.isCached(cached + "?unknown"));
        assertEquals("", cache.getCachedPath(cached + "?unknown"));
        runner.runAll();
    }

    ///////////////////////////////////////////////////////////////////////////
    // The rules
    ///////////////////////////////////////////////////////////////////////////

    @Test
    public void fullCacheEvictsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Built with 2 so that the third file forces one eviction; the listener records each
        // removed key with its done flag, and no service or runner is used.
        AudioCacheMap cache =
          new AudioCacheMap(2, (key, path, done) -> deleted.add(key + " " + done));
        new File(cache.getPath()).mkdirs();
        for (String name : new String[]{"a", "b", "c"}) {
            // The file is created in the cache directory before its name is registered, so
            // eviction has a real file to delete.
            assertTrue(new File(cache.getPath(), name).createNewFile());
            cache.setFileName("http://host/" + name, name);
            // a is used again before c comes, so b is the least recently used
            cache.getItem("http://host/a");
        }

        // Only b was evicted, with done true, and its file went with it; a keeps its file, and c
        // stays cached too.
        assertEquals(Arrays.asList("http://host/b true"), deleted);
        assertFalse(new File(cache.getPath(), "b").exists());
        assertFalse(cache.isInCache("http://host/b"));
        assertTrue(new File(cache.getPath(), "a").exists());
        assertTrue(cache.isInCache("http://host/a"));
        assertTrue(cache.isInCache("http://host/c"));
    }

    @Test
    public void emptyUrlIsNotDownloaded() {
        // startDownload turns down an empty URL by returning false, and the service never shows a
        // foreground notification.
        assertFalse(service.startDownload("", false, false, null));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void missingCacheFileGivesAnError() {
        send("LOAD_CACHE", "FILENAME", "missing.cache");
        // The ERROR is awaited with a null subject, so it matches whatever extras it carries.
        await("ERROR", null);
        runner.runAll();
        assertTrue(received("LOADED", null).isEmpty());
    }

    @Test
    public void noNetworkMeansNoDownload() throws Exception {
        String url = serve("offline.mp3");
        shadowOf((ConnectivityManager) runner.app.getSystemService(Context.CONNECTIVITY_SERVICE))
          .setActiveNetworkInfo(null);

        // Without a network, downloadIfAbsent returns false, adds no item, sends no DOWNLOADING
        // and never enters the foreground.
        assertFalse(service.downloadIfAbsent(url));
        runner.runAll();
        assertFalse(service.isInCache(url));
        assertTrue(received("DOWNLOADING", null).isEmpty());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void htmlResponseIsRefused() throws Exception {
        // A server answer typed text/html for an .mp3 URL; the service ends the item in ERROR,
        // keeps no file and still leaves the foreground.
        String url = runner.serve("/login.mp3", "text/html; charset=utf-8",
          "<html>Please log in</html>".getBytes("UTF-8"));
        send("DOWNLOAD", "FROM_URI", url);
        await("ERROR", null);
        runner.runAll();

        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url).status);
        assertFalse(new File(service.getCachedPath(url)).exists());
        assertTrue(received("DOWNLOADED", url).isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void serviceLeavesTheForegroundAfterTheLastOfTwoDownloads() throws Exception {
        String first = serve("first.mp3");
        String second = serve("second.mp3");
        final List<Boolean> stoppedAfter = new ArrayList<>();
        // Records, at each FileDownloader DOWNLOADED broadcast, whether the service had already
        // left the foreground.
        listen(intent -> stoppedAfter.add(shadowOf(service).isForegroundStopped()),
          DOWNLOADER + "DOWNLOADED");

        send("DOWNLOAD", "FROM_URI", first);
        send("DOWNLOAD", "FROM_URI", second);
        runner.runUntil(() -> stoppedAfter.size() == 2);

        // After the first of the two downloads the service is still in the foreground; only after
        // the second has it left.
        assertEquals(Arrays.asList(false, true), stoppedAfter);
    }
}
