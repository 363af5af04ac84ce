/*
 * One-method callback for receiving a song's TrackInfo.
 */
package com.drarivex.diamondplatnumzsongs;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
