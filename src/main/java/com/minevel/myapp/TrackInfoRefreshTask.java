package com.minevel.myapp;

/**
 * Shows the track dialog without extra track info.
 */
final class TrackInfoRefreshTask implements Runnable {

    final AudioplayerActivity player;
    final AudioItem item;
    TrackInfoRefreshTask(AudioplayerActivity player, AudioItem item) {
        this.player = player; this.item = item;
    }
    /**
     * Sets the same fields as TrackInfoCallback with no info, but here prepareTrackInfoDialog runs
     * before the fields are filled.
     */
    @Override public final void run() {
        // 3: dialog shown while getting track info
        player.removeDialog(3);
        player.finishTrackInfoLookup();
        player.prepareTrackInfoDialog();
        player.trackInfoTitle = item.title;
        player.trackInfoComment = "";
        player.trackInfoFileName = item.fileName;
        player.applyTrackInfo();
        player.trackInfoDialogShown = true;
        // 2: track dialog
        player.showDialog(2);
    }
}
