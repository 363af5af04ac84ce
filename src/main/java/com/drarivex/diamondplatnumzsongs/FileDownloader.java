/*
 * Runs one HTTP download per start intent, in arrival order, on the IntentService worker thread,
 * and reports each stage as a local broadcast whose action is BROADCAST_PREFIX plus the stage
 * name. A cancel reaches the shared cancelled set twice: at once from onStartCommand on the main
 * thread, and later when its own intent is handled in the queue. The download path checks that set
 * before connecting and after each buffer read. A failure after the output file is opened deletes
 * the partial file before ERROR is sent.
 */
package com.drarivex.diamondplatnumzsongs;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one start intent at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. ACTION_CANCEL stops a running or queued download
 * of its URI.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.drarivex.diamondplatnumzsongs.FileDownloader.action.CANCEL";
    static final String BROADCAST_PREFIX = "com.drarivex.diamondplatnumzsongs.FileDownloader.broadcast.";
    /**
     * With a 500 ms gap, a steady download sends at most about two PROGRESS broadcasts a second,
     * plus the one when the byte count reaches a known total.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    /**
     * URIs whose download was cancelled. A cancel intent is queued behind the downloads it may
     * cancel, so it is dropped from here once it reaches onHandleIntent.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the queue, so a download
        // already running on the worker thread sees the cancel, not only downloads queued after
        // it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // Sends nothing: a cancelled download reports CANCELLED itself, and a cancel for a URI
        // with nothing queued has nothing to report.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(from);
            return;
        }
        // remove both tests and clears the flag, so the download is reported CANCELLED without any
        // connection, and the later cancel intent finds nothing left to remove.
        if (cancelled.remove(from)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        // Failures before this turns true, such as an existing file without overwrite, leave the
        // target untouched.
        boolean created = false;
        try {
            if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
                throw new IOException("File exists: " + target);
            }
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // String.valueOf turns a missing content type into the text null; the split drops
            // parameters, so text/html; charset=utf-8 is compared as text/html.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no length; progress == total then never holds, and
            // only the time gap triggers PROGRESS.
            long total = connection.getContentLengthLong();
            long progress = 0;
            long lastProgressTime = 0;
            // Set before the stream opens because FileOutputStream creates or truncates the target
            // even if the first read then fails.
            created = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    // contains, not remove: the flag stays until the cancel intent itself is
                    // handled.
                    if (cancelled.contains(from)) {
                        // Closed first so the file is not held open while it is deleted; the try's
                        // own close afterwards has no further effect.
                        out.close();
                        target.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = System.currentTimeMillis();
                    // For example, with total 300000 and lastProgressTime starting at 0, PROGRESS
                    // goes out for the first buffer, then at most once per 500 ms, and always at
                    // byte 300000, so receivers see completion.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS || progress == total) {
                        lastProgressTime = now;
                        Intent progressIntent = broadcastIntent(intent, "PROGRESS");
                        progressIntent.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progress);
                        progressIntent.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                    }
                }
            }
            Intent downloaded = broadcastIntent(intent, "DOWNLOADED");
            // Every extra of the start intent is copied in, so receivers get whatever the
            // requester attached, not only the three fields broadcastIntent sets.
            downloaded.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        } catch (IOException e) {
            // Removes what was written, e.g. after the connection drops midway through the body.
            if (created) {
                target.delete();
            }
            Intent error = broadcastIntent(intent, "ERROR");
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            // Reached on every path, including the early return on cancel.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Each stage's broadcast carries the source URI, target path and cache filename from the start
     * intent, so a receiver can match it to its request.
     */
    private Intent broadcastIntent(Intent intent, String result) {
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        broadcastIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        return broadcastIntent;
    }

    private void broadcast(Intent intent, String result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(intent, result));
    }
}
