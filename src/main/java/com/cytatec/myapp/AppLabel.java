package com.cytatec.myapp;

import android.content.Context;

/**
 * The app's name, which the screens' share text falls back on ("Listening to My App").
 */
public class AppLabel {
    public static int getDefaultId(Context context) {
        // The label's resource id from the manifest's application entry.
        return context.getApplicationInfo().labelRes;
    }

    public static String getText(Context context, int labelId) {
        return context.getString(labelId);
    }
}
