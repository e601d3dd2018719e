package com.cytatec.myapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads single attributes from a context's theme.
 */
public class ThemeUtils {
    public static int resolveAttrColor(Context context, int attr) {
        // The typed array is recycled right after the read; an unset attribute gives 0, fully
        // transparent.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** 0 when the theme does not set the attribute. */
    public static int resolveAttrResId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context context) {
        return resolveAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour at the theme's disabled alpha, for controls that are off. */
    public static int getDimmedColor(Context context, int color) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // Without disabledAlpha the factor is 1 and the colour stays as is. Alpha 255 at 0.5 gives
        // round(127.5) = 128.
        float alpha = values.getFloat(0, 1f);
        values.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The context in the theme of the named activity; a class that is no activity keeps the context's. */
    public static Context resolveTheme(Context context, String className) {
        try {
            // Throws NameNotFoundException when the class is not a declared activity of this
            // package.
            int theme = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
            return getThemedContext(context, theme);
        } catch (PackageManager.NameNotFoundException e) {
            return context;
        }
    }
}
