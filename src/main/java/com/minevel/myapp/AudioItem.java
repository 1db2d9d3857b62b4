package com.minevel.myapp;

/**
 * A track of a playlist. Its file name is the URL the audio cache downloads it from.
 */
public class AudioItem {
    final String fileName;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String fileName, String title, String description, String trackType) {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
