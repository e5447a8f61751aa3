/*
 * Closes the outer screen's dialog 3 and shows a long toast saying that the track info could not
 * be got.
 */
package com.evvimex.ojokolokolo;

import android.widget.Toast;

final class Audio488960ErrorRunnable
    implements Runnable
{

    Audio488960ErrorRunnable(Audio488960 audio488960)
    {
        this.audio488960 = audio488960;
    }

    @Override
    public final void run()
    {
        audio488960.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio488960, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio488960 audio488960;
}
