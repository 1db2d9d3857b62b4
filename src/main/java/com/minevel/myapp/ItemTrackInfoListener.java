package com.minevel.myapp;

final class ItemTrackInfoListener implements TrackInfoListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    ItemTrackInfoListener(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed and the request stopped before dialog 2 opens with the new fields.
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoLookup();
        this.activity.trackInfoTitle = this.item.title;
        // Null info still opens the dialog, with artist and album blank; title and
        // description always come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
        }
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.applyTrackInfo();
        // Set before prepareTrackInfoDialog here, whereas ItemTrackInfoRunnable refreshes first.
        this.activity.trackInfoDialogShown = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
