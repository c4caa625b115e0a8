/*
 * Network image view drawn inside a circle. The circle path is rebuilt whenever the size changes,
 * and every draw of the parent view is clipped to it.
 */
package com.velnotix.neighborhood.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * Avatar image: a NetworkCompatImageView drawn inside the largest circle that fits the view.
 */
public class RoundedNetworkImageView extends NetworkCompatImageView {
    private final Path clipPath = new Path();

    public RoundedNetworkImageView(Context context) {
        super(context);
    }

    public RoundedNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath.reset();
        // Centered, with a radius of half the shorter side; for example, 100 x 80 gives center
        // (50, 40) and radius 40.
        clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving and restoring keeps the clip to the parent's drawing, so later drawing on this
        // canvas is not cut to the circle.
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
