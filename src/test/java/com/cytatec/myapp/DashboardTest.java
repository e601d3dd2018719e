/*
 * Builds the dashboard activity under Robolectric and checks what it shows and what it starts. It
 * checks the toolbar title and one tile title per entry of its title array, with the class array
 * the same length. It also checks the store link a tile opens, that a tile tapped before it has a
 * position starts nothing, and the text of the share action. Tile titles are gathered by a
 * depth-first walk of the list's view tree, so they come back in layout order.
 */
package com.cytatec.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity,
     * already taken through create, start and resume by setup().
     */
    private final Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();

    /**
     * Depth-first walk that adds each view whose id is item_title and does not look inside a
     * match; it returns the list it was given, so callers pass a new empty one.
     */
    private List<TextView> tileTitles(View view, List<TextView> found) {
        if (view.getId() == R.id.item_title) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tileTitles(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void dashboardShowsOneTitledTilePerEntryOfItsArrays() {
        // The toolbar must show the activity-title string resource.
        assertEquals(dashboard.getString(R.string.Dashboard_000_activity_title), ((Toolbar) dashboard.findViewById(R.id.toolbar)).getTitle());
        List<String> shown = new ArrayList<>();
        for (TextView title : tileTitles(dashboard.findViewById(R.id.dashboard_list), new ArrayList<TextView>())) {
            shown.add(title.getText().toString());
        }
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        // Order matters as well as count: tile n must show entry n of the titles array, so three
        // entries must give exactly those three titles in that order.
        assertEquals(Arrays.asList(titles), shown);
        // The classes array must have one entry per shown tile too.
        assertEquals(dashboard.getResources().getStringArray(R.array.activity_000_classes).length, shown.size());
    }

    @Test
    public void tappingTheStoreTileOpensTheStoreLink() {
        List<TextView> titles = tileTitles(dashboard.findViewById(R.id.dashboard_list), new ArrayList<TextView>());
        ((View) titles.get(3).getParent()).performClick();
        // This is null when nothing was started, so the next line would then fail with a
        // NullPointerException rather than an assertion.
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.cytatec.myapp", started.getDataString());
    }

    @Test
    public void aTileTappedBeforeItHasAPositionLaunchesNothing() {
        RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.dashboard_list);
        // A holder that is only created is never bound or attached, so it has no adapter position
        // and its click must start no activity.
        ItemViewHolder holder = (ItemViewHolder) list.getAdapter().onCreateViewHolder(list, 0);
        holder.itemView.findViewById(R.id.item_root).performClick();
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void shareActionSendsTheAppsStoreLink() {
        // A standalone menu; onCreateOptionsMenu fills it so the share_app item can be looked up.
        RoboMenu menu = new RoboMenu(dashboard);
        dashboard.onCreateOptionsMenu(menu);
        // True means the item was handled; the SEND intent's text must be the app name followed by
        // the store's web link.
        assertTrue(dashboard.onOptionsItemSelected(menu.findItem(R.id.share_app)));
        Intent sent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("My App http://play.google.com/store/apps/details?id=com.cytatec.myapp", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
