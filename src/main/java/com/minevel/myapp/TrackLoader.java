package com.minevel.myapp;

import java.io.File;

/**
 * Gets a track's file through the audio cache: a cached file at once, otherwise once the cache
 * has downloaded it
 */
class TrackLoader implements AudioCacheManager.StatusListener {
    interface Listener {
        void onTrackLoaded(LoadedTrack track);

        void onError(String errorMessage, int errorCode);
    }

    /**
     * The download failed
     */
    static final int ERROR_DOWNLOAD = -1;
    /**
     * The download was cancelled
     */
    static final int ERROR_CANCELLED = -2;
    /**
     * The download could not start, for example with no network
     */
    static final int ERROR_NOT_STARTED = -3;

    private final AudioCacheService cache;
    private String pendingUrl;
    private Listener pendingListener;

    TrackLoader(AudioCacheService cache) {
        this.cache = cache;
    }

    /**
     * Loads the track of the url. Only the latest load that waits for a download is answered.
     */
    void load(String url, Listener listener) {
        String path = cache.getCachedPath(url);
        if (cache.isCached(url) && new File(path).exists()) {
            listener.onTrackLoaded(new LoadedTrack(path));
            return;
        }
        pendingUrl = url;
        pendingListener = listener;
        cache.setStatusListener(this);
        if (!cache.startDownload(url, false, false, null)) {
            pendingUrl = null;
            listener.onError(url, ERROR_NOT_STARTED);
        }
    }

    @Override
    public void onStatusChanged(String key, CacheItem.CacheStatus status) {
        if (!key.equals(pendingUrl))
            return;
        Listener listener = pendingListener;
        if (status == CacheItem.CacheStatus.DOWNLOADED) {
            pendingUrl = null;
            listener.onTrackLoaded(new LoadedTrack(cache.getCachedPath(key)));
        } else if (status == CacheItem.CacheStatus.ERROR) {
            pendingUrl = null;
            listener.onError(key, ERROR_DOWNLOAD);
        } else if (status == CacheItem.CacheStatus.CANCELLED) {
            pendingUrl = null;
            listener.onError(key, ERROR_CANCELLED);
        }
    }
}
