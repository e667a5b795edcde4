/*
 * Draws one external texture over the whole viewport through a built-in shader pair: positions
 * pass through unchanged while texture coordinates are multiplied by the SurfaceTexture's matrix.
 * The texture target is fixed at construction and used to bind and unbind the texture on unit 0.
 * drawTexture sets uniforms, attributes and binding, draws, and then clears the bindings it made.
 */
package com.dalnolin.mediakit.preview;

import android.opengl.GLES20;

import com.dalnolin.mediakit.base.ShaderProgram;

/**
 * Draws an external (OES) texture, such as a decoder's SurfaceTexture, on the full quad through
 * the SurfaceTexture's transform matrix.
 */
public class OesTextureProgram extends ShaderProgram {
    private static final String VERTEX = "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uSTMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
            + "}\n";
    /**
     * samplerExternalOES needs this extension line, and it must come first in the shader.
     */
    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    private final int target;

    public OesTextureProgram(int target) {
        super(VERTEX, FRAGMENT);
        this.target = target;
    }

    public void drawTexture(int texId, float[] stMatrix) {
        useProgram();
        GLES20.glUniformMatrix4fv(findLocation("uSTMatrix"), 1, false, stMatrix, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, getVertexBuffer());
        int position = findLocation("aPosition");
        int coord = findLocation("aTextureCoord");
        GLES20.glEnableVertexAttribArray(position);
        // Vertices are interleaved as 3 position floats then 2 texture floats, 5 x 4 = 20 bytes
        // each, so texture coordinates start at byte 12.
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 20, 0);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 20, 12);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texId);
        GLES20.glUniform1i(findLocation("sTexture"), 0);
        // Four vertices in a triangle strip make the full quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinding and disabling afterwards keeps this program's attribute and texture state from
        // leaking into the next draw.
        GLES20.glBindTexture(target, 0);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coord);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
}
