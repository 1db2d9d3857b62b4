package com.minevel.myapp;

/**
 * Calls the handleLoadedTrack() method of the player when a
 * track has been loaded.
 */
final class TrackLoadListener implements TrackLoader.Listener {

    final AudioplayerActivity player;
    final AudioItem item;
    TrackLoadListener(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    @Override public final void onTrackLoaded(LoadedTrack track) {
        // Hands the player the loaded track together with the item it was requested for.
        player.handleLoadedTrack(item, track);
    }
    @Override public final void onError(String status, int response) {
        // Only responses -3 and -1 store the status text on the player; all other codes are
        // ignored.
        switch (response) {
            case TrackLoader.ERROR_NOT_STARTED: player.trackErrorMessage = status; break;
            case TrackLoader.ERROR_DOWNLOAD: player.trackErrorMessage = status; break;
            default: break;
        }
    }
}
