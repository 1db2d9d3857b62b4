package com.minevel.myapp;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track's file
 */
public class TrackInfo {
    String title;
    String artist;
    String album;

    /**
     * Reads the tags of the file
     *
     * @throws RuntimeException if the file can't be read
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            return trackInfo;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
