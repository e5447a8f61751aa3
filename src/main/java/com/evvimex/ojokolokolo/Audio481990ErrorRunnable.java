/*
 * Closes dialog 3 on the owner and then shows a long toast saying the track info could not be
 * fetched.
 */
package com.evvimex.ojokolokolo;

import android.widget.Toast;

final class Audio481990ErrorRunnable implements Runnable
{
	final Audio481990 owner;

	Audio481990ErrorRunnable(Audio481990 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
