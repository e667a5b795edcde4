/*
 * Adds one extra bitmap texture to the base shader pipeline and wires it into a fragment shader
 * sampler. The constructor decodes the bitmap, build turns it into a GL texture once, bindTexture
 * places it on unit 3 and points the sampler at that unit, unbindTexture clears unit 3, and
 * release deletes it. If build has not run, the slot stays -1 and binding quietly skips the extra
 * texture.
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

public class FragrantFilter extends ShaderProgram {
    public Bitmap fragrantMap;
    /**
     * A single slot; -1 means build has not created the texture yet.
     */
    public int[] textureIds = new int[1];

    public FragrantFilter(Resources resources){
        super(resources, R.raw.base_vert, R.raw.magic_fragrant_frag);
        fragrantMap = BitmapFactory.decodeResource(resources, R.drawable.fragrant_map);
        Arrays.fill(textureIds, -1);
    }

    @Override
    public void bindTexture(int bitTextureId) {
        super.bindTexture(bitTextureId);
        for (int i=0; i<textureIds.length; i++){
            if (textureIds[i] != -1){
                // Unit numbers start at 3, so slot 0 uses GL_TEXTURE3.
                int id = 3 + i;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + id);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
                // Appends i + 1 to the 17-char decoded prefix, so the sampler name ends in "1",
                // and gives it unit 3.
                GLES20.glUniform1i(findLocation(decode(0, 17, 5198) + (i+1)), id);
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
                // Makes unit 0 the active unit again after clearing unit 3.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }
        }
    }

    @Override
    public void release() {
        super.release();
        // Deletes as many textures as there are slots, here one.
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
    }

    @Override
    public void build() {
        super.build();
        for (int i=0; i<textureIds.length; i++){
            // Only loads when the slot is empty, so calling build twice does not upload the bitmap
            // twice.
            if (textureIds[i] == -1){
                textureIds[i] = GlUtils.loadTexture(fragrantMap, -1, true);
            }
        }
    }
    /* XOR-encoded string table */
    private static short[] encodedChars = new short[]{5159, 5152, 5182, 5179, 5178, 5127, 5155, 5167, 5161, 5163, 5146, 5163, 5174, 5178, 5179, 5180, 5163};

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
