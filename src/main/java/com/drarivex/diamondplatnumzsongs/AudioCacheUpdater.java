/*
 * Marks one song as downloaded inside a given cache file, on a background thread, after entering
 * the foreground as AudioCacheSaver does. Only SET_DOWNLOADED intents do any work. The map
 * registered for EXTRA_AUDIO_CACHE_FILENAME is used when there is one, so memory and file stay in
 * step; otherwise the file is read. The item gets the path's file name, cached and DOWNLOADED, and
 * the map is written back. A local SAVED broadcast returns the path and autoplay extras, while any
 * read or write failure sends ERROR with only the key.
 */
package com.drarivex.diamondplatnumzsongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for another cache file in that file: its registered map, else
 * the one read from the file, gets EXTRA_KEY cached at EXTRA_PATH and DOWNLOADED, and is written back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.drarivex.diamondplatnumzsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Other actions end without any broadcast.
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_KEY, key);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A missing file throws FileNotFoundException, which the catch below turns into
                // ERROR.
                map = AudioCacheLoader.read(this, filename);
            }
            // Only the last path segment is kept, since paths are rebuilt under getCachePath:
            // .../AudioCache/song-1.mp3 stores song-1.mp3.
            map.setFilename(key, new File(path).getName());
            map.setCached(key, true);
            // Status is set last, so its listener, if any, sees filename and cached already set.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            broadcastIntent.setAction("com.drarivex.diamondplatnumzsongs.AudioCacheUpdater.broadcast.SAVED");
            broadcastIntent.putExtra(AudioCacheService.EXTRA_PATH, path);
            // The autoplay flag and PendingIntent are passed on only on success.
            broadcastIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                    intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            broadcastIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                    (PendingIntent) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent.setAction("com.drarivex.diamondplatnumzsongs.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
