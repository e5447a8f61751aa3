package com.evvimex.ojokolokolo;

import android.widget.Toast;

final class Audio485438ErrorRunnable
			implements Runnable {
		final Audio485438 this$0;

	Audio485438ErrorRunnable(Audio485438 audio)
				{
					this$0 = audio;
				}

		@Override
		public final void run()
		{
			this$0.removeDialog(3);
			// A duration of 1 is Toast.LENGTH_LONG.
			Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
		}
}
