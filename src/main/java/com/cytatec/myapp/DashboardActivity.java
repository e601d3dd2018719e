/*
 * Builds a dashboard screen on AndromoActivity. After the base has set the layout, onCreate fills
 * its RecyclerView with a grid whose column count getSpanCount works out from the subclass's
 * settings and the screen width. Spacing comes from an item decoration, and ads load after onStart
 * through onDelayedAdLoad.
 */
package com.cytatec.myapp;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A grid of tiles, one per class name of the subclass; a tapped tile goes to its onItemClick.
 */
public abstract class DashboardActivity extends AndromoActivity {
    protected abstract DashboardAdapter createAdapter();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    /** 0 for none; otherwise tiles are spaced by getDecorationSize() dp. */
    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    protected abstract int getLayoutColumns();

    /** True: as many spans as tiles of getLayoutMinSpanSize() dp fit, within the min and max span counts. */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /** 0 for no limit. */
    protected abstract float getLayoutMaxSpanSize();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super must run first, because the base's setContentView inflates the layout that holds
        // dashboard_list.
        super.onCreate(savedInstanceState);
        RecyclerView list = (RecyclerView) findViewById(R.id.dashboard_list);
        if (getBackgroundImageEnabled()) {
            list.setBackgroundResource(getBackgroundImageDrawableId());
        }
        list.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
        if (getDecorationType() != 0) {
            // Each tile gets half the spacing on all sides, so two neighbours add up to the full
            // spacing; for example, 8 dp at density 2 gives 8 px per side and 16 px between tiles.
            final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density / 2);
            list.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        list.setAdapter(createAdapter());
    }

    private int getSpanCount() {
        if (!getLayoutMatchNaturalSpanSize()) {
            return getLayoutColumns();
        }
        Configuration config = getResources().getConfiguration();
        // For example, a 360 dp wide portrait screen with a 100 dp minimum tile gives 3 spans.
        // With a 150 dp maximum, ceil(360/150) = 3 keeps it at 3. The orientation's maximum and
        // getLayoutMinSpans then clamp the count, and the minimum wins if it is larger than the
        // maximum.
        int spans = (int) (config.screenWidthDp / getLayoutMinSpanSize());
        if (getLayoutMaxSpanSize() > 0) {
            spans = Math.max(spans, (int) Math.ceil(config.screenWidthDp / getLayoutMaxSpanSize()));
        }
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        return Math.max(getLayoutMinSpans(), Math.min(spans, maxSpans));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Calls through to the base first, then loads a content ad only when the subclass allows
        // ads on the dashboard.
        if (getShowAdsOnDashboard()) {
            AdManager.loadContentAd(this, null);
        }
    }
}
