package com.cytatec.myapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

import java.util.Arrays;

/**
 * Base of the app's screens: the subclass gives its layout through setContentView(), and the
 * layout's toolbar becomes the action bar.
 */
public abstract class AndromoActivity extends Activity {
    /**
     * Null when isToolbarEnabled() is false, and onPostCreate then reports -1 for both colours.
     */
    protected Toolbar toolbar;
    protected boolean transitionsEnabled;

    public static class FeatureChecker {
        /** "material" is the Material look and its transitions, there from API 21 on. */
        public boolean isSupported(Context context, String feature) {
            return "material".equals(feature) && Build.VERSION.SDK_INT >= 21;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The class names of the dashboard that this screen is a tile of (Dashboard_000's): Up leads there. */
    public abstract String[] getParentClassNamesArray();

    protected abstract void setContentView();

    /**
     * Off by default, so screens that want the share item override this.
     */
    protected boolean isShareActionEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById can find R.id.toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setActionBar(toolbar);
            // Up shows only when the subclass says a parent is reachable.
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // True only from API 21 on, whatever the toolbar setting.
        transitionsEnabled = new FeatureChecker().isSupported(this, "material");
    }

    /** Runs after the subclass's onCreate, so the views that take the swatch's colours (music_controls) exist. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int background = -1;
        int text = -1;
        if (toolbar != null) {
            // Only a plain ColorDrawable gives a colour; any other background keeps -1.
            if (toolbar.getBackground() instanceof ColorDrawable) {
                background = ((ColorDrawable) toolbar.getBackground()).getColor();
            }
            // The text colour comes from the toolbar's own themed context, not the activity's.
            text = ThemeUtils.getTextColor(toolbar.getContext());
        }
        onToolbarSwatchReady(background, text);
    }

    /** -1 stands for a colour that the toolbar does not give. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Posted, so that it runs after the subclass's own onStart or onRestart (which resets the ad). */
    @Override
    protected void onStart() {
        super.onStart();
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    public void onDelayedAdLoad() {
    }

    /** The toolbar is the action bar, so it shows the activity's title. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, isShareActionEnabled());
    }

    /** The screens that have a share item of their own pass false for addShareAction. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShareAction) {
        // When false, nothing is inflated here and the menu holds only what callers add.
        if (addShareAction) {
            inflater.inflate(R.menu.share_app_menu, menu);
        }
        // Returns the platform default, so the menu is still shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Only a screen whose own class name is in its parent list opens the dashboard first.
            // Every Up then finishes this screen.
            if (Arrays.asList(getParentClassNamesArray()).contains(getClass().getName())) {
                startActivity(Dashboard_000.createIntent(this));
            }
            finish();
            return true;
        }
        // Reached only when the share item is in the menu.
        if (item.getItemId() == R.id.share_app) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The text is the app name, a space, and the store path joined with the sublink
            // string.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " http://play.google.com/store/apps/" + getString(R.string.Market251953_sublink));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called for the instance that outlives a configuration change; the screens note it. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The platform hook forwards to the custom method, so subclasses override that one. Null
        // retains nothing.
        return onRetainCustomNonConfigurationInstance();
    }
}
