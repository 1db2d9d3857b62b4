/*
 * Loads a saved audio cache on an IntentService worker thread and reports how the load went.
 * onHandleIntent takes FILENAME from the request, and read parses that file's JSON array into a
 * new AudioCacheMap. The map is handed to AudioCacheService.registerCache, and the outcome goes
 * out as a local broadcast. read is static so other services can call it.
 */
package com.minevel.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder and registers it with
 * {@link AudioCacheService#registerCache}. Broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a cache written by {@link AudioCacheSaver#write}
     *
     * @throws java.io.FileNotFoundException if there is no such file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        // For a missing file, length() gives 0, and the FileInputStream constructor then throws
        // the FileNotFoundException that onHandleIntent reports as FILE_NOT_FOUND.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        // Items are set in file order, least recently used first, so access order comes back as
        // saved. With no delete listener, items past the default capacity are evicted as they
        // load, and their files are deleted without notice.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String key = item.getString("key");
                cache.setFileName(key, item.getString("fileName"));
                cache.setItemOverwrite(key, item.getBoolean("overwrite"));
                // Flags are ORed into the new item's 0, so the saved value is restored exactly.
                // The statusListener is still null here, so no listener is told.
                cache.setItemFlagStatus(key, item.getInt("flags"),
                  CacheItem.CacheStatus.valueOf(item.getString("status")));
            }
        } catch (JSONException e) {
            // A missing or mistyped field is wrapped so the caller sees one IOException and
            // reports ERROR.
            throw new IOException(e);
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.minevel.myapp.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.minevel.myapp.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get FILENAME and MERGE_AND_DELETE back
        // unchanged.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
