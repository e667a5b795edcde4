/*
 * Draws one text quad with a shader and feeds it an animation progress value and a placement
 * matrix. setParams (or its two aliases) and onSizeChanged must run before uploadMatrix: it reads
 * the item's transform from params and the view and text sizes. bindTexture sends progress as a
 * float uniform after the base binding. uploadMatrix copies the base mvpMatrix and applies four
 * steps from the item's transform: flip with size ratios, offset (indices 0 and 1), rotation
 * (index 2) and scale (indices 3 and 4). It then uploads the result as a 4x4 uniform.
 */
package com.dalnolin.mediakit.textanimation;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Size;

import com.dalnolin.mediakit.base.ShaderProgram;
import com.dalnolin.mediakit.gl2.SizeRatios;
import com.dalnolin.mediakit.render.models.TextItem;

public abstract class GlEffect extends ShaderProgram {
    /**
     * Character codes that decode turns into uniform names; each call XORs the slice from start
     * (inclusive) to end (exclusive) with its key.
     */
    private static short[] ENCODED = {7747, 7782, 7748, 7769, 7761, 7748, 7763, 7749, 7749, 4027, 3971, 3992, 3998, 3971,
            4015, 4026, 4028, 4007, 4022};

    public QuadData params;
    /**
     * Starts at 0 and only reaches the shader on the next bindTexture, so a setProgress call
     * between binds has no visible effect until then.
     */
    public float progress = 0;
    public Size viewSize;
    public Size textSize;

    // Decodes an XOR-masked string from ENCODED.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCODED[start + index] ^ key);
        }
        return new String(chars);
    }

    public GlEffect() {
        super();
    }

    public GlEffect(Resources res, int vert, int frag) {
        super(res, vert, frag);
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    @Override
    public void bindTexture(int textureUnit) {
        super.bindTexture(textureUnit);
        // The progress uniform is set after the base binding, so it applies to the program that
        // binding left in use.
        GLES20.glUniform1f(findLocation(decode(0, 9, 7734)), progress);
    }

    @Override
    public void onSizeChanged(Size size, Size textSize) {
        super.onSizeChanged(size, textSize);
        // Kept for applyFlipBase and applyOffset; both are null until the first size change.
        this.viewSize = size;
        this.textSize = textSize;
    }

    public void setParams(QuadData params) {
        this.params = params;
        // Both fields always point at the same object, whichever of the three setters is used.
        this.quadData = params;
    }

    /** The subclasses' name for params; all three setters store the same data. */
    public QuadData quadData;

    public void setQuadData(QuadData quadData) {
        setParams(quadData);
    }

    public void setGeometry(QuadData quadData) {
        setParams(quadData);
    }

    /**
     * Holds the arrays it is given rather than copies, so later changes to the caller's arrays
     * show through here.
     */
    public static class QuadData {
        public final float[] transform;
        public final float[] offsets;
        public final int width;
        public final int height;
        public final int viewWidth;
        public final int viewHeight;
        public final TextItem item;

        public QuadData(TextItem item, int width, int height, float[] offsets, int viewWidth, int viewHeight, float[] transform) {
            this.item = item;
            this.width = width;
            this.height = height;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.offsets = offsets;
            this.transform = transform;
        }

        public float[] getTransform2() {
            return transform;
        }

        // The per-quad subclasses' names: vertices = offsets, texCoords = transform2,
        // tex size = view size.
        public float[] getVertices() {
            return offsets;
        }

        public float[] getTexCoords() {
            return transform;
        }

        public int getTexWidth() {
            return viewWidth;
        }

        public int getTexHeight() {
            return viewHeight;
        }

        public int getViewHeight() {
            return viewHeight;
        }

        public int getViewWidth() {
            return viewWidth;
        }

        public float[] getOffsets() {
            return offsets;
        }

        public int getHeight() {
            return height;
        }

        public TextItem getItem() {
            return item;
        }

        public int getWidth() {
            return width;
        }
    }


    public void applyRotation(float[] baseMatrix, float angle) {
        // A zero angle skips the rotation. rotateM takes degrees and turns about the z axis.
        if (angle != 0) {
            Matrix.rotateM(baseMatrix, 0, -angle, 0, 0, 1);
        }
    }

    public void applyScale(float[] baseMatrix, float scaleX, float scaleY) {
        // The x scale is multiplied by the base class's aspect, e.g. scaleX 1 with aspect 1.5
        // gives 1.5.
        Matrix.scaleM(baseMatrix, 0, scaleX * aspect, scaleY, 1);
    }

    public void applyFlipBase(float[] baseMatrix) {
        float[] result = SizeRatios.computeRatios(0, viewSize, textSize);
        // Negating the y ratio flips the quad vertically while sizing it by the ratios.
        Matrix.scaleM(baseMatrix, 0, result[0], -result[1], 1);
    }

    public void applyOffset(float[] baseMatrix, float offsetX, float offsetY) {
        if (offsetX != 0 || offsetY != 0) {
            float[] result = SizeRatios.computeRatios(0, viewSize, textSize);
            // The translation is applied after the ratio scale, so dividing by the ratio cancels
            // it. For example, offset 0.2 with ratio 0.5 becomes 0.4, which the scale brings back
            // to 0.2. The negated y likewise cancels the flip's negative y ratio.
            float resultX = offsetX / result[0];
            float resultY = offsetY / result[1];

            Matrix.translateM(baseMatrix, 0, resultX * aspect, -resultY, 0);
        }
    }


    @Override
    public void uploadMatrix() {
        // Works on a copy so mvpMatrix stays the same for the next frame.
        float[] tempMatrix = new float[16];
        System.arraycopy(mvpMatrix, 0, tempMatrix, 0, 16);

        float[] mat = params.getItem().getTransform();

        // These calls post-multiply, so vertices meet them in reverse order: scale first, then
        // rotation, then offset, then the ratio flip.
        applyFlipBase(tempMatrix);
        applyOffset(tempMatrix, mat[0], mat[1]);
        applyRotation(tempMatrix, mat[2]);
        applyScale(tempMatrix, mat[3], mat[4]);
        GLES20.glUniformMatrix4fv(findLocation(decode(9, 19, 4046)), 1, false, tempMatrix, 0);
    }
}
