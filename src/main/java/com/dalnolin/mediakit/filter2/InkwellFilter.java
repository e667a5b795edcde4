/*
 * Binds a single extra bitmap as a second texture for its fragment shader, on top of the base
 * vertex shader. The constructor decodes the bitmap, build uploads it once, bindTexture attaches
 * it to unit 3 and sets the matching sampler, unbindTexture clears that unit and restores unit 0,
 * and release deletes the texture. Before build, the slot is -1 and bindTexture leaves the sampler
 * unset.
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

public class InkwellFilter extends ShaderProgram {
    public Bitmap inkwellMap;
    /**
     * Single slot; -1 is the marker for a texture that has not been created.
     */
    public int[] textureIds = new int[1];

    public InkwellFilter(Resources resources){
        super(resources, R.raw.base_vert, R.raw.magic_inkwell_frag);
        inkwellMap = BitmapFactory.decodeResource(resources, R.drawable.inkwellmap);
        Arrays.fill(textureIds, -1);
    }

    @Override
    public void bindTexture(int bitTextureId) {
        super.bindTexture(bitTextureId);
        for (int i=0; i<textureIds.length; i++){
            if (textureIds[i] != -1){
                // Slot 0 maps to GL_TEXTURE3, leaving units 0 to 2 untouched.
                int id = 3 + i;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + id);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
                // The 17-char decoded prefix plus "1" names the sampler, which receives unit 3.
                GLES20.glUniform1i(findLocation(decode(0, 17, 6049) + (i+1)), id);
            }
        }
    }

    @Override
    public void unbindTexture() {
        super.unbindTexture();
        for (int i=0; i<textureIds.length; i++){
            if (textureIds[i] != -1){
                int id = 3 + i;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + id);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                // Restores GL_TEXTURE0 as the active unit after clearing unit 3.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }
        }
    }

    @Override
    public void release() {
        super.release();
        // Count equals the slot count, one here.
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
    }

    @Override
    public void build() {
        super.build();
        for (int i=0; i<textureIds.length; i++){
            // Skips the upload when the slot already holds a texture, so build is safe to repeat.
            if (textureIds[i] == -1){
                textureIds[i] = GlUtils.loadTexture(inkwellMap, -1, true);
            }
        }
    }
    /* XOR-encoded string table */
    private static short[] encodedChars = new short[]{6088, 6095, 6097, 6100, 6101, 6120, 6092, 6080, 6086, 6084, 6133, 6084, 6105, 6101, 6100, 6099, 6084};

    /**
     * Builds end - start chars, char i being encodedChars[start + i] XOR key.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for(int i = 0; i < end - start; ++i) {
            chars[i] = (char)(encodedChars[start + i] ^ key);
        }
        return new String(chars);
    }
}
