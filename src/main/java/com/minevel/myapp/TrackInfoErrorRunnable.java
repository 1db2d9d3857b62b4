package com.minevel.myapp;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final AudioplayerActivity activity;

    TrackInfoErrorRunnable(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
