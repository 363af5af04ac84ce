/*
 * Immutable artist, album and year strings as MetadataRequest extracted them; year is kept as
 * text, not parsed.
 */
package com.drarivex.diamondplatnumzsongs;

/**
 * The tags of a song as the device reads them; a tag the song lacks is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
