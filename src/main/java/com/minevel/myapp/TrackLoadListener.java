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
    @Override public final void onError(String errorMessage, int errorCode) {
        // Only errors -3 and -1 store the message on the player; all other codes are
        // ignored.
        switch (errorCode) {
            case TrackLoader.ERROR_NOT_STARTED: player.trackErrorMessage = errorMessage; break;
            case TrackLoader.ERROR_DOWNLOAD: player.trackErrorMessage = errorMessage; break;
            default: break;
        }
    }
}
