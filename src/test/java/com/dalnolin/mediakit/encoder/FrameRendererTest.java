package com.dalnolin.mediakit.encoder;

import static org.junit.Assert.assertEquals;

import android.opengl.Matrix;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the compositor places a frame in the output: whole, undistorted, turned by the item's rotation. */
@RunWith(RobolectricTestRunner.class)
public class FrameRendererTest {
    private static float[] corner(float[] m) {
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, m, 0, new float[]{1, 1, 0, 1}, 0);
        return out;
    }

    @Test
    public void landscapeFrameIsLetterboxedInAPortraitOutput() {
        float[] c = corner(FrameRenderer.fitMatrix(new Size(1920, 1080), new Size(1080, 1920), 0, false, false));
        assertEquals(1f, c[0], 1e-4);
        assertEquals(0.3164f, c[1], 1e-4);
    }

    @Test
    public void quarterTurnFillsTheSwappedOutputAndFlipsMirror() {
        float[] c = corner(FrameRenderer.fitMatrix(new Size(1920, 1080), new Size(1080, 1920), 90, false, true));
        // Mirrored, then turned clockwise, the top-right corner comes back top-right (unmirrored it
        // would land bottom-right), and the frame fills the output.
        assertEquals(1f, c[0], 1e-4);
        assertEquals(1f, c[1], 1e-4);
    }
}
