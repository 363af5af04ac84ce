/*
 * Reads artist, album and year from a path or URL on a new thread per start, then posts exactly
 * one callback to the main thread. cancel only sets a flag that is checked when that callback
 * runs, so the read always finishes and the retriever is always released.
 */
package com.drarivex.diamondplatnumzsongs;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Reads a song's tags off the main thread and reports on the main thread: onResult, or onError
 * with -1 (the source can't be read), -2 (cancelled) or -3 (the read failed otherwise).
 */
final class MetadataRequest {

    interface Listener {
        void onResult(MetadataResult result);

        void onError(String errorMessage, int errorCode);
    }

    private final String source;
    private final Listener listener;
    /**
     * Bound to the main looper, so listener calls happen on the main thread whichever thread did
     * the read.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * volatile so a value set by cancel on one thread is seen by the delivery runnable.
     */
    private volatile boolean cancelled;

    MetadataRequest(String source, Listener listener) {
        this.source = source;
        this.listener = listener;
    }

    /**
     * Returns false, and reads nothing, when the source is a URL and no network is available.
     */
    boolean start() {
        String scheme = Uri.parse(source).getScheme();
        // Only http and https need the network; other sources, such as local paths, are read
        // offline.
        if (("http".equals(scheme) || "https".equals(scheme)) && !NetworkUtils.isAvailable()) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "MetadataRequest").start();
        return true;
    }

    void cancel() {
        cancelled = true;
    }

    private void read() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        MetadataResult result = null;
        String errorMessage = null;
        int error = 0;
        try {
            retriever.setDataSource(source);
            result = new MetadataResult(new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)));
        } catch (IllegalArgumentException e) {
            // setDataSource throws IllegalArgumentException for a source it can't open, reported
            // as -1; this catch has to stay before the one for its superclass RuntimeException.
            errorMessage = e.getMessage();
            error = -1;
        } catch (RuntimeException e) {
            errorMessage = e.getMessage();
            error = -3;
        } finally {
            try {
                // Released in finally with its own failures ignored, so the retriever is freed and
                // a release error never replaces the read's outcome.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        final MetadataResult finalResult = result;
        final String finalMessage = errorMessage;
        final int finalError = error;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A cancel that arrives after the read but before this runs still wins: the result
                // is dropped and -2 reported.
                if (cancelled) {
                    listener.onError("Cancelled", -2);
                } else if (finalResult != null) {
                    listener.onResult(finalResult);
                } else {
                    listener.onError(finalMessage, finalError);
                }
            }
        });
    }
}
