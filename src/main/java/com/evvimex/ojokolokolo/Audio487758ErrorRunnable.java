/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.evvimex.ojokolokolo;

import android.widget.Toast;

final class Audio487758ErrorRunnable implements Runnable {
	final Audio487758 owner;

	Audio487758ErrorRunnable(Audio487758 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
