package com.minevel.myapp;

import android.widget.Toast;

/**
 * Removes the dialog shown while getting track info and reports that the info could not be got.
 */
final class TrackInfoErrorTask implements Runnable {

    final AudioplayerActivity player;
    TrackInfoErrorTask(AudioplayerActivity player) { this.player = player; }
    @Override public final void run() {
        // The same dialog id 3 that the other track info tasks remove; player serves as the
        // toast's Context.
        player.removeDialog(3);
        Toast.makeText(
            player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
        ).show();
    }
}
