/*
 * Callback for a track-info lookup. It removes dialog 3, ends the player's lookup and copies the
 * result's title, artist and album into the player, with blanks when the result is null. The
 * comment is always blanked and the description comes from the AudioItem. The fields are applied
 * before the dialog is prepared and shown.
 */
package com.minevel.myapp;

final class PlayerTrackInfoListener implements TrackInfoListener {
  final AudioItem item;

  final AudioplayerActivity player;

  PlayerTrackInfoListener(AudioplayerActivity player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
  @Override
  public final void onTrackInfo(TrackInfo track) {
  	this.player.removeDialog(3);
   	this.player.finishTrackInfoLookup();
		this.player.trackInfoFileName = this.item.fileName;
		if (track != null) {
			this.player.trackInfoTitle = track.title;
			this.player.trackInfoArtist = track.artist;
			this.player.trackInfoAlbum = track.album;
		}
                else {
			this.player.trackInfoTitle = "";
			this.player.trackInfoArtist = "";
			this.player.trackInfoAlbum = "";
		}
		this.player.trackInfoComment = "";
		this.player.trackInfoDescription = this.item.description;
		this.player.applyTrackInfo();
		this.player.trackInfoDialogShown = true;
    this.player.prepareTrackInfoDialog();
    this.player.showDialog(2);
	}
}
