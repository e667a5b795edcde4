/*
 * Clips the image to a rounded rectangle the size of the view before the normal ImageView drawing
 * runs, so the picture's corners are cut away; a radius of zero or less draws a plain ImageView.
 */
package com.ss.android.downloadlib.guide.install;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView drawn inside a rounded rectangle. */
public class ClipImageView extends ImageView {
    /**
     * Path and rectangle are reused on every draw and reset each time, so no objects are allocated
     * inside onDraw.
     */
    private final Path path = new Path();
    private final RectF bounds = new RectF();
    private float radius;

    public ClipImageView(Context context) {
        super(context);
    }

    public ClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRoundRadius(int radius) {
        this.radius = radius;
        // Forces a redraw so the new radius takes effect without waiting for another layout or
        // image change.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius > 0) {
            path.reset();
            // Bounds are rebuilt from the current size on each draw, so a resized view is clipped
            // to its new size; for example a 100 by 60 view with radius 12 gets corners of 12
            // pixels.
            bounds.set(0, 0, getWidth(), getHeight());
            path.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            // The clip must be set before super.onDraw, or the image would already be painted with
            // square corners.
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }
}
