/*
 * Stand-in for the data-binding library's ViewDataBinding, written for this project: the base of a
 * generated binding, holding the root view it was made from.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
