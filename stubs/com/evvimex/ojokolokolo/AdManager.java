// Stand-in for the ad service that fills the screens' content ad slot: it shows no ad and leaves
// the slot empty.
package com.evvimex.ojokolokolo;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Would load an ad into the slot; the slot stays empty. */
    public static void loadContentAd(Activity activity, LinearLayout slot) {
    }

    /** Would start a new ad session. */
    public static void refresh() {
    }
}
