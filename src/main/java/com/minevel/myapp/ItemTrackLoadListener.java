/*
 * Load callback bound to one AudioItem: it hands the activity each loaded track together with that
 * item, and keeps the failing path for two error codes.
 */
package com.minevel.myapp;

final class ItemTrackLoadListener implements TrackLoader.Listener {
    final AudioplayerActivity activity;
    final AudioItem item;

    ItemTrackLoadListener(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack) {
        // The bound item tells the activity which entry the track belongs to.
        this.activity.handleLoadedTrack(this.item, loadedTrack);
    }

    @Override
    public final void onError(String trackPath, int playerError) {
        // Only player errors -3 and -1 record the path in trackErrorMessage; every other code is
        // ignored.
        if (playerError == TrackLoader.ERROR_NOT_STARTED || playerError == TrackLoader.ERROR_DOWNLOAD) {
            this.activity.trackErrorMessage = trackPath;
        }
    }
}
