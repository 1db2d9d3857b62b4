/*
 * Runnable that removes the player's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.minevel.myapp;

import android.widget.Toast;

final class PlayerTrackInfoErrorRunnable implements Runnable {
  final AudioplayerActivity player;

  PlayerTrackInfoErrorRunnable(AudioplayerActivity player) {
		this.player = player;
	}
	
  @Override
  public final void run() {
		this.player.removeDialog(3);
  	Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
