/*
 * Image view that clips its drawing to a rounded rectangle with a 12 dp corner radius, using the
 * view size cached on each layout pass.
 */
package com.pd.ScreenRecording.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.blankj.utilcode.util.SizeUtils;

public class RoundCornerImageView extends AppCompatImageView {

    private float width, height;
    private static final int RADIUS = SizeUtils.dp2px(12);

    public RoundCornerImageView(Context context) {
        this(context, null);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cached here so onDraw can build the clip path without reading the size again.
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Views no larger than the radius in either dimension are drawn unclipped, because the
        // opposite corner curves would cross.
        if (width > RADIUS && height > RADIUS) {
            Path path = new Path();
            path.moveTo(12, 0);
            path.lineTo(width - RADIUS, 0);
            // Each corner is a quadratic curve whose control point is the rectangle's own corner,
            // bending from one edge onto the next.
            path.quadTo(width, 0, width, RADIUS);
            path.lineTo(width, height - RADIUS);
            path.quadTo(width, height, width - RADIUS, height);
            path.lineTo(RADIUS, height);
            path.quadTo(0, height, 0, height - RADIUS);
            path.lineTo(0, RADIUS);
            path.quadTo(0, 0, RADIUS, 0);
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }
}
