package com.cytatec.myapp;

import android.databinding.ViewDataBinding;

/**
 * Puts a dashboard item's title into its binding.
 */
public interface ItemBindingUtils {
    void bindTitle(ViewDataBinding binding, String title);
}
