package com.dalnolin.mediakit.textanimation;

import android.graphics.Bitmap;
import android.util.Size;

/**
 * A laid-out text: its bitmap and sizes, and per-character boxes (left, top, right, bottom in
 * bitmap pixels, four floats each) for the text and for its line metrics.
 */
public class TextLayout {
    private final Bitmap bitmap;
    private final Size textSize;
    private final float[] textOrigin;
    private final Size canvasSize;
    private final float[] lineMetrics;

    public TextLayout(Bitmap bitmap, Size textSize, float[] textOrigin, Size canvasSize, float[] lineMetrics) {
        this.bitmap = bitmap;
        this.textSize = textSize;
        this.textOrigin = textOrigin;
        this.canvasSize = canvasSize;
        this.lineMetrics = lineMetrics;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Size getTextSize() {
        return textSize;
    }

    public float[] getTextOrigin() {
        return textOrigin;
    }

    public Size getCanvasSize() {
        return canvasSize;
    }

    public float[] getLineMetrics() {
        return lineMetrics;
    }
}
