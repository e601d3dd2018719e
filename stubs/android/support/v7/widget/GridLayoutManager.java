/*
 * Stand-in for the support library's GridLayoutManager, written for this project: places the
 * RecyclerView stand-in's rows in lines of spanCount equal cells.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class GridLayoutManager extends LinearLayoutManager {
    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // The library throws for spanCount below 1. There is no check here.
        this.spanCount = spanCount;
    }

    @Override
    void addRowView(LinearLayout rows, View view, int position) {
        if (position % spanCount == 0) {
            LinearLayout line = new LinearLayout(rows.getContext());
            line.setWeightSum(spanCount);
            rows.addView(line);
        }
        LinearLayout line = (LinearLayout) rows.getChildAt(rows.getChildCount() - 1);
        line.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
}
