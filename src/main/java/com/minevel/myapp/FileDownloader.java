/*
 * Downloads one URL per queued request into a local file on the IntentService worker thread, and
 * sends local broadcasts that copy the request's extras. Cancels arrive through onStartCommand on
 * the main thread and are stored per URL with a timestamp in a concurrent map. onHandleIntent
 * checks that map before connecting, after each chunk read, and after the streams close. A request
 * counts as cancelled when its timestamp is at or before the latest cancel for its URL, so newer
 * requests for the same URL still run.
 */
package com.minevel.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. Each broadcast carries back the extras of its request.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.minevel.myapp.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.minevel.myapp.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.minevel.myapp.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.minevel.myapp.extra.TIMESTAMP";

    /**
     * The time of the latest cancel of each URL. A request made no later than it is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches the download that is running as well as
        // the queued ones.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())
          && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            // A cancel without a timestamp uses the current time. For example, a cancel at 5,000
            // stops requests stamped 4,000 or 5,000 but not one stamped 6,000.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
              intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without a timestamp reads as 0, so any recorded cancel for its URL cancels it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private Intent broadcast(String name, Intent request) {
        Intent resultIntent = new Intent(BROADCAST_PREFIX + name);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, such as the URL, target path and timestamp, so receivers
        // can match each broadcast to its request; the request's action is not copied.
        resultIntent.putExtras(request);
        return resultIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are still queued by super.onStartCommand, but their work is already done,
        // so they are dropped here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        if (isCancelled(intent)) {
            broadcastManager.sendBroadcast(broadcast("CANCELLED", intent));
            return;
        }
        broadcastManager.sendBroadcast(broadcast("DOWNLOADING", intent));
        File file = new File(intent.getStringExtra("com.minevel.myapp.extra.TO_PATH"));
        try {
            HttpURLConnection connection =
              (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            try {
                String accept = intent.getStringExtra("com.minevel.myapp.extra.ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                // getResponseCode sends the request, so the Accept header must be set before this
                // line. Any code other than 200, such as 404, becomes an IOException and ends in
                // ERROR.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                String type = connection.getContentType();
                ArrayList<String> unacceptable =
                  intent.getStringArrayListExtra("com.minevel.myapp.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared, so "text/html;
                // charset=utf-8" is checked as "text/html".
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                    throw new IOException("Unacceptable content type " + type);
                // This is -1 when the server sends no length, and that -1 is passed on as
                // TOTAL_BYTES.
                long total = connection.getContentLength();
                long progress = 0;
                byte[] buffer = new byte[8192];
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                        // Checked before each write, so a cancel stops the copy within one
                        // 8192-byte chunk; the break leads to the check after the streams close.
                        if (isCancelled(intent))
                            break;
                        out.write(buffer, 0, count);
                        progress += count;
                        // PROGRESS_BYTES is cumulative. For example, reads of 8192 and then 100
                        // bytes report 8192 and then 8292.
                        broadcastManager.sendBroadcast(broadcast("PROGRESS", intent)
                          .putExtra("com.minevel.myapp.extra.PROGRESS_BYTES", progress)
                          .putExtra("com.minevel.myapp.extra.TOTAL_BYTES", total));
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // Checked again after the streams close, so a cancel that lands after the last chunk
            // still deletes the finished file and reports CANCELLED.
            if (isCancelled(intent)) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                broadcastManager.sendBroadcast(broadcast("CANCELLED", intent));
            } else {
                broadcastManager.sendBroadcast(broadcast("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            // String.valueOf turns a null exception message into the text "null".
            broadcastManager.sendBroadcast(broadcast("ERROR", intent)
              .putExtra("com.minevel.myapp.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        }
    }
}
