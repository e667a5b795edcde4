/*
 * Fades text quads using a mask texture in which each quad has a fixed alpha from ALPHAS. build
 * calls the base build, draws the mask from the texture rectangles of the current QuadData and
 * uploads it. prepare binds the mask on unit 3 for the shader, unbind clears that unit, and
 * release deletes the texture.
 */
package com.dalnolin.mediakit.textanimation;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.dalnolin.mediakit.R;
import com.dalnolin.mediakit.gl2.GlUtils;

import java.util.Arrays;

public class FadeInFilter extends TexturedQuadFilter {
    private static short[] __ENC = {7428, 7459, 7442, 7439, 7427, 7426, 7429, 7442, 7478, 7451, 7431, 7455, 7446};
    /**
     * Alpha values 0..255, one per quad, reused in cycles of ten.
     */
    public static final int[] ALPHAS = {25, 55, 0, 55, 155, 25, 0, 200, 55, 155};
    public int[] texture;

    // XOR-decodes the characters of __ENC between start and end.
    private static String __DECODE(int start, int end, int key) {
        char[] buf = new char[end - start];
        for (int j = 0; j < end - start; j++) {
            buf[j] = (char) (__ENC[start + j] ^ key);
        }
        return new String(buf);
    }

    public FadeInFilter(Resources res) {
        super(res, R.raw.base_vert, R.raw.text_animation_fade_in_2_frag);
        this.texture = new int[1];
        // -1 marks the mask as not yet uploaded.
        Arrays.fill(this.texture, -1);
    }

    @Override
    public void prepare(int texId) {
        super.prepare(texId);
        if (this.texture[0] != -1) {
            // GL_TEXTURE3, matching the value 3 given to the sampler. Skipped until
            // build() has uploaded the mask.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture[0]);
            GLES20.glUniform1i(findLocation(__DECODE(0, 13, 7543)), 3);
        }
    }

    @Override
    public void unbind() {
        super.unbind();
        if (this.texture[0] != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            // Restores unit 0 as active so later binds are not made on unit 3.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    @Override
    public void release() {
        super.release();
        GLES20.glDeleteTextures(1, this.texture, 0);
    }

    @Override
    public void build() {
        super.build();
        // Paints each quad of the texture area with its own alpha into a mask texture.
        Bitmap bmp = Bitmap.createBitmap(this.quadData.getWidth(), this.quadData.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        for (int i = 0; i < this.quadData.getTexCoords().length; i += 4) {
            // Quad k (each group of four texture values) gets ALPHAS[k % 10]; e.g. quad 12 gets
            // ALPHAS[2] = 0 and stays fully transparent.
            p.setAlpha(ALPHAS[(i / 4) % ALPHAS.length]);
            // Texture values are read as left, top, right, bottom in the bitmap's pixels.
            c.drawRect(new RectF(this.quadData.getTexCoords()[i], this.quadData.getTexCoords()[i + 1], this.quadData.getTexCoords()[i + 2], this.quadData.getTexCoords()[i + 3]), p);
        }
        this.texture[0] = GlUtils.loadTexture(bmp, this.texture[0], true);
    }
}
