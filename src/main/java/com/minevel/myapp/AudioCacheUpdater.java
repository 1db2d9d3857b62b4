package com.minevel.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is no longer the current one, and saves that cache.
 * Broadcasts SAVED, CANCELLED (the cache file is gone) or ERROR with the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createForegroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.minevel.myapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.minevel.myapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.minevel.myapp.extra.KEY");
        String path = intent.getStringExtra("com.minevel.myapp.extra.PATH");
        String result = "SAVED";
        try {
            // The registered map, or else the one in its file
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
                cache = AudioCacheLoader.read(this, filename);
            cache.setFileName(key, new File(path).getName());
            cache.setItemOverwrite(key, true);
            cache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
        } catch (FileNotFoundException e) {
            // Neither registered nor saved: there is no cache to record it in
            result = "CANCELLED";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.minevel.myapp.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
