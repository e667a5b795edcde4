/*
 * Drives a fragment shader that samples two extra bitmaps, the first decoded from one drawable and
 * the second from a vignette drawable, plus one float uniform. Array index decides everything
 * downstream: slot i is uploaded by build from maps[i], bound to unit 3 + i, and its sampler name
 * ends in i + 1. bindTexture also sets the float to 1.0 on every call, and release deletes both
 * textures in one call.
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

public class FairyFilter extends ShaderProgram {
    public Bitmap[] maps;
    public int[] textureIds;

    public FairyFilter(Resources resources){
        super(resources, R.raw.base_vert, R.raw.magic_fairy_frag);
        // maps and textureIds share length 2, so index 0 pairs unit 3 with suffix "1" and index 1
        // pairs unit 4 with suffix "2".
        maps = new Bitmap[2];
        textureIds = new int[maps.length];
        maps[0] = BitmapFactory.decodeResource(resources, R.drawable.fairy_map);
        maps[1] = BitmapFactory.decodeResource(resources, R.drawable.vignette_map_new);

        // -1 marks a slot not yet uploaded; both build and bindTexture test for it.
        Arrays.fill(textureIds, -1);
    }

    @Override
    public void bindTexture(int bitTextureId) {
        super.bindTexture(bitTextureId);
        for (int i=0; i<textureIds.length; i++){
            if (textureIds[i] != -1){
                // For i = 1 this selects GL_TEXTURE4.
                int id = 3 + i;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + id);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
                // The decoded prefix plus "1" or "2" names the sampler, which is set to the unit
                // number 3 or 4.
                GLES20.glUniform1i(findLocation(decode(0, 17, 325) + (i+1)), id);
            }
        }
        // Runs after the loop on every bind, even when no texture slot was filled; the string
        // comes from entries 17 to 24 with their own key.
        GLES20.glUniform1f(findLocation(decode(17, 25, 7833)), 1.0f);
    }

    @Override
    public void unbindTexture() {
        super.unbindTexture();
        for (int i=0; i<textureIds.length; i++){
            if (textureIds[i] != -1){
                int id = 3 + i;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + id);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                // Leaves GL_TEXTURE0 active once each extra unit has been cleared.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }
        }
    }

    @Override
    public void release() {
        super.release();
        // Deletes every slot in a single call, length 2 here.
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
    }

    @Override
    public void build() {
        super.build();
        for (int i=0; i<textureIds.length; i++){
            // Skips slots already holding a texture, which makes repeated build calls cheap.
            if (textureIds[i] == -1){
                textureIds[i] = GlUtils.loadTexture(maps[i], -1, true);
            }
        }
    }
    /* XOR-encoded string table */
    private static short[] encodedChars = new short[]{300, 299, 309, 304, 305, 268, 296, 292, 290, 288, 273, 288, 317, 305, 304, 311, 288, 7914, 7917, 7915, 7932, 7927, 7934, 7917, 7921};

    /**
     * char i is encodedChars[start + i] XOR key; end is exclusive, so decode(17, 25, k) yields 8
     * chars.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for(int i = 0; i < end - start; ++i) {
            chars[i] = (char)(encodedChars[start + i] ^ key);
        }
        return new String(chars);
    }

}
