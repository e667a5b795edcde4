package com.dalnolin.mediakit.gl2;

import android.util.Size;

/** Scale factors of one size against another. */
public final class SizeRatios {
    private SizeRatios() {
    }

    /** Mode 0: {a.width / b.width, a.height / b.height}. */
    public static float[] computeRatios(int mode, Size a, Size b) {
        return new float[]{(float) a.getWidth() / b.getWidth(), (float) a.getHeight() / b.getHeight()};
    }
}
