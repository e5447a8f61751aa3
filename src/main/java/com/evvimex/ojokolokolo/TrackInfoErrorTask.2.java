package com.evvimex.ojokolokolo;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio485441 owner;
	
	TrackInfoErrorTask(Audio485441 audio)
	{
		owner = audio;
	}

	@Override
	public final void run() 
	{
		// The same dialog id is removed as on success, and a long toast is shown instead.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
