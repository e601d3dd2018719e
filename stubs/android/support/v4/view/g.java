/*
 * Stand-in for the support library's menu-item helper, under the short name the code calls (g),
 * written for this project: b expands a menu item's action view (the refresh item's progress
 * spinner) and a collapses it again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
