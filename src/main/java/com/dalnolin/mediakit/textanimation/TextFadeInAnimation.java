/*
 * Fades text in while sliding the quad from one of four sides as progress goes from 0 to 1.
 * uploadMatrix uses its own order. It flips y, then applies the item offset plus the slide, then
 * the size ratios without a flip, then rotation and scale, and uploads the matrix to a uniform
 * named from this class's own table.
 */
package com.dalnolin.mediakit.textanimation;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dalnolin.mediakit.R;
import com.dalnolin.mediakit.gl2.SizeRatios;

public class TextFadeInAnimation extends GlEffect {
    private static short[] ENCODED = {3772, 3716, 3743, 3737, 3716, 3752, 3773, 3771, 3744, 3761};

    public int direction;

    // Decodes an XOR-masked string from ENCODED.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCODED[start + index] ^ key);
        }
        return new String(chars);
    }

    public TextFadeInAnimation(Resources res, int direction) {
        super(res, R.raw.base_vert, R.raw.text_animation_fade_in_frag);
        this.direction = direction;
    }

    @Override
    public void applyFlipBase(float[] mvp) {
        float[] result = SizeRatios.computeRatios(0, viewSize, textSize);
        // No y negation here, because uploadMatrix already flipped y before this runs.
        Matrix.scaleM(mvp, 0, result[0], result[1], 1);
    }

    @Override
    public void applyOffset(float[] mvp, float x, float y) {
        // This runs before applyFlipBase, so the offset is not divided by the size ratios that
        // the base version undoes; y is negated as there, to match the flip that comes first.
        Matrix.translateM(mvp, 0, x * aspect, -y, 0);
        // The slide distance is 1 - progress in unscaled units. For example, progress 0.25 with
        // direction 0 shifts x by -0.75, and progress 1 leaves no shift. Directions 0 and 1 slide
        // along x with opposite signs, 2 and 3 along y. Any other value gives no slide.
        if (direction == 0) {
            Matrix.translateM(mvp, 0, -(1.0f - progress), 0, 0);
        }
        else if (direction == 1) {
            Matrix.translateM(mvp, 0, 1.0f - progress, 0, 0);
        } else if (direction == 2) {
            Matrix.translateM(mvp, 0, 0, -(1.0f - progress), 0);
        } else if (direction == 3) {
            Matrix.translateM(mvp, 0, 0, 1.0f - progress, 0);
        }
    }

    @Override
    public void uploadMatrix() {
        float[] tempMatrix = new float[16];
        System.arraycopy(mvpMatrix, 0, tempMatrix, 0, 16);
        float[] mat = params.getItem().getTransform();

        Matrix.scaleM(tempMatrix, 0, 1, -1, 1);
        applyOffset(tempMatrix, mat[0], mat[1]);
        applyFlipBase(tempMatrix);
        applyRotation(tempMatrix, mat[2]);
        applyScale(tempMatrix, mat[3], mat[4]);
        GLES20.glUniformMatrix4fv(findLocation(decode(0, 10, 3785)), 1, false, tempMatrix, 0);
    }
}
