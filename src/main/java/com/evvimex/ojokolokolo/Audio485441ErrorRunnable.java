/*
 * Removes the owner's dialog with id 3 and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.evvimex.ojokolokolo;

import android.widget.Toast;

final class Audio485441ErrorRunnable implements Runnable
{
	final Audio485441 owner;
	
	Audio485441ErrorRunnable(Audio485441 audio)
	{
		owner = audio;
	}

	@Override
	public final void run() 
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
