/*
 * Inflates item_dashboard and keeps typed references to its root FrameLayout and its item_title
 * TextView. inflate always inflates detached, then adds the root to parent only when
 * attachToParent is true. The layout's root must be a FrameLayout, or the cast in the constructor
 * fails.
 */
package com.cytatec.myapp.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cytatec.myapp.R;

/**
 * The binding that data binding generates from layout item_dashboard.
 */
public class ItemDashboardBinding extends ViewDataBinding {
    public final FrameLayout itemRoot;
    public final TextView itemTitle;

    private ItemDashboardBinding(View root) {
        itemRoot = (FrameLayout) root;
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static ItemDashboardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_dashboard, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new ItemDashboardBinding(root);
    }
}
