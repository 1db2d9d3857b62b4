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
        AudioplayerActivity.stopTrackInfoRequest(this.activity);
        this.activity.infoTitle = this.item.title;
        // Null info still opens the dialog, with artist, album and genre blank; title and
        // description always come from the item.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        AudioplayerActivity.updateTrackInfoViews(this.activity);
        // Set before refreshTrackInfoState here, whereas ItemTrackInfoRunnable refreshes first.
        this.activity.trackInfoShown = true;
        AudioplayerActivity.refreshTrackInfoState(this.activity);
        this.activity.showDialog(2);
    }
}
