/*
 * Dismisses the owner's dialog 3, then shows a toast with the unable_to_get_track_info text.
 */
package com.evvimex.ojokolokolo;

import android.widget.Toast;

final class Audio485447_TrackInfoFailure implements Runnable
{
    final Audio485447 owner;

    Audio485447_TrackInfoFailure(Audio485447 audio485447)
    {
        owner = audio485447;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

}
