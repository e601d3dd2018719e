/*
 * Supplies an array of class names for the given context.
 */
package com.cytatec.myapp;

import android.content.Context;

public interface ClassNamesProvider {
    String[] getClassNamesArray(Context context);
}
