/*
 * Sharpening pass that hands the frame width, height and a strength, which starts at 0, to its
 * fragment shader as float uniforms.
 */
package com.dalnolin.mediakit.filter4;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Size;

import com.dalnolin.mediakit.R;
import com.dalnolin.mediakit.base.ShaderProgram;

public class SharpenFilter extends ShaderProgram {
    /**
     * bindTexture reads this, so onSizeChanged must run before the first bind.
     */
    public Size frameSize;
    public float strength = 0f;

    public SharpenFilter(Resources res) {
        super(res, R.raw.base_vert, R.raw.color_adjust_sharp_frag);
    }

    /**
     * Takes effect at the next bindTexture.
     */
    public void setStrength(float strength) {
        this.strength = strength;
    }

    @Override public void bindTexture(int texture) {
        super.bindTexture(texture);
        // Each uniform name comes from its own range of encodedChars.
        int wl = findLocation(decodeString(0,10,0x1d4d));
        GLES20.glUniform1f(wl, frameSize.getWidth());
        int hl = findLocation(decodeString(10,21,0xedf));
        GLES20.glUniform1f(hl, frameSize.getHeight());
        int stl = findLocation(decodeString(21,30,0x1f1e));
        GLES20.glUniform1f(stl, strength);
    }

    @Override public void onSizeChanged(Size viewSize, Size frameSize) {
        super.onSizeChanged(viewSize, frameSize);
        this.frameSize = frameSize;
    }
    // XOR-encoded string constants
    private static short [] encodedChars = {7460,7456,7468,7466,7464,7450,7460,7465,7481,7461,3766,3762,3774,3768,3770,3735,3770,3766,3768,3767,3755,8055,8048,8042,8059,8048,8045,8055,8042,8039};private static String decodeString(int start, int end, int key) { char[] chars = new char[end-start];for (int i=0; i<end-start; i++) chars[i] = (char)(key^encodedChars[start+i]); return new String(chars);}
}
