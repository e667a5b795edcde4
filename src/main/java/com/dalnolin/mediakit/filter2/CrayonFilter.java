/*
 * Sets up a ShaderProgram from the base vertex shader and its own fragment shader, and pushes two
 * extra uniforms each time attributes are enabled: a step of one over the frame width and height,
 * and the constant 2.0. The step is read from frameSize, which only onSizeChanged sets, so
 * onSizeChanged must run before enableAttributes or getWidth() throws a NullPointerException.
 */
package com.dalnolin.mediakit.filter2;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Size;

import com.dalnolin.mediakit.R;
import com.dalnolin.mediakit.base.ShaderProgram;

import java.nio.FloatBuffer;

public class CrayonFilter extends ShaderProgram {
    public Size frameSize;
    public CrayonFilter(Resources resources){
        super(resources, R.raw.base_vert, R.raw.magic_crayon_frag);
    }

    @Override
    public void onSizeChanged(Size viewSize, Size frameSize) {
        super.onSizeChanged(viewSize, frameSize);
        this.frameSize = frameSize;
    }

    @Override
    public void enableAttributes() {
        super.enableAttributes();
        // A 1280x720 frame gives the vec2 (1/1280, 1/720), about (0.00078, 0.00139); a zero
        // dimension yields Infinity rather than an exception.
        GLES20.glUniform2fv(findLocation(decode(0, 16, 3255)), 1,
                FloatBuffer.wrap(new float[]{1f / frameSize.getWidth(), 1f / frameSize.getHeight()}));
        GLES20.glUniform1f(findLocation(decode(16, 24, 3)), 2.0f);
    }
    /* XOR-encoded string table */
    private static short[] encodedChars = new short[]{3268, 3294, 3289, 3280, 3291, 3282, 3300, 3267, 3282, 3271, 3320, 3281, 3281, 3268, 3282, 3267, 112, 119, 113, 102, 109, 100, 119, 107};

    /**
     * Builds end - start chars, char i being encodedChars[start + i] XOR key, with end exclusive.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for(int i = 0; i < end - start; ++i) {
            chars[i] = (char)(encodedChars[start + i] ^ key);
        }
        return new String(chars);
    }
}
