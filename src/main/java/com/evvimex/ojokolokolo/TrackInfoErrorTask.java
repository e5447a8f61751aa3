/*
 * Runnable that removes dialog 3 from its owner and shows a long toast saying track info could not
 * be fetched.
 */
package com.evvimex.ojokolokolo;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio485440 owner;
	
	TrackInfoErrorTask(Audio485440 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
