/*
 * A mutable record of one cache entry whose public fields callers read and set directly; empty()
 * gives a fresh entry with size 0, not cached and READY.
 */
package com.drarivex.diamondplatnumzsongs;

/**
 * One song of the audio cache: the name of its downloaded file in the cache folder, its size, whether
 * the file is kept, and where its download stands.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filename = "";
    public int size;
    public boolean cached;
    public Status status = Status.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}
