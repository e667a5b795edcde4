/*
 * Owns one offscreen framebuffer and its colour texture: setup creates both on the GL thread, bind
 * directs drawing into them, the texture id is then read by later passes, and release deletes
 * them.
 */
package com.dalnolin.mediakit.preview;

import android.opengl.GLES20;

/**
 * A render target: a framebuffer with one RGBA colour texture of the set size.
 */
public class DrawParams {
    private final int[] framebuffer = {0};
    private final int[] texture = {0};
    private int width, height;

    /** GL thread. Allocates the framebuffer and its texture at w x h. */
    public void setup(int w, int h) {
        width = w;
        height = h;
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        // Null data allocates the texture without contents, so it holds undefined pixels until
        // first drawn into.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture[0], 0);
        // Unbinding leaves the default framebuffer current, so drawing after setup goes to the
        // screen until bind is called.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Makes this the draw target, with the viewport on its whole texture. */
    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glViewport(0, 0, width, height);
    }

    public int getTextureId() {
        // 0 before setup and after release.
        return texture[0];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void release() {
        // Ids are zeroed after deletion, so a second release does nothing.
        if (framebuffer[0] != 0) {
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
            framebuffer[0] = 0;
        }
        if (texture[0] != 0) {
            GLES20.glDeleteTextures(1, texture, 0);
            texture[0] = 0;
        }
    }
}
