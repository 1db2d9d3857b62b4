package com.minevel.myapp;

/**
 * A manager of audio caches, such as {@link AudioCacheService}
 */
public interface AudioCacheManager {
    /**
     * Told of every change of a cache item's status
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
