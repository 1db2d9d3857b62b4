package com.minevel.myapp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Saves the cache registered under FILENAME to that file in the app's files folder, and
 * broadcasts SAVED or ERROR with the FILENAME
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * @return The notification of a cache service started with startForegroundService
     */
    static Notification createForegroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
          .setSmallIcon(android.R.drawable.stat_notify_sync)
          .setCategory(Notification.CATEGORY_SERVICE)
          .build();
    }

    /**
     * Writes the cache to the file as a JSON array of its items, least recently used first
     */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        JSONArray array = new JSONArray();
        // The lock is held until the file is written, so of two writes of one cache (a save and
        // an AudioCacheUpdater), the one that ends last holds the cache's latest state
        synchronized (cache) {
            try {
                for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                      .put("key", entry.getKey())
                      .put("fileName", item.fileName)
                      .put("status", item.status.name())
                      .put("overwrite", item.overwrite)
                      .put("flags", item.flags));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(array.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService
        startForeground(NOTIFICATION_ID, createForegroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.minevel.myapp.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try {
                write(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.minevel.myapp.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.minevel.myapp.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
