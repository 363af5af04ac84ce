/*
 * Static holder of the latest playlist; loaded and expanded calls both overwrite it, and volatile
 * makes the new value visible to other threads.
 */
package com.drarivex.diamondplatnumzsongs;

/**
 * The player's audio service as far as the playlist managers reach it: it keeps the playlist they
 * hand it. No playback is written.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
