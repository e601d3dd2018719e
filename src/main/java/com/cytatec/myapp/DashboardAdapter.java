/*
 * Feeds a RecyclerView with tiles whose count comes from the provider's class-name array and whose
 * titles come from a resource array, read by position. Each tile measures its height from its
 * width and the parsed ratio. The provider writes each title through its binding utils and
 * receives every click together with the tile's holder.
 */
package com.cytatec.myapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cytatec.myapp.databinding.ItemDashboardBinding;

/**
 * One tile per class name of the provider, titled from the parallel titles array, in tiles of the
 * given aspect ratio ("width:height").
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private final Context context;
    private final ItemBindingProvider provider;
    /**
     * Only its length is used, as the item count, so the titles array needs at least as many
     * entries or binding throws.
     */
    private final String[] classNames;
    private final String[] titles;
    private final int aspectWidth;
    private final int aspectHeight;

    public <P extends ItemBindingProvider & ClassNamesProvider> DashboardAdapter(Context context, P provider, String aspectRatio) {
        this.context = context;
        this.provider = provider;
        classNames = provider.getClassNamesArray(context);
        titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // For "16:9" this gives width 16 and height 9; text without a colon or with a non-number
        // throws here, and the width must not be zero.
        String[] sides = aspectRatio.split(":");
        aspectWidth = Integer.parseInt(sides[0]);
        aspectHeight = Integer.parseInt(sides[1]);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout tile = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Multiplying before dividing keeps precision: a 320-pixel width at 16:9 gives 320
                // * 9 / 16 = 180, forced EXACTLY.
                int height = MeasureSpec.getSize(widthMeasureSpec) * aspectHeight / aspectWidth;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        };
        // Attaching to tile puts the inflated layout inside it, so tile is the holder's item view.
        ItemDashboardBinding binding = ItemDashboardBinding.inflate(LayoutInflater.from(context), tile, true);
        final ItemViewHolder holder = new ItemViewHolder(tile, binding);
        // The listener keeps the holder rather than a position, because a holder is reused for
        // other positions.
        binding.itemRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                provider.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        provider.getItemBindingUtils().bindTitle(holder.binding, titles[position]);
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they match items only while the list keeps its order.
        return position;
    }
}
