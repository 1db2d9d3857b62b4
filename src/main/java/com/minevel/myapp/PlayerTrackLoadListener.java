/*
 * TrackLoader listener bound to one AudioItem. A loaded track is handed, with that item, to the
 * player. An error stores its message on the player only for the not-started and download codes,
 * and other codes are dropped.
 */
package com.minevel.myapp;

final class PlayerTrackLoadListener implements TrackLoader.Listener {
  final AudioItem item;

  final AudioplayerActivity player;

  PlayerTrackLoadListener(AudioplayerActivity player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
  @Override
  public final void onTrackLoaded(LoadedTrack theTrack) {
  	this.player.handleLoadedTrack(this.item, theTrack);
  }

  @Override
  public final void onError(String errorMessage, int errorCode) {
		// only these error codes keep their message
		if(errorCode == TrackLoader.ERROR_NOT_STARTED || errorCode == TrackLoader.ERROR_DOWNLOAD) {
			this.player.trackErrorMessage = errorMessage;
		}
	}
}
