/*
 * Keeps each row's data binding next to its view, so binding code reaches the layout's views
 * without looking them up again.
 */
package com.cytatec.myapp;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;

    public ItemViewHolder(View itemView, ViewDataBinding binding) {
        super(itemView);
        this.binding = binding;
    }
}
