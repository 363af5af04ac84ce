/*
 * Carries the TrackInfo a successful MetadataRequest hands to its listener.
 */
package com.drarivex.diamondplatnumzsongs;

final class MetadataResult {
    final TrackInfo trackInfo;

    MetadataResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
