/*
 * Writes a title into a dashboard item's layout; the cast requires the binding to be an
 * ItemDashboardBinding.
 */
package com.cytatec.myapp;

import android.databinding.ViewDataBinding;

import com.cytatec.myapp.databinding.ItemDashboardBinding;

public class DefaultItemBindingUtils implements ItemBindingUtils {
    @Override
    public void bindTitle(ViewDataBinding binding, String title) {
        ((ItemDashboardBinding) binding).itemTitle.setText(title);
    }
}
