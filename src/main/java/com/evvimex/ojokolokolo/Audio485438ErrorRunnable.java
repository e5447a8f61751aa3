/*
 * Closes dialog 3 on the owner activity and shows the unable-to-get-track-info message as a toast.
 */
package com.evvimex.ojokolokolo;

import android.widget.Toast;

final class Audio485438ErrorRunnable
			implements Runnable {
		final Audio485438 owner;

	Audio485438ErrorRunnable(Audio485438 audio)
				{
					owner = audio;
				}

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			// A duration of 1 is Toast.LENGTH_LONG.
			Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
		}
}
