/*
 * Gives DashboardAdapter its title binder and receives every tile click.
 */
package com.cytatec.myapp;

import android.view.View;

public interface ItemBindingProvider {
    ItemBindingUtils getItemBindingUtils();

    void onItemClick(View view, ItemViewHolder viewHolder);
}
