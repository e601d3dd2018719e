/*
 * Sets up one dashboard screen on top of DashboardActivity by returning fixed layout, analytics,
 * toolbar and ad settings, and turns taps on its tiles into launches of other activities. The
 * string array activity_000_classes links these parts: onItemClick uses a tile's adapter position
 * as an index into it and hands the class name found there to ActivityLauncher. Each launch
 * through a valid index also resets the static DashboardState fields. Static fields hold a lazily
 * built DefaultItemBindingUtils and a FeatureChecker shared by every instance.
 */
package com.cytatec.myapp;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import com.cytatec.myapp.databinding.ItemDashboardBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemBindingProvider, ClassNamesProvider {
    /**
     * Fixed at true, so isRootDashboard always reports this screen as the root and
     * isParentReachable always returns false.
     */
    private static final boolean rootDashboard = true;
    private static DefaultItemBindingUtils itemBindingUtilsCache;
    private static AndromoActivity.FeatureChecker featureChecker;
    private boolean hasLoaded = true;
    private boolean isVisibleState = true;

    static {
        featureChecker = new AndromoActivity.FeatureChecker();
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if this dashboard is already in the task, the activities
        // above it are cleared so the dashboard comes back to the top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    @Override
    protected DashboardAdapter createAdapter() {
        return new DashboardAdapter(this, this, "16:9");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    public ItemDashboardBinding getBinding(ViewDataBinding binding) {
        // Class.cast throws ClassCastException when the binding is not an ItemDashboardBinding,
        // and passes null through unchanged.
        return ItemDashboardBinding.class.cast(binding);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        // Reads the same activity_000_classes array that onItemClick indexes, but through the
        // given context's resources, while getParentClassNamesArray reads it through this
        // activity.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public Class<ItemDashboardBinding> getItemBindingClass() {
        return ItemDashboardBinding.class;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created on the first call and kept in a static field, so every instance of this class
        // and each later call get the same object.
        if (itemBindingUtilsCache == null) {
            itemBindingUtilsCache = new DefaultItemBindingUtils();
        }
        return itemBindingUtilsCache;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0f;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0f;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Because rootDashboard is true, the && short-circuits, so featureChecker is never asked
        // and the result is false.
        return !isRootDashboard() && featureChecker.isSupported(this, "material");
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    /**
     * Indexes outside the class-name array, such as the -1 of a tile tapped while the list
     * changes, are ignored and launch nothing. With transitions on, the views are only tagged
     * before the same class name is launched.
     */
    public void onItemClick(View view, int index, long itemId, ViewDataBinding binding) {
        // Tile positions map one-to-one onto this array, so index n launches the class name stored
        // at position n.
        String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNamesArray.length) {
            String className = classNamesArray[index];
            if (transitionsEnabled) {
                // Tag the shared elements for the transition into the selected activity
                int targetAppBarLayout = ThemeUtils.resolveAttrResId(ThemeUtils.resolveTheme(this, className), R.attr.app_bar_layout);
                // True only when the target activity's theme sets app_bar_layout to one of the two
                // collapsing layouts, and the title is then paired with the name
                // collapsing_toolbar rather than toolbar.
                boolean collapsingAppBar = targetAppBarLayout == R.layout.collapsing_app_bar_no_image || targetAppBarLayout == R.layout.collapsing_app_bar_with_image;
                ItemDashboardBinding itemBinding = (ItemDashboardBinding) binding;
                if (itemBinding.itemRoot != null) {
                    // Appending itemId makes the name unique per tile, for example item_root_7 for
                    // item id 7.
                    ViewCompat.setTransitionName(itemBinding.itemRoot, "item_root_" + itemId);
                }
                View statusBar = findViewById(android.R.id.statusBarBackground);
                View navigationBar = findViewById(android.R.id.navigationBarBackground);
                List<Pair> pairs = new ArrayList<>(8);
                if (itemBinding.itemTitle != null) {
                    ViewCompat.setTransitionName(itemBinding.itemTitle, "item_title_" + itemId);
                    pairs.add(Pair.create(itemBinding.itemTitle, collapsingAppBar ? "collapsing_toolbar" : "toolbar"));
                }
                pairs.add(Pair.create(statusBar, "android:status:background"));
                pairs.add(Pair.create(navigationBar, "android:navigation:background"));
                pairs.add(Pair.create(toolbar, "toolbar"));
                pairs.toArray(new Pair[pairs.size()]);
            }
            ActivityLauncher.launch(this, className);
            // These static resets happen only after a valid index has led to a launch, and an
            // out-of-range index leaves DashboardState as it was.
            DashboardState.enabled = false;
            DashboardState.count = 0;
        }
    }

    @Override
    public void onItemClick(View view, ItemViewHolder viewHolder) {
        // getAdapterPosition gives the holder's current place in the adapter, which the other
        // overload bounds-checks before using it.
        onItemClick(view, viewHolder.getAdapterPosition(), viewHolder.getItemId(), viewHolder.binding);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }
}
