/*
 * Runnable that fills the player's track-info fields from an AudioItem alone. Title, artist, album
 * and comment are blanked and the file name and description are copied from the item. The player
 * then applies the fields, and the runnable swaps dialog 3 for dialog 2.
 */
package com.minevel.myapp;

final class PlayerTrackInfoApplier implements Runnable {
  final AudioItem item;
  final AudioplayerActivity player;

  PlayerTrackInfoApplier(AudioplayerActivity player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
  @Override
  public final void run() {
  	this.player.removeDialog(3);
   	this.player.finishTrackInfoLookup();
    this.player.prepareTrackInfoDialog();
		this.player.trackInfoFileName = this.item.fileName;
	  this.player.trackInfoTitle = "";
		this.player.trackInfoArtist = "";
 		this.player.trackInfoAlbum = "";
		this.player.trackInfoComment = "";
		this.player.trackInfoDescription = this.item.description;
		this.player.applyTrackInfo();
		this.player.trackInfoDialogShown = true;
		this.player.showDialog(2);
	}
}
