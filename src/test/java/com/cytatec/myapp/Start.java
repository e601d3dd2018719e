/*
 * Launches the activity the manifest marks as the launcher for the app's package, sets it up under
 * Robolectric, and prints its toolbar title and every tile title to standard output. It asserts
 * nothing, so it passes unless launching or a cast throws.
 */
package com.cytatec.myapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app: the manifest's launcher activity, under Robolectric, and prints what it shows.
 * The README's test command leaves it out; its "Start" command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws ClassNotFoundException {
        // This is null when the package has no launcher activity, and the next line would then
        // throw a NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.cytatec.myapp");
        // The class is loaded by the name in the launch intent's component; asSubclass throws
        // ClassCastException if it is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        printTiles(activity.getWindow().getDecorView());
    }

    /**
     * The same depth-first walk as the dashboard test, started from the decor view so tiles
     * anywhere in the window are found and printed in layout order.
     */
    private static void printTiles(View view) {
        if (view.getId() == R.id.item_title) {
            System.out.println("Tile: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTiles(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
