package com.minevel.myapp;

/**
 * Sets track info and shows it.
 */
final class TrackInfoCallback implements TrackInfoListener {

    final Audioplayer_1613490073_cac7a78fac player;
    final AudioItem item;
    TrackInfoCallback(Audioplayer_1613490073_cac7a78fac player, AudioItem item) {
        this.player = player; this.item = item;
    }
    @Override public final void onTrackInfo(TrackInfo trackInfo){
        // 3: dialog shown while getting track info
        player.removeDialog(3);
        // Cleared first so no field is left over from the previous track.
        player.clearTrackInfo();
        player.infoTitle = item.title;
        // With no info, the fields become empty strings so the dialog shows blanks rather than
        // stale values.
        if (trackInfo != null) {
            player.infoPlaylistId = trackInfo.playlistId;
            player.infoTrackId = trackInfo.trackId;
            player.infoDetails = trackInfo.details;
        } else {
            player.infoPlaylistId = "";
            player.infoTrackId = "";
            player.infoDetails = "";
        }
        player.infoComment = "";
        player.infoPath = item.path;
        player.updateTrackInfo();
        // Set only after updateTrackInfo, and before the dialog is prepared and shown.
        player.trackInfoReady = true;
        player.prepareTrackDialog();
        // 2: track dialog
        player.showDialog(2);
    }
}
