/*
 * Extends the quad drawing with a 2D transform: a translation, a rotation about z and a scale,
 * held in small arrays that the setters change. Nothing reaches GL until uploadMatrix(), which
 * copies the inherited mvpMatrix and applies translate, rotate and scale in that order. It then
 * uploads the result to a matrix uniform looked up through findLocation().
 */
package com.dalnolin.mediakit.filter;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Size;

import com.dalnolin.mediakit.preview.BaseFilter;

public class TransformFilter extends BaseFilter {
    
    public final float[] translation = {0, 0, 0};
    public final float[] rotation = {0, 0, 0};
    public final float[] scale = {1, 1, 1};
    
    public void setTranslation(float x, float y){
        translation[0] = x;
        translation[1] = y;
    }
    
    public void setRotation(float degrees){
        rotation[2] = degrees;
    }
    
    public void setScale(float x, float y){
        // A zero factor becomes 1 so the quad never collapses; for example, setScale(0, 2) stores
        // (1, 2).
        scale[0] = x == 0 ? 1 : x;
        scale[1] = y == 0 ? 1 : y;
    }
    
    @Override
    public void onSizeChanged(Size size, Size fboSize) {
        super.onSizeChanged(size, fboSize);
    }
    
    @Override
    public void uploadMatrix() {
        float[] tempMatrix = new float[16];
        System.arraycopy(mvpMatrix, 0, tempMatrix, 0, 16);
        // With post-multiplication, vertices are scaled first, then rotated, then translated.
        translate(tempMatrix, translation[0], translation[1]);
        rotate(tempMatrix, rotation[2]);
        scale(tempMatrix, scale[0], scale[1]);
        GLES20.glUniformMatrix4fv(
                findLocation(decode(0, 10, 492)), 1, false, tempMatrix, 0);
    }
    
    public void translate(float[] tempMatrix, float x, float y) {
        if(0 != x || 0 != y)
            Matrix.translateM(tempMatrix, 0, (2 * x - 1) * aspect, -(2 * y - 1), 0);
    }
    
    public void rotate(float[] tempMatrix, float degrees) {
        if(degrees != 0)
            Matrix.rotateM(tempMatrix, 0, -degrees, 0f, 0f, 1f);
    }
    
    public void scale(float[] tempMatrix, float sx, float sy) {
        // x is multiplied by aspect as in the base upload, so a scale of (1, 1) fills the width.
        Matrix.scaleM(tempMatrix, 0, sx * aspect, sy, 1);
    }

    /**
     * Reads this class's own private table, which is separate from the base class's table.
     */
    private static String decode(int start, int end, int xorKey) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++)
            chars[i] = (char) (encodedStrings[start + i] ^ xorKey);
        return new String(chars);
    }

    private static short[] encodedStrings = {409, 417, 442, 444, 417, 397, 408, 414, 389, 404};
}
