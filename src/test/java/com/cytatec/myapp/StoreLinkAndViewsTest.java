/*
 * Two Robolectric checks of small app pieces. A store link that no activity can open must start
 * nothing and show a toast. A DetachingRecyclerView must drop its adapter once it is removed from
 * its parent.
 */
package com.cytatec.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkAndViewsTest {
    @Test
    public void storeLinkThatNothingOpensShowsAToast() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow application then throws ActivityNotFoundException for any intent that no
        // activity resolves, as on a device with no store.
        shadowOf(app).checkActivities(true);
        new Market251953().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The latest toast must carry the unable_to_open_market_link string.
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        // A plain activity gives the list a window to be attached to and then detached from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        content.addView(list);
        // A minimal adapter with two unbound TextView rows, enough for the list to hold it.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        };
        list.setAdapter(adapter);
        assertSame(adapter, list.getAdapter());
        // Removing the list detaches it from the window, after which it must report no adapter.
        content.removeView(list);
        assertNull(list.getAdapter());
    }
}
