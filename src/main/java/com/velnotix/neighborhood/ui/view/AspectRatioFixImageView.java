/*
 * Measures the image view so that, when its width is fixed and its height is not, the height
 * follows the drawable's intrinsic aspect ratio. Every other case goes to the parent's measuring.
 */
package com.velnotix.neighborhood.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class AspectRatioFixImageView extends NetworkCompatImageView {
    public AspectRatioFixImageView(Context context) {
        super(context);
    }

    public AspectRatioFixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioFixImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        int dWidth = 0;
        int dHeight = 0;
        if (drawable != null) {
            dWidth = drawable.getIntrinsicWidth();
            dHeight = drawable.getIntrinsicHeight();
        }

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        // The ratio is used only when both intrinsic sizes are positive. With no drawable, or a
        // drawable without a fixed size (reported as -1), the parent measures instead.
        if (widthSpecMode == MeasureSpec.EXACTLY
                && heightSpecMode != MeasureSpec.EXACTLY
                && dWidth > 0 && dHeight > 0) {
            int widthSpecSize =  MeasureSpec.getSize(widthMeasureSpec);
            // A 200x100 drawable in a 300 px wide view gives 100/200*300 = 150 px. The cast drops
            // any fraction.
            int heightSpecSize =  (int) ((double)dHeight/dWidth * widthSpecSize);
            setMeasuredDimension(widthSpecSize, heightSpecSize);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
