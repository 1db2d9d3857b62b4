package com.minevel.myapp;

/**
 * Shows the track dialog without extra track info.
 */
final class TrackInfoRefreshTask implements Runnable {

    final Audioplayer_1613490073_cac7a78fac player;
    final AudioItem item;
    TrackInfoRefreshTask(Audioplayer_1613490073_cac7a78fac player, AudioItem item) {
        this.player = player; this.item = item;
    }
    /**
     * Sets the same fields as TrackInfoCallback with no info, but here prepareTrackDialog runs
     * before the fields are filled.
     */
    @Override public final void run() {
        // 3: dialog shown while getting track info
        player.removeDialog(3);
        player.clearTrackInfo();
        player.prepareTrackDialog();
        player.infoTitle = item.title;
        player.infoPlaylistId = "";
        player.infoTrackId = "";
        player.infoDetails = "";
        player.infoComment = "";
        player.infoPath = item.path;
        player.updateTrackInfo();
        player.trackInfoReady = true;
        // 2: track dialog
        player.showDialog(2);
    }
}
