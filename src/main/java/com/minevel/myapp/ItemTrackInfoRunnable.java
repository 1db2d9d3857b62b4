/*
 * Called when track info is shown without a lookup result: it closes dialog 3, ends the lookup and
 * opens dialog 2 with the item's title and description.
 */
package com.minevel.myapp;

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
        this.activity.finishTrackInfoLookup();
        // Prepares the dialog before trackInfoDialogShown is set, unlike ItemTrackInfoListener.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        // Blanked because this path has no lookup result, whereas ItemTrackInfoListener fills
        // artist and album from one.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.applyTrackInfo();
        this.activity.trackInfoDialogShown = true;
        this.activity.showDialog(2);
    }
}
