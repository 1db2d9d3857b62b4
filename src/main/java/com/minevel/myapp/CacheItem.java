package com.minevel.myapp;

/**
 * One entry of an {@link AudioCacheMap}: the name of the cached file and its download state
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Name of the file in the cache's folder, or empty before a download is requested
     */
    String fileName = "";
    CacheStatus status = CacheStatus.READY;
    /**
     * True while a downloaded file is held, so a new download overwrites it
     */
    boolean overwrite;
    int flags;

    /**
     * @return A new item with no file, READY
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
