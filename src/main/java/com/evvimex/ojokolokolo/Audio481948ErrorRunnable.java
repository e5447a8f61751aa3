/*
 * When run, removes the owner's dialog with id 3 and shows a long toast saying that the track info
 * could not be got.
 */
package com.evvimex.ojokolokolo;

import android.widget.Toast;

final class Audio481948ErrorRunnable implements Runnable {
	final Audio481948 owner;

	Audio481948ErrorRunnable(Audio481948 audio481948) {
		this.owner = audio481948;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
