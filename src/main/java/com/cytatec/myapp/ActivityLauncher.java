package com.cytatec.myapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ActivityLauncher {
    /**
     * Starts the named class when it is an activity; any other class, such as a store link, is
     * created and its runIntent(Context) run.
     */
    public static void launch(Activity activity, String className) {
        // Every reflective failure, whether the class, constructor or method is missing, ends in
        // the catch below.
        try {
            Class<?> target = Class.forName(className);
            if (Activity.class.isAssignableFrom(target)) {
                activity.startActivity(new Intent(activity, target));
            } else {
                // A class that is not an activity needs a no-argument constructor and a public
                // runIntent(Context).
                target.getMethod("runIntent", Context.class).invoke(target.getDeclaredConstructor().newInstance(), activity);
            }
        } catch (ReflectiveOperationException e) {
            // The message is the class name that failed.
            throw new IllegalArgumentException(className, e);
        }
    }
}
