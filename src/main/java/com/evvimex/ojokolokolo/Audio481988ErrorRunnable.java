package com.evvimex.ojokolokolo;

import android.widget.Toast;

final class Audio481988ErrorRunnable implements Runnable {

	final Audio481988 this$0;

	Audio481988ErrorRunnable(Audio481988 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		// The dialog is dismissed before the failure toast appears.
		this$0.removeDialog(3);
		Toast.makeText(
			this$0,
			R.string.unable_to_get_track_info,
			1
		).show();
	}
}
