package com.minevel.myapp;

/**
 * Fallback that opens the info dialog from the item alone, with every tag field blank.
 */
final class ItemTrackInfoRunnable implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    ItemTrackInfoRunnable(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(this.activity);
        // Refreshes before trackInfoShown is set, unlike ItemTrackInfoListener.
        AudioplayerActivity.refreshTrackInfoState(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        AudioplayerActivity.updateTrackInfoViews(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
