/*
 * Layout that reads the largest bitmap size the hardware canvas accepts on its first draw and
 * stores it in TextureLimits. The constructors turn drawing on so onDraw runs, and onDraw turns it
 * off again.
 */
package com.ixtabex.khalid_aljalil;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; clearing this flag lets the first draw reach it.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Software canvases are skipped, and because drawing is switched off afterwards, this view
        // records no limits when its first draw is not accelerated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            boolean hardwareAccelerationEnabled = canvas.isHardwareAccelerated();

            if (hardwareAccelerationEnabled) {
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // Measuring once is enough, so stop further draws
        setWillNotDraw(true);
    }
}
