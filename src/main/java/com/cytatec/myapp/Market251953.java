/*
 * Opens one app-store page named by the string resource Market251953_sublink and picks the link
 * form from the store that MarketUtils reports. Amazon and Google Play get an app-scheme link with
 * a web fallback, while a custom store gets one link used for both.
 */
package com.cytatec.myapp;

import android.content.Context;
import android.widget.Toast;

public class Market251953 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market251953_sublink);
        if (MarketUtils.isAmazon()) {
            sublink = MarketUtils.toAmazonSublink(sublink);
            // When the conversion yields an empty string, nothing is opened and a short toast is
            // shown instead.
            if (sublink.length() > 0) {
                MarketUtils.openMarketLink(context, "amzn://apps/" + sublink, "http://www.amazon.com/gp/mas/dl/" + sublink);
                return;
            }
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        } else if (MarketUtils.isCustomStore()) {
            String link = MarketUtils.getCustomStoreLink(context, sublink);
            // A null or empty custom link opens nothing and shows no message.
            if (link == null || link.equals("")) {
                return;
            }
            MarketUtils.openMarketLink(context, link, link);
        } else {
            String webPrefix;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                webPrefix = "http://play.google.com/store/apps/";
            } else if (sublink.startsWith("dev?")) {
                webPrefix = "https://play.google.com/store/apps/";
            } else {
                webPrefix = "http://play.google.com/store/";
            }
            MarketUtils.openMarketLink(context, "market://" + sublink, webPrefix + sublink);
        }
    }
}
