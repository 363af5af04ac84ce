/*
 * Callback an AudioCacheMap invokes, outside its lock, after each status change of a key.
 */
package com.drarivex.diamondplatnumzsongs;

public interface AudioCacheListener {

    interface ItemListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
