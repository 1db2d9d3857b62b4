/*
 * Plays one audio file at a time from the path in a PLAY request, reusing a single MediaPlayer. It
 * also holds the playlist last handed over through onPlaylistLoaded or onPlaylistExpanded.
 */
package com.minevel.myapp;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service: plays the file of a loaded track
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.minevel.myapp.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.minevel.myapp.extra.PATH";

    /**
     * The playlist it plays from, as a playlist manager last handed it on
     */
    static Playlist playlist;

    /**
     * Created on the first PLAY, reset for each later one and released in onDestroy.
     */
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // reset stops any current track and returns the player to the idle state that
            // setDataSource needs.
            if (player == null)
                player = new MediaPlayer();
            else
                player.reset();
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                // Playback starts in the callback because prepareAsync returns before the player
                // is ready.
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                    }
                });
                player.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Not restarted after being killed, so a null intent is only guarded against.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
