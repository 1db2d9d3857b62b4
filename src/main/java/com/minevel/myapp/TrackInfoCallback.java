package com.minevel.myapp;

/**
 * Sets track info and shows it.
 */
final class TrackInfoCallback implements TrackInfoListener {

    final AudioplayerActivity player;
    final AudioItem item;
    TrackInfoCallback(AudioplayerActivity player, AudioItem item) {
        this.player = player; this.item = item;
    }
    @Override public final void onTrackInfo(TrackInfo trackInfo){
        // 3: dialog shown while getting track info
        player.removeDialog(3);
        // The lookup is finished before the fields are set.
        player.finishTrackInfoLookup();
        player.trackInfoTitle = item.title;
        player.trackInfoComment = "";
        player.trackInfoFileName = item.fileName;
        player.applyTrackInfo();
        // Set only after applyTrackInfo, and before the dialog is prepared and shown.
        player.trackInfoDialogShown = true;
        player.prepareTrackInfoDialog();
        // 2: track dialog
        player.showDialog(2);
    }
}
