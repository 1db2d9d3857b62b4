package com.minevel.myapp;

final class ItemTrackLoadListener implements TrackLoadCallbacks.Listener {
    final AudioplayerActivity activity;
    final AudioItem item;

    ItemTrackLoadListener(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack) {
        AudioplayerActivity.handleLoadedTrack(this.activity, this.item, loadedTrack);
    }

    @Override
    public final void onError(String trackPath, int playerError) {
        // Only player errors -3 and -1 record the path in failedTrackPath; every other code is
        // ignored.
        if (playerError == -3 || playerError == -1) {
            this.activity.failedTrackPath = trackPath;
        }
    }
}
