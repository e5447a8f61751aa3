/*
 * Closes dialog 3 on the owner activity and then shows a toast saying the track info could not be
 * fetched; the duration 1 equals Toast.LENGTH_LONG.
 */
package com.evvimex.ojokolokolo;

import android.widget.Toast;

final class Audio481988ErrorRunnable implements Runnable {

	final Audio481988 owner;

	Audio481988ErrorRunnable(Audio481988 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			1
		).show();
	}
}
