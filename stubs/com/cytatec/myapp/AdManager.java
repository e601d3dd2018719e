/*
 * Stand-in for the app's ad service, which is not rebuilt here: it shows no ad. It hides the
 * layout that would hold one, so no empty space is left for it.
 */
package com.cytatec.myapp;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
