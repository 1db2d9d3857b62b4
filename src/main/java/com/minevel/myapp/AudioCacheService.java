package com.minevel.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A background {@link android.app.Service} to manage audio caches
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    ///////////////////////////////////////////////////////////////////////////
    // Attributes
    ///////////////////////////////////////////////////////////////////////////
    private String currentFilename = "";
    /**
     * Filename of the save in progress, or empty. Saver results for any other filename are
     * ignored.
     */
    private String savingFilename;
    /**
     * Filename of the load in progress, or empty. It suppresses duplicate loads and filters loader
     * results.
     */
    private String loadingFilename;
    /**
     * A load to start once the outstanding save finishes, whatever that save's outcome.
     */
    private String queuedFilename = "";
    private AudioCacheMap currentCache;
    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Broadcasts each status change locally and forwards it to externalListener when one is set.
     */
    private AudioCacheManager.StatusListener cacheStatusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // Every status change stamps lastChangeTime. That is what makes hasUnsavedChanges true
            // and lets saveIfChanged write the cache.
            lastChangeTime = System.currentTimeMillis();
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.minevel.myapp.AudioCache.broadcast.STATUS_CHANGE");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.minevel.myapp.extra.STATUS", status.name());
            resultIntent.putExtra("com.minevel.myapp.extra.FILE", key);
            broadcastManager.sendBroadcast(resultIntent);
            if (externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    LocalBroadcastManager broadcastManager;
    private Set<String> pendingDownloads;
    private long lastSaveTime;
    private long lastChangeTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheManager.StatusListener externalListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Incremented by each startForegroundWith and decremented when a counted download finishes, is
     * cancelled or fails. The service leaves the foreground when it reaches zero.
     */
    private int activeDownloadCount;


    ///////////////////////////////////////////////////////////////////////////
    // Cache Management
    ///////////////////////////////////////////////////////////////////////////

    private static Map<String, AudioCacheMap> sCacheRegistry;

    /**
     * Marks a cache file as not found in the SharedPreferences so it is not loaded for merging
     * again
     *
     * @param context The application Context
     * @param key     The cache key or filename
     */
    private static void markNotFound(Context context, String key) {
        // A blank key is ignored, so no "notfound_" entry is written without a filename.
        if (key == null || key.length() == 0) {
            return;
        }

        SharedPreferences sharedPreferences =
          context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Key format is "notfound_" plus the cache filename, for example
                // "notfound_a.cache". mergeAndDeleteCache reads the same key. apply() writes
                // asynchronously.
                editor.putBoolean("notfound_" + key, true);
                editor.apply();
            }
        }
    }

    /**
     * Save the cache to the specific cacheFile
     */
    private void saveCacheFile(String cacheFile, AudioCacheMap cache) {
        // Only one save per filename is outstanding. Asking to save a different file replaces
        // savingFilename, so AudioCacheSaverReceiver handles only the result for the latest file.
        if (cacheFile != null && cacheFile.length() > 0 && cache != null
          && !cacheFile.equals(savingFilename)) {
            Intent cacheSaverIntent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the filename. Registering first makes the map findable
            // by that name through getCache.
            registerCache(cacheFile, cache);
            cacheSaverIntent.putExtra("com.minevel.myapp.extra.FILENAME", cacheFile);
            savingFilename = cacheFile;
            // On API 26 and later, a service started this way must call startForeground soon after
            // starting.
            ContextCompat.startForegroundService(this, cacheSaverIntent);
        }
    }

    /**
     * Requests the {@link AudioCacheLoader} to load the specified cache file, unless it is
     * already being loaded.
     *
     * @param cacheFile The cache file to load
     */
    final void loadCache(String cacheFile) {
        // Repeated requests for the file already being loaded are dropped until a loader result
        // clears loadingFilename.
        if (cacheFile != null && cacheFile.length() > 0 && !cacheFile.equals(loadingFilename)) {
            Intent cacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
            cacheLoaderIntent.putExtra("com.minevel.myapp.extra.FILENAME", cacheFile);
            loadingFilename = cacheFile;
            startService(cacheLoaderIntent);
            // This load also satisfies a load queued for the same file.
            if (cacheFile.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Requests that the given cache file be loaded, merged into the current cache and deleted,
     * unless it was previously marked not found or is the current cache file.
     *
     * @param cacheFile the name of the cache file to merge into the current cache
     */
    public void mergeAndDeleteCache(String cacheFile) {
        if (cacheFile.length() > 0) {
            boolean cacheFileNotFound;
            if (cacheFile.length() > 0) {
                SharedPreferences sharedPreferences =
                  getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    // Files recorded by markNotFound are never requested for merging again.
                    cacheFileNotFound = sharedPreferences.getBoolean("notfound_" + cacheFile, false);
                } else {
                    cacheFileNotFound = false;
                }
            } else {
                cacheFileNotFound = false;
            }

            // The current file is never merged into itself.
            if (!cacheFileNotFound && !cacheFile.equals(currentFilename)) {
                Intent cacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
                cacheLoaderIntent.putExtra("com.minevel.myapp.extra.FILENAME", cacheFile);
                // AudioCacheLoaderReceiver reads this same extra from the loader's broadcasts to
                // choose the merge path.
                cacheLoaderIntent.putExtra("com.minevel.myapp.extra.MERGE_AND_DELETE", true);
                startService(cacheLoaderIntent);
            }
        }
    }

    /**
     * Saves the current cache to the given file
     */
    private void saveCache(String filename) {
        saveCacheFile(filename, currentCache);
    }

    /**
     * Registers the cache for the filename in the cache map, or removes the entry if the cache
     * is null
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // Null or empty filenames are ignored. A null cache removes the entry instead of storing
        // it.
        if (filename != null && filename.length() > 0) {
            if (sCacheRegistry == null) {
                sCacheRegistry = new ConcurrentHashMap<>();
            }
            if (sCacheRegistry != null) {
                if (cache != null)
                    sCacheRegistry.put(filename, cache);
                else
                    sCacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Gets the cache associated with the specified filename from the registry
     *
     * @param filename The filename for which to find the cache
     * @return null if the cache does not exist; a valid {@link AudioCacheMap}, otherwise
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a blank filename, before anything is registered, or when the name is
        // unknown.
        if (filename != null && filename.length() > 0) {
            if (sCacheRegistry != null) {
                return sCacheRegistry.get(filename);
            }
        }
        return null;
    }

    /**
     * Switches to the specified cache and makes it the current one ({@link #currentFilename})
     *
     * @param filename The filename of the cache to switch to
     */
    private void switchCurrentCache(String filename, boolean copyCurrent) {
        // If no map is registered under the filename, an empty one is created, registered and
        // handed to the loader to fill. With copyCurrent, the current cache's items are merged
        // into the new or the registered map. A registered map may come from an earlier service
        // instance, whose onDestroy cleared its listeners. This instance's listeners are therefore
        // attached again.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // No cache yet
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            // Register the cache with the global map
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
        }
        // Merge the current cache into the new or existing one
        if (copyCurrent && currentCache != null && cache != currentCache) {
            cache.merge(currentCache);
        }
        // The switch happens at once, even when the load is still pending. Until LOADED arrives,
        // the current map is the new one.
        currentCache = cache;
        currentFilename = filename;
    }

    /**
     * Makes the given cache file the current one, saving the previous current cache first
     */
    public void setCurrentCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // A current cache with no filename yet is carried over into the new filename
                // instead of being saved.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // No previous cache file, so the current cache is carried over
                    switchCurrentCache(filename, true);
                    return;
                }
                // Registering before saving lets saveCacheFile's saver find the map by name.
                // Switching back to this filename later reuses the map from the registry instead
                // of loading the file.
                registerCache(currentFilename, currentCache);
                saveCache(currentFilename);
            }
            switchCurrentCache(filename, false);
        }
    }

    /**
     * Saves the cache if the changes here are more recent than the save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFilename);
        }
    }

    /**
     * @return An {@link NotificationCompat.Builder} configured for use
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            final Context applicationContext = getApplicationContext();

            // Built once and reused; PROGRESS updates change this same builder.
            notificationBuilder =
              new NotificationCompat.Builder(applicationContext, "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true if there are changes to the cache that need to be saved, which is determined
     * by the member {@link #lastChangeTime} being greater than {@link #lastSaveTime}.
     */
    private boolean hasUnsavedChanges() {
        // Both times come from System.currentTimeMillis(), and lastSaveTime is set only when the
        // saver confirms. Example: a change at 1000 and a confirmed save at 1200 give false;
        // another change at 1300 gives true. Both start at 0, so nothing is unsaved before the
        // first change.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * @return The directory in which this cache will store its files
     */
    public String getCurrentPath() {
        return currentCache != null ? currentCache.getPath() : "";
    }

    /**
     * Determines if a download is already pending for the given key
     */
    boolean isPendingDownload(String key) {
        // Handles a null key and a null set alike.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Adds a pending download for tracking a foreground download notification
     * and establishing that the download should be queued
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // Created lazily and set back to null when emptied, so null means no pending
            // downloads.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Broadcasts that a cache file was loaded
     */
    void broadcastLoaded(String cacheFile) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.minevel.myapp.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.minevel.myapp.extra.FILENAME", cacheFile);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts that a file was downloaded
     */
    void broadcastDownloaded(String url, String path) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.minevel.myapp.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.minevel.myapp.extra.FROM_URI", url);
        localIntent.putExtra("com.minevel.myapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcast sent by the {@link AudioCacheService} when a previous download exists and
     * there is no need to download again
     */
    private void broadcastAlreadyInCache(String url, String path) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.minevel.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.minevel.myapp.extra.FROM_URI", url);
        localIntent.putExtra("com.minevel.myapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts that loading or saving a cache file was cancelled
     */
    void broadcastCancelled(String cacheFile) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.minevel.myapp.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.minevel.myapp.extra.FILENAME", cacheFile);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts that an operation could not proceed due to an error
     */
    void broadcastError() {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.minevel.myapp.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.minevel.myapp.extra.FILE", "");
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts an error with a message for the given key
     */
    void broadcastErrorMessage(String key, String errorMessage) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.minevel.myapp.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.minevel.myapp.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("com.minevel.myapp.extra.FILE", key);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts that a cached file was deleted
     */
    void broadcastDeleted(String key, String path) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.minevel.myapp.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.minevel.myapp.extra.FROM_URI", key);
        localIntent.putExtra("com.minevel.myapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Start the service to download the file represented by the url to this cache's path
     *
     * @param url            The url to download from
     * @param overwrite      True to always download regardless of cache status
     * @param autoPlay       True to send the autoplay intent once the file is downloaded
     * @param autoplayIntent The intent to send once the file is downloaded
     *
     * @return True if the download begins or is already present in the cache.
     */
    public boolean startDownload(String url,
                                 boolean overwrite,
                                 boolean autoPlay,
                                 PendingIntent autoplayIntent) {
        boolean downloadStarted;
        // A URL already pending returns true without another request and without touching the
        // foreground count.
        if (isPendingDownload(url)) {
            downloadStarted = true;
        } else {
            if (currentCache != null && url != null && url.length() > 0) {
                boolean alreadyInCache = false;
                if (!overwrite && currentCache.isCached(url)) {
                    // Cached
                    String cachedFile = currentCache.getCachedPath(url);
                    // A cached entry whose file has vanished from disk falls through to a fresh
                    // download.
                    if (new File(cachedFile).exists()) {
                        currentCache.setItemStatus(url, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(url, cachedFile);
                        alreadyInCache = true;
                    }
                }
                // When the network check fails, nothing is queued and false is returned.
                if (alreadyInCache) {
                    downloadStarted = true;
                } else if (NetworkUtil.isAvailable()) {
                    // The service enters the foreground, and adds one to activeDownloadCount, only
                    // for a download that it queues.
                    startForegroundWith(getNotificationBuilder().setContentText("").build());
                    // QUEUED is set before the downloader starts, so cancelDownload can already
                    // cancel the download.
                    currentCache.setItemStatus(url, CacheItem.CacheStatus.QUEUED);
                    // Ensure cache directories exist
                    //noinspection ResultOfMethodCallIgnored
                    new File(currentCache.getPath()).mkdirs();
                    // The file name is stored in the map before the path is read back. The
                    // downloader then writes where the map points.
                    String cacheFile = currentCache.createCacheFileName(url);
                    currentCache.setFileName(url, cacheFile);
                    final String path = currentCache.getCachedPath(url);
                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.minevel.myapp.extra.FROM_URI", url);
                    intent.putExtra("com.minevel.myapp.extra.TO_PATH", path);
                    intent.putExtra("com.minevel.myapp.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.minevel.myapp.extra.AUTOPLAY", autoPlay);
                    // The result broadcasts carry this name back, and FileDownloaderReceiver
                    // compares it with currentFilename.
                    intent.putExtra("com.minevel.myapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.minevel.myapp.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.minevel.myapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                    intent.putExtra("com.minevel.myapp.extra.OVERWRITE", false);
                    // We don't want any HTML in the audio cache
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    // Responses typed text/html, such as error pages, are not accepted into the
                    // audio cache.
                    intent.putStringArrayListExtra("com.minevel.myapp.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(intent);
                    // Add to list of pending downloads and prepare to show the "Downloading"
                    // notification
                    addPendingDownload(url);
                    downloadStarted = true;
                } else
                    downloadStarted = false;
            } else
                downloadStarted = false;
        }
        return downloadStarted;
    }

    /**
     * All downloads share one notification id, so each call replaces the same foreground
     * notification.
     */
    private void startForegroundWith(Notification notification) {
        // Track the total active downloads
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Send a request to the FileDownloader to download the file represented by the url to this
     * cache's path if it does not already exist in the cache.
     */
    public boolean downloadIfAbsent(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Request the cancellation of a download, the results of which will be broadcasted
     * <p>
     * Only requested if the download is queued or in progress
     */
    public void cancelDownload(String url) {
        // A cancel is sent only for QUEUED or DOWNLOADING items. The outcome arrives later as a
        // FileDownloader CANCELLED broadcast.
        if (currentCache != null && url != null && url.length() > 0) {
            CacheItem.CacheStatus cacheStatus = currentCache.getStatus(url);
            if (cacheStatus == CacheItem.CacheStatus.QUEUED
              || cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
                // Only send a cancel intent if the cacheStatus is pending
                final Intent intent =
                  new Intent("com.minevel.myapp.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.minevel.myapp.extra.FROM_URI", url);
                intent.putExtra("com.minevel.myapp.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.minevel.myapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Deletes the file from local storage if the key exists in the cache
     */
    public boolean deleteCachedFile(final String url) {
        // Returns true once the item is cached, before the asynchronous delete finishes. The
        // outcome is reported as a DELETED or ERROR broadcast. An item whose file is already gone
        // is reset without a broadcast.
        if (currentCache != null && url != null && url.length() > 0) {
            if (currentCache.isCached(url)) {
                final String path = currentCache.getCachedPath(url);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onDeleteResult(boolean success) {
                                if (success) {
                                    // After deletion the item is reset to not overwrite and READY.
                                    currentCache.setItemOverwrite(url, false);
                                    currentCache.setItemStatus(url, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(new String[]{path});
                    } else {
                        // File is already gone, so just reset the item
                        currentCache.setItemOverwrite(url, false);
                        currentCache.setItemStatus(url, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Cache Client Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns the {@link CacheItem} for the key
     * <p>
     * If the cache is null, {@link CacheItem#empty()} will be returned.
     */
    public CacheItem getCacheItem(String key) {
        // These accessors fall back to empty results or do nothing when there is no current cache.
        return currentCache != null ?
          currentCache.getItem(key) : CacheItem.empty();
    }

    /**
     * @return true if the file is in the cache
     */
    public boolean isInCache(String key) {
        return currentCache != null && currentCache.isInCache(key);
    }

    /**
     * @return true if the file is cached
     */
    public boolean isCached(String key) {
        return currentCache != null && currentCache.isCached(key);
    }

    /**
     * Returns the path to a cached file or an empty string if there is no cache
     */
    public String getCachedPath(String key) {
        return (currentCache != null ?
          currentCache.getCachedPath(key) : "");
    }

    /**
     * Returns the cache file name for the key, or an empty string if there is no cache
     */
    public String getCacheFileName(String key) {
        return (currentCache != null ?
          currentCache.getCacheFileName(key) : "");
    }

    /**
     * Sets the flag in the {@link CacheItem}
     *
     * @param key  The URI or key of the file
     * @param flag The flag to set
     */
    public void setItemFlag(String key, int flag) {
        if (currentCache != null) {
            currentCache.setItemFlag(key, flag);
        }
    }

    /**
     * Does nothing when there is no current cache.
     */
    public void setItemFlagStatus(String key, int flag, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setItemFlagStatus(key, flag, status);
        }
    }

    /**
     * Sets the status for the cache item identified by the key
     */
    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setItemStatus(key, status);
        }
    }

    /**
     * Sets the listener that is told of every status change besides the broadcast, or null
     */
    public void setStatusListener(AudioCacheManager.StatusListener listener) {
        externalListener = listener;
    }

    /**
     * Sets the overwrite flag
     */
    public void setItemOverwrite(String key, boolean value) {
        if (currentCache != null) {
            currentCache.setItemOverwrite(key, value);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////////////////////////////

    public AudioCacheService() {
        // Field initializers run before the constructor body, so deleteListener is already set
        // here. The status listener is attached in onCreate.
        currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtil.context = getApplicationContext();
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
        notificationManager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. The id must match the "audio_cache" used by
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
              new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // Low importance with no lights, vibration, badge or lock-screen content keeps the
            // download notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared EMPTY map is replaced, so the listener below is never attached
        // to EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = cacheStatusListener;
        // FileDownloader broadcast receiver
        if (downloaderReceiver == null) {
            IntentFilter statusIntentFilter =
              new IntentFilter(
                "com.minevel.myapp.FileDownloader.broadcast.DOWNLOADED");
            statusIntentFilter.addAction(
              "com.minevel.myapp.FileDownloader.broadcast.DOWNLOADING");
            statusIntentFilter.addAction(
              "com.minevel.myapp.FileDownloader.broadcast.PROGRESS");
            statusIntentFilter.addAction(
              "com.minevel.myapp.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction(
              "com.minevel.myapp.FileDownloader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, statusIntentFilter);
        }
        // AudioCacheSaver broadcast receiver
        if (saverReceiver == null) {
            IntentFilter statusIntentFilter =
              new IntentFilter("com.minevel.myapp.AudioCacheSaver.broadcast.SAVED");
            statusIntentFilter.addAction("com.minevel.myapp.AudioCacheSaver.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.minevel.myapp.AudioCacheSaver.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                // Outstanding-save state starts empty when the receiver starts listening.
                // onDestroy clears it again.
                savingFilename = "";
                broadcastManager.registerReceiver(saverReceiver, statusIntentFilter);
            }
        }
        // AudioCacheLoader broadcast receiver
        if (loaderReceiver == null) {
            IntentFilter statusIntentFilter =
              new IntentFilter("com.minevel.myapp.AudioCacheLoader.broadcast.LOADED");
            statusIntentFilter.addAction("com.minevel.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            statusIntentFilter.addAction("com.minevel.myapp.AudioCacheLoader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.minevel.myapp.AudioCacheLoader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                loadingFilename = "";
                broadcastManager.registerReceiver(loaderReceiver, statusIntentFilter);
            }
        }
        // AudioCacheUpdater broadcast receiver
        if (updaterReceiver == null) {
            IntentFilter statusIntentFilter =
              new IntentFilter("com.minevel.myapp.AudioCacheUpdater.broadcast.SAVED");
            statusIntentFilter.addAction("com.minevel.myapp.AudioCacheUpdater.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.minevel.myapp.AudioCacheUpdater.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, statusIntentFilter);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on later binds.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are removed first, so no further results change the cache during teardown.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run before currentCache is cleared, because saveCache reads it and
        // saveCacheFile ignores a null cache.
        saveIfChanged();

        if (currentCache != null) {
            // The map may stay in sCacheRegistry, so listeners that reference this service are
            // detached from it.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
            currentCache = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.minevel.myapp.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.minevel.myapp.AudioCache.action.SAVE_CACHE")) {
            // An empty FILENAME falls back to the current file. When both are empty, saveCacheFile
            // ignores the request.
            String saveCacheName = intent.getStringExtra("com.minevel.myapp.extra.FILENAME");
            if ((saveCacheName == null || saveCacheName.length() == 0)
              && currentFilename != null && currentFilename.length() > 0
            ) {
                saveCacheName = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.minevel.myapp.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, which saves unconditionally.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(saveCacheName);
            }
        } else if (action.equals("com.minevel.myapp.AudioCache.action.LOAD_CACHE")) {
            String loadCacheName = intent.getStringExtra("com.minevel.myapp.extra.FILENAME");
            // Same fallback as for saving. loadCache ignores an empty name.
            if ((loadCacheName == null || loadCacheName.length() == 0)
              && currentFilename != null && currentFilename.length() > 0) {
                loadCacheName = currentFilename;
            }
            loadCache(loadCacheName);
        } else if (action.equals("com.minevel.myapp.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.minevel.myapp.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.minevel.myapp.extra.FROM_URI"),
              intent.getBooleanExtra("com.minevel.myapp.extra.OVERWRITE", false),
              intent.getBooleanExtra("com.minevel.myapp.extra.AUTOPLAY", false),
              intent.getParcelableExtra("com.minevel.myapp.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.minevel.myapp.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.minevel.myapp.extra.FROM_URI"));
        }

        // The service is not restarted after being killed, so no null restart intent reaches this
        // method.
        return START_NOT_STICKY;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Broadcast Receivers
    ///////////////////////////////////////////////////////////////////////////

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Results for a filename other than savingFilename are ignored. Every outcome clears
         * savingFilename and starts the queued load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.minevel.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filenameStr =
                  intent.getStringExtra("com.minevel.myapp.extra.FILENAME");
                if (filenameStr != null && filenameStr.equals(savingFilename)) {
                    // lastSaveTime is set on confirmation, and that is the value hasUnsavedChanges
                    // compares against.
                    lastSaveTime = System.currentTimeMillis();
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.minevel.myapp.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.minevel.myapp.extra.FILENAME", filenameStr);
                    broadcastManager.sendBroadcast(localIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.minevel.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filenameStr =
                  intent.getStringExtra("com.minevel.myapp.extra.FILENAME");
                if (filenameStr != null && filenameStr.equals(savingFilename)) {
                    broadcastCancelled(filenameStr);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.minevel.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filenameStr =
                  intent.getStringExtra("com.minevel.myapp.extra.FILENAME");
                if (filenameStr != null && filenameStr.equals(savingFilename)) {
                    // The generic error carries an empty FILE extra.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED has two modes. With MERGE_AND_DELETE, the current in-memory cache is merged
            // into the loaded map. That map then becomes current under currentFilename, and the
            // loaded file is deleted and never requested again. Without it, the result is applied
            // only when it is for the current file.
            if ("com.minevel.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.minevel.myapp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.minevel.myapp.extra.MERGE_AND_DELETE", false);
                if (cacheFile != null && cacheFile.length() > 0) {
                    if (mergeAndDelete) {
                        boolean cacheMerged = false;
                        // A merge result for the current file is not merged into itself.
                        if (cacheFile.length() > 0 && !cacheFile.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(cacheFile);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = cacheStatusListener;
                                // Merge the current cache into the loaded one
                                if (cache != currentCache && currentCache != null) {
                                    cache.merge(currentCache);
                                }
                                // The merged map replaces the current one and is registered under
                                // currentFilename. The current name then resolves to the merged
                                // result, not to the map it had before.
                                currentCache = cache;
                                registerCache(currentFilename, currentCache);
                                // Cache files are resolved in the app's private files directory.
                                final File filePath = getFileStreamPath(cacheFile);
                                final String path = filePath.getAbsolutePath();
                                if (filePath.exists()) {
                                    // Delete the merged cache file
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // The result is not used
                                        }
                                    }).execute(new String[]{path});
                                }
                                // Mark the cache file as not found in the preferences so it doesn't try to reload it
                                markNotFound(AudioCacheService.this, cacheFile);
                                // Remove the filename from the registry so it doesn't try to save it
                                if (cacheFile != null && cacheFile.length() > 0 && sCacheRegistry != null) {
                                    sCacheRegistry.remove(cacheFile);
                                }
                                cacheMerged = true;
                            }
                        }
                        if (cacheMerged) {
                            // Marks the cache as changed so saveIfChanged writes the merged result
                            // to currentFilename later.
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast the resulting cache file of merging and deleting
                            broadcastLoaded(cacheFile);
                        }
                    } else if (cacheFile.equals(currentFilename)) {
                        // copyCurrent is true, so entries gathered in memory while the load ran
                        // are merged into the loaded map. That happens when the loader produced a
                        // different map object.
                        switchCurrentCache(cacheFile, true);
                        if (cacheFile.equals(queuedFilename))
                            queuedFilename = "";
                        // Any loaded state counts as unsaved, so the next saveIfChanged writes it
                        // back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFile);
                        loadingFilename = "";
                    }
                }
            } else if ("com.minevel.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.minevel.myapp.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals(loadingFilename)) {
                    broadcastCancelled(cacheFile);
                    loadingFilename = "";
                }
            } else if ("com.minevel.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFile = intent.getStringExtra("com.minevel.myapp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.minevel.myapp.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is marked, so mergeAndDeleteCache skips it
                // from then on. A missing non-merge file is reported only when it is the file
                // being loaded.
                if (mergeAndDelete) {
                    // Mark the cache file as not found in the preferences so it doesn't try to reload it
                    markNotFound(AudioCacheService.this, cacheFile);
                } else if (cacheFile != null && cacheFile.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.minevel.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra("com.minevel.myapp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.minevel.myapp.extra.MERGE_AND_DELETE", false);
                // Errors from a merge load are dropped. The file is not marked not found, so a
                // later mergeAndDeleteCache asks for it again.
                if (!mergeAndDelete) {
                    if (cacheFile != null && cacheFile.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Handle the download of audio file into its own cache
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // AUDIO_CACHE_FILENAME holds the cache that was current when the download or cancel
            // was requested. sameCache is true only while that cache is still current. A result
            // for another cache is still applied here when its URL is also in the current map.
            String cacheFile = intent.getStringExtra("com.minevel.myapp.extra.AUDIO_CACHE_FILENAME");
            // verify this file goes to the same cache from which it was issued
            boolean sameCache = cacheFile != null && cacheFile.equals(currentFilename);

            // Each action is tested separately. Every block first requires the result to belong to
            // the current cache.
            if ("com.minevel.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.minevel.myapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Verify this download is in the current cache
                    if (sameCache || currentCache.isInCache(url)) {
                        String path = intent.getStringExtra("com.minevel.myapp.extra.TO_PATH");
                        currentCache.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                        // Downloads this instance did not start are added as pending too. ArraySet
                        // ignores duplicates.
                        addPendingDownload(url);
                        // Broadcast the downloading status
                        final Intent localIntent = new Intent();
                        localIntent.setAction("com.minevel.myapp.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.minevel.myapp.extra.FROM_URI", url);
                        localIntent.putExtra("com.minevel.myapp.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            if ("com.minevel.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.minevel.myapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Only handle downloads for the current cache
                    if (sameCache || currentCache.isInCache(url)) {
                        String path = intent.getStringExtra("com.minevel.myapp.extra.TO_PATH");
                        currentCache.setItemOverwrite(url, true);
                        currentCache.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.minevel.myapp.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            // Send a play intent for the newly downloaded file
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.minevel.myapp.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // CanceledException means the creator cancelled the
                                    // PendingIntent. It is ignored so the rest of the handling
                                    // continues.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Determine if foreground download should be removed
                        // activeDownloadCount is decremented unless the result belongs to another
                        // cache and the URL is not pending here. A download that this instance
                        // never counted is left out of the count.
                        boolean removeForegroundLock = sameCache || isPendingDownload(url);
                        // Remove the URL from the pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(url, path);
                        if (removeForegroundLock) {
                            activeDownloadCount--;
                            // The count is clamped at zero, so a stray result cannot leave it
                            // negative and the next startForegroundWith counts from one. The cache
                            // is saved before the service leaves the foreground.
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache are recorded in it by the AudioCacheUpdater
                    if (!sameCache) {
                        String fromUri = intent.getStringExtra("com.minevel.myapp.extra.FROM_URI");
                        String toPath = intent.getStringExtra("com.minevel.myapp.extra.TO_PATH");
                        if (cacheFile != null && cacheFile.length() > 0
                          && fromUri != null && fromUri.length() > 0
                          && toPath != null && toPath.length() > 0) {
                            // A download for a cache that is no longer current is recorded in that
                            // cache file by the AudioCacheUpdater. Its outcome comes back through
                            // AudioCacheUpdaterReceiver. When the URL is also in the current map,
                            // both this path and the block above run.
                            Intent updaterService =
                              new Intent("com.minevel.myapp.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterService.putExtras(intent.getExtras());
                            updaterService.putExtra("com.minevel.myapp.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            updaterService.putExtra("com.minevel.myapp.extra.KEY", fromUri);
                            updaterService.putExtra("com.minevel.myapp.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
                        }
                    }
                }
            }
            if ("com.minevel.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.minevel.myapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Only handle downloads for the current cache
                    if (sameCache || currentCache.isInCache(url)) {
                        // Missing extras default to 0. With total and progress both 0,
                        // setProgress(0, 0, false) shows no bar. Casting to int truncates values
                        // above Integer.MAX_VALUE.
                        long progress = intent.getLongExtra("com.minevel.myapp.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.minevel.myapp.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.minevel.myapp.extra.TO_PATH");
                        String filename;
                        if (toPath != null) {
                            // Tries '/' first, then '\\'. Example: "/x/cache/abc.mp3" gives
                            // "abc.mp3"; a path with no separator is used whole.
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                filename = toPath.substring(slash + 1);
                            } else
                                filename = toPath;
                        } else
                            filename = "";
                        getNotificationBuilder()
                          .setContentText(filename)
                          .setProgress((int) total, (int) progress, false);
                        Notification notification = notificationBuilder.build();
                        // Same id as the foreground notification, so progress replaces its
                        // content.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.minevel.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.minevel.myapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (sameCache || currentCache.isInCache(url)) {
                        currentCache.setItemStatus(url, CacheItem.CacheStatus.CANCELLED);
                        boolean removeFromPendingDownloads;
                        // Counted the same way as a finished download: when the result is for the
                        // current cache or the URL is pending.
                        if (sameCache || isPendingDownload(url)) {
                            removeFromPendingDownloads = true;
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                        } else {
                            removeFromPendingDownloads = false;
                        }
                        if (removeFromPendingDownloads) {
                            activeDownloadCount--;
                            // Only remove the foreground service when there are no more active
                            // downloads
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // A cancelled download still results in a saved cache file
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.minevel.myapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.minevel.myapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Only handle downloads for the current cache
                    if (sameCache || currentCache.isInCache(url)) {
                        currentCache.setItemStatus(url, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.minevel.myapp.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction("com.minevel.myapp.AudioCache.broadcast.ERROR");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.minevel.myapp.extra.ERROR_MESSAGE", errorMessage);
                            localIntent.putExtra("com.minevel.myapp.extra.FILE", url);
                            broadcastManager.sendBroadcast(localIntent);
                        } else {
                            // Without a message, the generic error with an empty FILE extra is
                            // sent.
                            broadcastError();
                        }
                        boolean removeFromPendingDownloads;
                        if (sameCache || isPendingDownload(url)) {
                            removeFromPendingDownloads = true;
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                        } else {
                            removeFromPendingDownloads = false;
                        }
                        if (removeFromPendingDownloads) {
                            activeDownloadCount--;
                            // Only remove the foreground service when there are no more active
                            // downloads
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // A failed download still results in a saved cache file
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of the AudioCacheUpdater, which records downloads into other caches
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Only URLs pending here change activeDownloadCount. CANCELLED and ERROR broadcast
         * nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.minevel.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.minevel.myapp.extra.KEY");
                if (url != null && url.length() > 0) {
                    String toPath = intent.getStringExtra("com.minevel.myapp.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.minevel.myapp.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // Send a play intent for the newly downloaded file
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.minevel.myapp.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // A non-pending URL is still reported as downloaded but leaves the count
                    // alone.
                    if (isPendingDownload(url)) {
                        // Remove the URL from the pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(url, toPath);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            // A successful download saves the cache file immediately
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, toPath);
                    }
                }
            }
            else if ("com.minevel.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.minevel.myapp.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPendingDownload(url)) {
                        // Remove the URL from the pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.minevel.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.minevel.myapp.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPendingDownload(url)) {
                        // Remove the URL from the pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
