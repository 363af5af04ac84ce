/*
 * Immutable pair of a display title and the file name handed to the metadata lookup.
 */
package com.drarivex.diamondplatnumzsongs;

/**
 * A song of the playlist as the player shows it.
 */
final class AudioItem {
    final String title;
    final String filename;

    AudioItem(String title, String filename) {
        this.title = title;
        this.filename = filename;
    }
}
