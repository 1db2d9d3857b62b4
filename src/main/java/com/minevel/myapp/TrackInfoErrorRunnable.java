/*
 * Closes dialog 3 and shows the unable_to_get_track_info text as a long toast.
 */
package com.minevel.myapp;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final AudioplayerActivity activity;

    TrackInfoErrorRunnable(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
