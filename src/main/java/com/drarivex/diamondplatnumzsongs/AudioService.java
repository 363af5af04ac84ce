package com.drarivex.diamondplatnumzsongs;

/**
 * The player's audio service as far as the playlist managers reach it: it keeps the playlist they
 * hand it. No playback is written; the first commit holds none.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Called with the playlist as it was before expanding; it is dropped when it is the one kept.
     */
    static void onPlaylistExpanded(Playlist original) {
        if (playlist == original) {
            playlist = null;
        }
    }
}
