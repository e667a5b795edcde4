/*
 * Adds a second texture, read from a resource, and a float uniform to a ShaderProgram. build loads
 * the texture through ResourceReader.loadTexture using the subclass's getResourceId, then runs the
 * superclass build. bindTexture puts that texture on unit 3 and sets its sampler and the scale
 * uniform. unbindTexture clears unit 3 and makes unit 0 active again, and release deletes the
 * texture.
 */
package com.dalnolin.mediakit.filter3;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.dalnolin.mediakit.base.ShaderProgram;
import com.dalnolin.mediakit.gl2.ResourceReader;

public abstract class TextureFilter extends ShaderProgram {
    /**
     * Each entry is a character XORed with a key; decode reads a slice of it.
     */
    private static short[] keyTable = new short[]{8056, 8025, 8040, 8053, 8057, 8056, 8063, 8040, 8018, 7996, 7319, 7346, 7312, 7309, 7301, 7312, 7303, 7313, 7313};

    /**
     * Builds a string of end - start characters, where each one is the table entry at start +
     * index XORed with key; decode(0, 10, k) yields 10 characters.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[(end - start)];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (keyTable[start + index] ^ key);
        }
        return new String(chars);
    }

    public final Resources resources;
    /**
     * Stays 0 until setScale is called, and is sent as a uniform on every bind.
     */
    public float scale;
    /**
     * One-element array so it can be passed straight to glDeleteTextures; -1 means no texture, and
     * then bindTexture and unbindTexture skip the unit-3 steps.
     */
    public int[] textureHandle = {-1};

    public TextureFilter(Resources resources) {
        this.resources = resources;
    }

    public abstract int getResourceId();

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public void bindTexture(int mul) {
        super.bindTexture(mul);
        if (this.textureHandle[0] != -1) {
            // The sampler uniform below is set to 3 to match GL_TEXTURE3, so both must change
            // together.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureHandle[0]);
            GLES20.glUniform1i(findLocation(decode(0, 10, 7949)), 3);
        }
        // Set whether or not a texture is held, so the scale uniform is always updated.
        GLES20.glUniform1f(findLocation(decode(10, 19, 7394)), this.scale);
    }

    public void setTextureId(int textureId) {
        this.textureHandle[0] = textureId;
    }

    @Override
    public void unbindTexture() {
        super.unbindTexture();
        if (this.textureHandle[0] != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            // Unit 0 is made active again so that later binds do not land on unit 3.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    @Override
    public void release() {
        super.release();
        GLES20.glDeleteTextures(1, this.textureHandle, 0);
    }

    @Override
    public void build() {
        // The texture handle is stored before the superclass build runs.
        setTextureId(ResourceReader.loadTexture(this.resources, getResourceId()));
        super.build();
    }
}
