package com.minevel.myapp;

import android.net.Uri;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link CacheItem}s by key (the URL), at most capacity of them; the least recently used item is
 * dropped first, and its file deleted. The savers and loaders use it from their worker threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder of the cached files, handed on by {@link AudioCacheService#onCreate()}
     */
    static String directory = "";

    DeleteListener deleteListener;
    AudioCacheManager.StatusListener statusListener;
    /**
     * In access order, so the eldest entry is the least recently used one
     */
    final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                File file = new File(getPath(), eldest.getValue().fileName);
                if (eldest.getValue().fileName.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
                }
                return true;
            }
        };
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Copies the other map's items into this one, replacing items of the same key
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * @return A file name for the url: its hash, then the last segment of its path
     */
    public String createCacheFileName(String url) {
        String lastSegment = Uri.parse(url).getLastPathSegment();
        return Integer.toHexString(url.hashCode()) + (lastSegment != null ? "_" + lastSegment : "");
    }

    public synchronized void setFileName(String key, String fileName) {
        itemFor(key).fileName = fileName;
    }

    /**
     * @return The folder plus the item's file name, or an empty string when it has none
     */
    public synchronized String getCachedPath(String key) {
        String fileName = getCacheFileName(key);
        return fileName.length() > 0 ? new File(getPath(), fileName).getPath() : "";
    }

    public String getPath() {
        return directory;
    }

    public synchronized boolean isInCache(String key) {
        return items.containsKey(key);
    }

    /**
     * @return true if the item holds a downloaded file
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.overwrite && item.fileName.length() > 0;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized String getCacheFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * Tells the statusListener when the status changes
     */
    public synchronized void setItemStatus(String key, CacheItem.CacheStatus status) {
        boolean added = !items.containsKey(key);
        CacheItem item = itemFor(key);
        if (added || item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setItemOverwrite(String key, boolean overwrite) {
        itemFor(key).overwrite = overwrite;
    }

    public synchronized void setItemFlag(String key, int flag) {
        itemFor(key).flags |= flag;
    }

    public synchronized void setItemFlagStatus(String key, int flag, CacheItem.CacheStatus status) {
        setItemFlag(key, flag);
        setItemStatus(key, status);
    }
}
