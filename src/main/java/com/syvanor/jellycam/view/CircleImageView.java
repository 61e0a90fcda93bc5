/*
 * ImageView whose normal drawing is clipped to the largest circle centred in the view.
 */
package com.syvanor.jellycam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image clipped to a circle.
 */
public class CircleImageView extends ImageView {
    /**
     * Reused and reset on every draw, so drawing allocates no new path.
     */
    private final Path mClip = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        mClip.reset();
        // In a 200x100 view, the circle is centred at (100, 50) with radius 50.
        mClip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        // save and restore limit the clip to this draw.
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
