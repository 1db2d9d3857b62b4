package com.minevel.myapp;

/**
 * A track whose file is in the audio cache
 */
public class LoadedTrack {
    final String path;

    LoadedTrack(String path) {
        this.path = path;
    }
}
