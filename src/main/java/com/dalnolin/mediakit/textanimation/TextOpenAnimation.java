/*
 * Sets up an open-style text effect from the shared base vertex shader and an open fragment
 * shader. Each enableAttributes call passes the integer mode given to the constructor to an int
 * uniform after the base attributes are enabled, so the shader picks its variant.
 */
package com.dalnolin.mediakit.textanimation;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.dalnolin.mediakit.R;

public class TextOpenAnimation extends GlEffect {
    private static short[] ENCODED = {6749, 6736, 6745, 6732};

    public int mode;

    // Decodes an XOR-masked string from ENCODED.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCODED[start + index] ^ key);
        }
        return new String(chars);
    }

    public TextOpenAnimation(Resources res, int anim) {
        super(res, R.raw.base_vert, R.raw.text_animation_open_frag);
        this.mode = anim;
    }

    @Override
    public void enableAttributes() {
        super.enableAttributes();
        // Sent on every enableAttributes call, so a change to mode takes effect on the next one.
        GLES20.glUniform1i(findLocation(decode(0, 4, 6697)), mode);
    }
}
