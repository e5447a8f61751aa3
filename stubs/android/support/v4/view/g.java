// Stand-in for the shrunk support-library name android.support.v4.view.g: b expands and a
// collapses a menu item's action view, through MenuItemCompat.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }

    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }
}
