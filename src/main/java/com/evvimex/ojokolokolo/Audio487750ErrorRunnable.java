/*
 * Closes dialog 3 on the audio activity, then shows a toast that track info could not be fetched;
 * the duration 1 equals Toast.LENGTH_LONG.
 */
package com.evvimex.ojokolokolo;

import android.widget.Toast;

final class Audio487750ErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio487750ErrorRunnable(Audio487750 audio487750)
    {
        audio = audio487750;
    }

    final Audio487750 audio;
}
