package com.cytatec.myapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links. This is the Play store build: it is neither an Amazon nor a custom-store build.
 */
public class MarketUtils {
    public static boolean isAmazon() {
        return false;
    }

    public static boolean isCustomStore() {
        return false;
    }

    /**
     * Turns a Play sublink ("details?id=PACKAGE") into Amazon's form ("android?p=PACKAGE"); any
     * other sublink gives "".
     */
    public static String toAmazonSublink(String sublink) {
        String prefix = "details?id=";
        // A bare prefix with no package also gives "". For example, "details?id=com.example.app"
        // becomes "android?p=com.example.app".
        if (sublink.startsWith(prefix) && sublink.length() > prefix.length()) {
            return "android?p=" + sublink.substring(prefix.length());
        }
        return "";
    }

    /** A build for the Play store names no custom store, so there is no link. */
    public static String getCustomStoreLink(Context context, String sublink) {
        return null;
    }

    /**
     * Opens the store app's link; without a store app, the web page; when nothing can open either,
     * a toast says so.
     */
    public static void openMarketLink(Context context, String appUri, String webUrl) {
        // The web link is tried only when no app handles the store link.
        if (!startView(context, appUri) && !startView(context, webUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean startView(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
