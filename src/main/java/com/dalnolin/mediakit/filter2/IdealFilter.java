/*
 * Feeds a fragment shader two extra bitmaps, one from its own drawable and one from a vignette
 * drawable, along with a float uniform. The arrays are index-aligned: build uploads idealMaps[i]
 * into textureIds[i], bindTexture binds that texture on unit 3 + i and points the sampler ending
 * in i + 1 at it, then sets the float to 1.0. unbindTexture clears units 3 and 4, and release
 * deletes both.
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

public class IdealFilter extends ShaderProgram {
    public Bitmap[] idealMaps;
    public int[] textureIds;

    public IdealFilter(Resources resources){
        super(resources, R.raw.base_vert, R.raw.magic_ideal_frag);
        // The array length, 2, sets the size of textureIds and so the units used, 3 and 4.
        idealMaps = new Bitmap[2];
        textureIds = new int[idealMaps.length];
        idealMaps[0] = BitmapFactory.decodeResource(resources, R.drawable.ideal_map);
        idealMaps[1] = BitmapFactory.decodeResource(resources, R.drawable.vignette_map);

        // Both slots begin at -1, meaning not uploaded.
        Arrays.fill(textureIds, -1);
    }

    @Override
    public void bindTexture(int bitTextureId) {
        super.bindTexture(bitTextureId);
        for (int i=0; i<textureIds.length; i++){
            if (textureIds[i] != -1){
                // Slot 0 uses unit 3, slot 1 unit 4.
                int id = 3 + i;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + id);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
                // The sampler name is the decoded prefix plus "1" or "2", and its value is the
                // unit number, not the GL texture id.
                GLES20.glUniform1i(findLocation(decode(0, 17, 5818) + (i+1)), id);
            }
        }
        // Set on every bind after the texture loop; the 8-char string comes from entries 17 to 24.
        GLES20.glUniform1f(findLocation(decode(17, 25, 3976)), 1.0f);
    }

    @Override
    public void unbindTexture() {
        super.unbindTexture();
        for (int i=0; i<textureIds.length; i++){
            if (textureIds[i] != -1){
                int id = 3 + i;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + id);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                // Returns to GL_TEXTURE0 after each cleared unit so no extra unit stays selected.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }
        }
    }

    @Override
    public void release() {
        super.release();
        // Deletes both slots in one call.
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
    }

    @Override
    public void build() {
        super.build();
        for (int i=0; i<textureIds.length; i++){
            if (textureIds[i] == -1){
                // Uploads only slots still at -1, so repeated builds reuse existing textures.
                textureIds[i] = GlUtils.loadTexture(idealMaps[i], -1, true);
            }
        }
    }
    /* XOR-encoded string table */
    private static short[] encodedChars = new short[]{5843, 5844, 5834, 5839, 5838, 5875, 5847, 5851, 5853, 5855, 5870, 5855, 5826, 5838, 5839, 5832, 5855, 4091, 4092, 4090, 4077, 4070, 4079, 4092, 4064};

    /**
     * char i is encodedChars[start + i] XOR key, with end exclusive.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for(int i = 0; i < end - start; ++i) {
            chars[i] = (char)(encodedChars[start + i] ^ key);
        }
        return new String(chars);
    }
}
