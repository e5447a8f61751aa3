/*
 * When run, removes the owner's dialog with id 3 and shows a long toast saying that the track info
 * could not be got.
 */
package com.evvimex.ojokolokolo;

import android.widget.Toast;

final class Audio481983ErrorRunnable implements Runnable {
    final Audio481983 outer;
    Audio481983ErrorRunnable(Audio481983 audio) {
        this.outer = audio;
    }

	@Override
    public final void run() {
		outer.removeDialog(3);                   
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
