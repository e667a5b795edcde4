/*
 * Runs the base vertex shader with a fragment shader that samples one extra bitmap next to the
 * input texture. The bitmap is decoded once in the constructor, uploaded to GL by build, bound to
 * unit 3 and tied to its sampler by bindTexture, unbound by unbindTexture and deleted by release.
 * Until build has run, the slot still holds -1 and bindTexture skips it, so the shader gets no
 * extra texture.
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

public class EmotionFilter extends ShaderProgram {
    public Bitmap emotionMap;
    /**
     * One slot per extra bitmap; -1 means the texture has not been created yet.
     */
    public int[] textureIds = new int[1];

    public EmotionFilter(Resources resources) {
        super(resources, R.raw.base_vert, R.raw.magic_emotion_frag);
        emotionMap = BitmapFactory.decodeResource(resources, R.drawable.emotion_map);
        Arrays.fill(textureIds, -1);
    }

    @Override
    public void bindTexture(int bitTextureId) {
        super.bindTexture(bitTextureId);
        for (int i = 0; i < textureIds.length; i++) {
            if (textureIds[i] != -1) {
                // Extra textures start at unit 3, so slot i uses GL_TEXTURE3 + i and units 0 to 2
                // are not touched here.
                int id = i + 3;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + id);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
                // The sampler is found by appending i + 1 to the decoded 17-char prefix, so slot 0
                // ends in "1", and it receives the unit number, not the texture id.
                GLES20.glUniform1i(findLocation(decode(0, 17, 898) + (i + 1)), id);
            }
        }
    }

    @Override
    public void unbindTexture() {
        super.unbindTexture();
        for (int i = 0; i < textureIds.length; i++) {
            if (textureIds[i] != -1) {
                int id = i + 3;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + id);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                // Switches back to GL_TEXTURE0 so that the unit 3 selection does not stay active
                // after this call.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }
        }
    }

    @Override
    public void release() {
        super.release();
        // Count 1 matches the single slot made by build.
        GLES20.glDeleteTextures(1, textureIds, 0);
    }

    @Override
    public void build() {
        super.build();
        for (int i = 0; i < textureIds.length; i++) {
            // Only empty slots are uploaded, so a second build call does not load the bitmap
            // again.
            if (textureIds[i] == -1) {
                textureIds[i] = GlUtils.loadTexture(emotionMap, -1, true);
            }
        }
    }
    /* XOR-encoded string table */
    private static short[] encodedChars = new short[]{1003, 1004, 1010, 1015, 1014, 971, 1007, 995, 997, 999, 982, 999, 1018, 1014, 1015, 1008, 999};

    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for(int i = 0; i < end - start; ++i) {
            chars[i] = (char)(encodedChars[start + i] ^ key);
        }
        return new String(chars);
    }
}
