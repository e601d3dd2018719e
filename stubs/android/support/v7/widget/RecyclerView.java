/*
 * Stand-in for the support library's RecyclerView, written for this project: a scrolling list that
 * creates and binds one row view per adapter position, in order, placed by its layout manager and
 * spaced by its item decoration. It recycles nothing.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;

    final LinearLayout rows;
    private Adapter adapter;
    private LayoutManager layoutManager;
    private ItemDecoration decoration;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Every row is laid out anyway; the hint changes nothing here. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        // A null manager throws here, and bound rows keep their old placement until the next
        // rebind; the library accepts null and lays out again.
        layout.recyclerView = this;
    }

    /** This list keeps one decoration, which is all its callers add. */
    public void addItemDecoration(ItemDecoration decor) {
        decoration = decor;
        bindRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        swapAdapter(adapter, true);
    }

    /** Both modes drop the old rows, so the old adapter keeps no view of this list. */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        bindRows();
    }

    @SuppressWarnings("unchecked")
    void bindRows() {
        rows.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int position = 0; position < adapter.getItemCount(); position++) {
            ViewHolder holder = adapter.onCreateViewHolder(rows, adapter.getItemViewType(position));
            holder.position = position;
            holder.itemId = adapter.getItemId(position);
            adapter.onBindViewHolder(holder, position);
            if (layoutManager != null) {
                layoutManager.addRowView(rows, holder.itemView, position);
            } else {
                rows.addView(holder.itemView);
            }
            if (decoration != null) {
                // These offsets overwrite the item view's own margins, whereas the library adds
                // decoration insets on top of the margins.
                Rect offsets = new Rect();
                decoration.getItemOffsets(offsets, position, this);
                ((MarginLayoutParams) holder.itemView.getLayoutParams()).setMargins(offsets.left, offsets.top, offsets.right, offsets.bottom);
            }
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        /**
         * Rebuilds every row at once, inside the call, where the library only marks the data
         * changed and rebinds on its next layout pass.
         */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        long itemId = NO_ID;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }

        public final long getItemId() {
            return itemId;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public abstract void scrollToPosition(int position);

        void addRowView(LinearLayout rows, View view, int position) {
            rows.addView(view);
        }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        }
    }
}
