/*
 * Sets up a wipe-in text effect from the shared base vertex shader and a wipe-in fragment shader.
 * Each enableAttributes call, after the base attributes are enabled, sends the constructor's mode
 * to an int uniform named from this class's table, letting the shader choose the wipe variant.
 */
package com.dalnolin.mediakit.textanimation;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.dalnolin.mediakit.R;

public class TextWipeInAnimation extends GlEffect {
    private static short[] ENCODED = {4289, 4300, 4311, 4288, 4294, 4305, 4300, 4298, 4299};

    public int mode;

    // Decodes an XOR-masked string from ENCODED.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCODED[start + index] ^ key);
        }
        return new String(chars);
    }

    public TextWipeInAnimation(Resources res, int anim) {
        super(res, R.raw.base_vert, R.raw.text_animation_wipe_in_frag);
        this.mode = anim;
    }

    @Override
    public void enableAttributes() {
        super.enableAttributes();
        // Sent on every enableAttributes call, so a change to mode takes effect on the next one.
        GLES20.glUniform1i(findLocation(decode(0, 9, 4261)), mode);
    }
}
