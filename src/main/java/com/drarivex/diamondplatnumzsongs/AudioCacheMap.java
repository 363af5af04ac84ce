/*
 * Holds per-song cache state (file name, size, cached flag, status) in an access-ordered
 * LinkedHashMap guarded by this object's lock. Every setter goes through obtain, which creates the
 * item on first use, and every getter through getItem, so both count as a use and move the key to
 * the most recent end. Adding past capacity evicts the least recently used item and deletes its
 * file under getCachePath. write and read carry the items through a JSON array in that order, and
 * merge copies in the items another map has and this one lacks. Status changes reach
 * statusListener after the lock is released.
 */
package com.drarivex.diamondplatnumzsongs;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items keyed by the song's URI, in the order they were last used. It holds at most
 * capacity items: past that the least recently used one goes, and its downloaded file with it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read once per call into a local, so it may be swapped from another thread while setStatus
     * runs.
     */
    volatile AudioCacheListener.ItemListener statusListener;
    volatile DeleteListener deleteListener;
    /**
     * Access order (third constructor argument true): get and put move a key to the end, so
     * iteration runs from least to most recently used; containsKey does not move it.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener listener) {
        deleteListener = listener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each insertion, and one eviction per put keeps size at most
                // capacity: with capacity 2, adding a third key removes the least recently used
                // one.
                if (size() <= capacity) {
                    return false;
                }
                String path = pathOf(eldest.getValue());
                File file = new File(path);
                // An item without a filename, or whose file is gone, is still evicted, only
                // without a delete or a callback.
                if (path.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    // The listener hears of an eviction only when a file existed, with deleted
                    // telling whether removing it succeeded.
                    DeleteListener deleteListener = AudioCacheMap.this.deleteListener;
                    if (deleteListener != null) {
                        deleteListener.onDelete(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Callers hold the lock; a missing key gets a fresh item, and adding it may evict the eldest
     * one.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            // The lock is released before notifying, so a listener may call back into the map.
            obtain(key).status = status;
        }
        AudioCacheListener.ItemListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized void setFilename(String key, String filename) {
        obtain(key).filename = filename;
    }

    /**
     * Never returns null; being a get, it also marks the key as recently used.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * containsKey leaves the recency order unchanged, unlike getItem.
     */
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public String getFilename(String key) {
        return getItem(key).filename;
    }

    public String getPath(String key) {
        return pathOf(getItem(key));
    }

    private String pathOf(CacheItem item) {
        // An empty filename gives an empty path, which eviction treats as no file.
        return item.filename.length() > 0 ? new File(getCachePath(), item.filename).getPath() : "";
    }

    /**
     * The folder the songs are downloaded into, under the device's public music folder.
     */
    public String getCachePath() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getPath();
    }

    /**
     * The last path segment of the URI, numbered before its extension until neither a file in the
     * cache folder nor another item of this map has that name.
     */
    public String createFilename(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name such as .mp3 whole, so numbering appends to the end and
        // gives .mp3-1.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String filename = name;
        // The item's own key is excluded, so its current name is not a clash: if song.mp3 and
        // song-1.mp3 exist in the folder, a key ending in song.mp3 gets song-2.mp3.
        for (int i = 1; new File(getCachePath(), filename).exists() || isHeld(filename, key); i++) {
            filename = base + "-" + i + extension;
        }
        return filename;
    }

    private synchronized boolean isHeld(String filename, String exceptKey) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (filename.equals(entry.getValue().filename) && !entry.getKey().equals(exceptKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes over the items of other that this map lacks.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            // Snapshot taken under the other map's lock and inserted under this one, so the two
            // locks are never held together.
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                // Keys already here keep their own item; added items share their CacheItem objects
                // with other and count as most recent, possibly evicting older ones.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the items, least recently used first, as one line of JSON.
     */
    void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Builds the JSON under the lock but writes the bytes after releasing it.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("filename", item.filename)
                            .put("size", item.size).put("cached", item.cached).put("status", item.status.name()));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    void read(InputStream in) throws IOException {
        // Only the first line is parsed, matching the single line write produces.
        String line = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
        try {
            JSONArray array = new JSONArray(line);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.filename = object.getString("filename");
                item.size = object.getInt("size");
                item.cached = object.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                synchronized (this) {
                    // Puts follow file order, so the most recently used item ends up most recent
                    // again; more items than capacity evict the earliest ones and delete their
                    // files.
                    items.put(object.getString("key"), item);
                }
            }
        } catch (JSONException | RuntimeException e) {
            throw new IOException(e);
        }
    }
}
