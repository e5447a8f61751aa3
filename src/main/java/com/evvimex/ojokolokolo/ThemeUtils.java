package com.evvimex.ojokolokolo;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours from the screen's theme and from the toolbar's theme. */
public final class ThemeUtils {
  private ThemeUtils() {
  }

  /** The style that a theme attribute names; 0 when there is none. */
  public static int getAttrResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  public static Context getThemedContext(Context context, int style) {
    return new ContextThemeWrapper(context, style);
  }

  /** The theme's primary text colour, which stands out on its background. */
  public static int getPrimaryTextColor(Context themed) {
    return textColor(themed, android.R.attr.textColorPrimary, 0xFF000000);
  }

  /** The theme's secondary text colour, or color half faded when the theme has none. */
  public static int getSecondaryTextColor(Context themed, int color) {
    return textColor(themed, android.R.attr.textColorSecondary, ColorUtils.setAlphaComponent(color, 0x80));
  }

  public static int getAttrColor(Context context, int attr) {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0xFF000000;
  }

  private static int textColor(Context themed, int attr, int fallback) {
    TypedArray values = themed.obtainStyledAttributes(new int[] {attr});
    try {
      return values.getColor(0, fallback);
    } finally {
      values.recycle();
    }
  }
}
