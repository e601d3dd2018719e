/*
 * Stand-in for the support library's LinearLayoutManager, written for this project: scrolls the
 * RecyclerView stand-in to a row and finds the first row shown whole.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    @Override
    public void scrollToPosition(final int position) {
        final RecyclerView list = recyclerView;
        if (list == null || position < 0 || position >= list.rows.getChildCount()) {
            return;
        }
        list.post(new Runnable() {
            @Override
            public void run() {
                list.scrollTo(0, list.rows.getChildAt(position).getTop());
            }
        });
    }

    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView list = recyclerView;
        if (list == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = list.getScrollY();
        int bottom = top + list.getHeight();
        for (int i = 0; i < list.rows.getChildCount(); i++) {
            View row = list.rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
