package com.minevel.myapp;

/**
 * Told the tags of a track once they are read
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
