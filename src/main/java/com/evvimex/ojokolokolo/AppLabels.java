package com.evvimex.ojokolokolo;

import android.content.Context;

/** The app's name, which a shared track falls back to. */
public final class AppLabels {
  private AppLabels() {
  }

  /** The id of the label string. */
  public static int getLabelId(Context context) {
    return R.string.app_name;
  }

  public static String getLabel(Context context, int labelId) {
    return context.getString(labelId);
  }
}
