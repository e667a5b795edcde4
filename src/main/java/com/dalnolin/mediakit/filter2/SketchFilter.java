/*
 * Sets up a ShaderProgram from the base vertex shader and its own fragment shader and adds one
 * vec2 uniform, one over the frame width and height, on each enableAttributes. The size is read
 * from frameSize, which only onSizeChanged assigns, so onSizeChanged must run first or the
 * getWidth() call throws a NullPointerException.
 */
package com.dalnolin.mediakit.filter2;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Size;

import com.dalnolin.mediakit.R;
import com.dalnolin.mediakit.base.ShaderProgram;

import java.nio.FloatBuffer;

public class SketchFilter extends ShaderProgram {
    public Size frameSize;
    public SketchFilter(Resources resources){
        super(resources, R.raw.base_vert, R.raw.magic_sketch_frag);
    }

    @Override
    public void onSizeChanged(Size viewSize, Size frameSize) {
        super.onSizeChanged(viewSize, frameSize);
        // Kept for enableAttributes; the view size is not stored.
        this.frameSize = frameSize;
    }

    @Override
    public void enableAttributes() {
        super.enableAttributes();
        // A 1920x1080 frame gives (1/1920, 1/1080), about (0.00052, 0.00093); a zero dimension
        // gives Infinity rather than an exception.
        GLES20.glUniform2fv(findLocation(decode(0, 16, 6101)), 1,
                FloatBuffer.wrap(new float[]{1f / frameSize.getWidth(), 1f / frameSize.getHeight()}));
    }
    /* XOR-encoded string table */
    private static short[] encodedChars = new short[]{6054, 6076, 6075, 6066, 6073, 6064, 6022, 6049, 6064, 6053, 6042, 6067, 6067, 6054, 6064, 6049};

    /**
     * Returns end - start chars, each encodedChars[start + i] XOR key.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for(int i = 0; i < end - start; ++i) {
            chars[i] = (char)(encodedChars[start + i] ^ key);
        }
        return new String(chars);
    }
}
