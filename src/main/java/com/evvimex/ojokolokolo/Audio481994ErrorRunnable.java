/*
 * Closes dialog 3 on the outer activity, then shows a long toast saying track info could not be
 * fetched.
 */
package com.evvimex.ojokolokolo;

import android.widget.Toast;

final class Audio481994ErrorRunnable implements Runnable {
  final Audio481994 outer;
  Audio481994ErrorRunnable(Audio481994 parent) {
    outer = parent;
  }
  @Override public final void run() {
    outer.removeDialog(3);
    Toast.makeText(
      outer,
      R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
