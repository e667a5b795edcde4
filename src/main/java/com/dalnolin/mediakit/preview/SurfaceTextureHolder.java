/*
 * Wraps one SurfaceTexture made on the texture name the caller passes in, and forwards listener,
 * update, transform and release calls to it; getTarget always reports the external OES target.
 */
package com.dalnolin.mediakit.preview;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;

/**
 * The SurfaceTexture that a decoder writes into, bound to an external (OES) texture.
 */
public class SurfaceTextureHolder {
    private final SurfaceTexture surfaceTexture;

    public SurfaceTextureHolder(int texId) {
        surfaceTexture = new SurfaceTexture(texId);
    }

    public void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
        surfaceTexture.setOnFrameAvailableListener(listener);
    }

    public int getTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * Latches the newest producer frame into the texture; SurfaceTexture needs this on the thread
     * whose GL context owns that texture.
     */
    public void updateTexImage() {
        surfaceTexture.updateTexImage();
    }

    public void getTransformMatrix(float[] matrix) {
        surfaceTexture.getTransformMatrix(matrix);
    }

    public void release() {
        surfaceTexture.release();
    }
}
