/*
 * A LinearLayout used as a probe: its constructors turn drawing on only so that onDraw runs, and
 * onDraw publishes the canvas limits into the static TextureLimits fields for other code to read.
 */
package com.cytatec.myapp;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default, so this flag has to be cleared for the measurement
        // in onDraw to run.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    // Records the canvas's maximum bitmap size on the first draw, then stops drawing
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The limits are stored only from a hardware-accelerated canvas on API 14 or later, so
        // with software rendering or an older release the TextureLimits fields keep their previous
        // values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // After this, later draws skip onDraw, so at most one attempt is made even when nothing
        // was stored.
        setWillNotDraw(true);
    }
}
