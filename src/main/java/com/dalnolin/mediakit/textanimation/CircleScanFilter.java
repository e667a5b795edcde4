/*
 * Runs a circle-scan text shader and passes one stored integer to a shader uniform each time
 * attributes are bound.
 */
package com.dalnolin.mediakit.textanimation;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.dalnolin.mediakit.R;

public class CircleScanFilter extends GlEffect {
    private static short[] __ENC = {7197, 7228, 7185, 7192, 7181};
    public int texture;

    // XOR-decodes the characters of __ENC between start and end.
    private static String __DECODE(int start, int end, int key) {
        char[] buf = new char[end - start];
        for (int j = 0; j < end - start; j++) {
            buf[j] = (char) (__ENC[start + j] ^ key);
        }
        return new String(buf);
    }

    public CircleScanFilter(Resources res, int texture) {
        super(res, R.raw.base_vert, R.raw.text_animation_circle_scan_frag);
        this.texture = texture;
    }

    @Override
    public void bindAttributes() {
        super.bindAttributes();
        // The value given to the constructor is passed unchanged, after the base attributes are
        // bound.
        GLES20.glUniform1i(findLocation(__DECODE(0, 5, 7272)), this.texture);
    }
}
