/*
 * Combines the base vertex shader with a fragment shader that reads one extra bitmap and a float
 * uniform. The bitmap is decoded in the constructor and uploaded by build, then each bindTexture
 * binds it on unit 3, points the sampler ending in "1" at that unit and sets the float to 1.0.
 * unbindTexture clears unit 3 and reselects unit 0, and release deletes the texture.
 */
package com.dalnolin.mediakit.filter2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.dalnolin.mediakit.R;
import com.dalnolin.mediakit.base.ShaderProgram;
import com.dalnolin.mediakit.gl2.GlUtils;

import java.util.Arrays;

public class PixarFilter extends ShaderProgram {
    public Bitmap pixarCurves;
    /**
     * Single slot; -1 until build creates the texture.
     */
    public int[] textureIds = new int[1];

    public PixarFilter(Resources resources){
        super(resources, R.raw.base_vert, R.raw.magic_pixar_frag);
        pixarCurves = BitmapFactory.decodeResource(resources, R.drawable.pixar_curves);
        Arrays.fill(textureIds, -1);
    }

    @Override
    public void bindTexture(int bitTextureId) {
        super.bindTexture(bitTextureId);
        for (int i=0; i<textureIds.length; i++){
            if (textureIds[i] != -1){
                // Slot 0 uses GL_TEXTURE3.
                int id = 3 + i;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + id);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
                // The decoded prefix plus "1" gives the sampler, set to unit 3.
                GLES20.glUniform1i(findLocation(decode(0, 17, 8050) + (i+1)), id);
            }
        }
        // Set after the loop on every bind, even if the slot is still -1; the 8-char string is
        // read from entries 17 to 24.
        GLES20.glUniform1f(findLocation(decode(17, 25, 6342)), 1.0f);
    }

    @Override
    public void unbindTexture() {
        super.unbindTexture();
        for (int i=0; i<textureIds.length; i++){
            if (textureIds[i] != -1){
                int id = 3 + i;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + id);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                // Leaves GL_TEXTURE0 active after clearing unit 3.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }
        }
    }

    @Override
    public void release() {
        super.release();
        // Deletes the one slot.
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
    }

    @Override
    public void build() {
        super.build();
        for (int i=0; i<textureIds.length; i++){
            if (textureIds[i] == -1){
                // Uploads only when the slot is empty, so build can be called again without a
                // second upload.
                textureIds[i] = GlUtils.loadTexture(pixarCurves, -1, true);
            }
        }
    }
    /* XOR-encoded string table */
    private static short[] encodedChars = new short[]{7963, 7964, 7938, 7943, 7942, 7995, 7967, 7955, 7957, 7959, 7974, 7959, 7946, 7942, 7943, 7936, 7959, 6325, 6322, 6324, 6307, 6312, 6305, 6322, 6318};

    /**
     * Returns end - start chars, char i being encodedChars[start + i] XOR key.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for(int i = 0; i < end - start; ++i) {
            chars[i] = (char)(encodedChars[start + i] ^ key);
        }
        return new String(chars);
    }
}
