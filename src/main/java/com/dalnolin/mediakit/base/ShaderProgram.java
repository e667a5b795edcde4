/*
 * Compiles a GLSL vertex and fragment shader pair into a program, uploads a vertex array into a
 * buffer, and draws one textured quad per call to draw(). build() must run on a thread with a
 * current GL context before draw(), and onSizeChanged() must run before draw() because mvpMatrix
 * starts as all zeros. draw() runs a fixed sequence of overridable steps that share the program
 * handle, the vertex buffer and the location cache. release() deletes every GL object and empties
 * the cache, and build() calls it first, so rebuilding never leaves stale handles.
 */
package com.dalnolin.mediakit.base;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.util.Size;

import com.dalnolin.mediakit.R;
import com.dalnolin.mediakit.gl2.GlUtils;
import com.dalnolin.mediakit.gl2.ResourceReader;
import com.dalnolin.mediakit.preview.DrawParams;

import java.util.HashMap;

public class ShaderProgram {

    // Must be initialized before TAG, which decodes from it
    private static short[] encodedStrings = {150, 141, 138, 133, 140, 145, 142, 195, 142, 130, 151,
            215, 195, 150, 174, 181, 179, 174, 130, 151, 145, 138, 155, 216, 233, 130, 151, 151,
            145, 138, 129, 150, 151, 134, 195, 149, 134, 128, 215, 195, 130, 179, 140, 144, 138,
            151, 138, 140, 141, 216, 233, 130, 151, 151, 145, 138, 129, 150, 151, 134, 195, 149,
            134, 128, 215, 195, 130, 183, 134, 155, 151, 150, 145, 134, 160, 140, 140, 145, 135, 216,
            233, 149, 130, 145, 154, 138, 141, 132, 195, 139, 138, 132, 139, 147, 195, 149, 134, 128,
            209, 195, 149, 183, 134, 155, 151, 150, 145, 134, 160, 140, 140, 145, 135, 216, 233, 149,
            140, 138, 135, 195, 142, 130, 138, 141, 203, 202, 195, 152, 233, 132, 143, 188, 179, 140,
            144, 138, 151, 138, 140, 141, 195, 222, 195, 150, 174, 181, 179, 174, 130, 151, 145, 138,
            155, 195, 201, 195, 130, 179, 140, 144, 138, 151, 138, 140, 141, 216, 233, 149, 183, 134,
            155, 151, 150, 145, 134, 160, 140, 140, 145, 135, 195, 222, 195, 130, 183, 134, 155, 151,
            150, 145, 134, 160, 140, 140, 145, 135, 205, 155, 154, 216, 233, 158, 233, 5191, 5189, 5202,
            5204, 5214, 5188, 5214, 5208, 5209, 5143, 5210, 5202, 5203, 5214, 5186, 5210, 5191, 5143, 5201,
            5211, 5208, 5206, 5187, 5132, 5181, 5185, 5206, 5189, 5198, 5214, 5209, 5200, 5143, 5185, 5202,
            5204, 5125, 5143, 5185, 5219, 5202, 5199, 5187, 5186, 5189, 5202, 5236, 5208, 5208, 5189, 5203,
            5132, 5181, 5186, 5209, 5214, 5201, 5208, 5189, 5210, 5143, 5188, 5206, 5210, 5191, 5211, 5202,
            5189, 5125, 5235, 5143, 5188, 5219, 5202, 5199, 5187, 5186, 5189, 5202, 5132, 5181, 5185, 5208,
            5214, 5203, 5143, 5210, 5206, 5214, 5209, 5151, 5150, 5143, 5196, 5181, 5200, 5211, 5224, 5233,
            5189, 5206, 5200, 5236, 5208, 5211, 5208, 5189, 5143, 5130, 5143, 5187, 5202, 5199, 5187, 5186,
            5189, 5202, 5125, 5235, 5151, 5188, 5219, 5202, 5199, 5187, 5186, 5189, 5202, 5147, 5143, 5185,
            5219, 5202, 5199, 5187, 5186, 5189, 5202, 5236, 5208, 5208, 5189, 5203, 5150, 5132, 5181, 5194,
            5181, 6876, 6896, 6890, 6899, 6907, 6847, 6897, 6896, 6891, 6847, 6904, 6906, 6891, 6847, 6910,
            6891, 6891, 6893, 6902, 6909, 6847, 6896, 6893, 6847, 6890, 6897, 6902, 6905, 6896, 6893, 6898,
            6847, 6899, 6896, 6908, 6910, 6891, 6902, 6896, 6897, 6847, 6905, 6896, 6893, 6847, 9639, 9600,
            9649, 9644, 9632, 9633, 9638, 9649, 477, 492, 467, 463, 469, 456, 469, 467, 466, 6775, 6722, 6771,
            6766, 6754, 6755, 6756, 6771, 6741, 6777, 6777, 6756, 6770, 6491, 6499, 6520, 6526, 6499, 6479,
            6490, 6492, 6471, 6486, 1725, 1676, 1715, 1711, 1717, 1704, 1717, 1715, 1714, 9194, 9183, 9198,
            9203, 9215, 9214, 9209, 9198, 9160, 9188, 9188, 9209, 9199, 4633};

    public String vertexSource, fragmentSource;
    
    /**
     * GL handles stay 0 until build() or setVertices() sets them, and release() puts them back to
     * 0.
     */
    public int program, vertexShader, fragmentShader, vertexBuffer;
    
    /**
     * Four vertices of five floats each: x, y, z, then u, v, which gives a 20-byte stride with
     * texture coordinates at byte offset 12, matching enableAttributes(). The triangle-strip order
     * is top-left, top-right, bottom-left, bottom-right.
     */
    public final static float[] QUAD_VERTICES = new float[] {
            -1, 1, 0, 0, 1,
            1, 1, 0, 1, 1,
            -1, -1, 0, 0, 0,
            1, -1, 0, 1, 0
    };
    public float[] bounds = new float[] {0, 0, 0, 0};
    /**
     * Maps a name to its attribute or uniform location, and -1 misses are cached as well.
     */
    public final HashMap<String, Integer> attribLocations = new HashMap<>();
    public float[] mvpMatrix = new float[16];
    public float[] projectionMatrix = new float[16];
    public float[] modelMatrix = new float[16];
    public float[] viewMatrix = new float[16];
    /**
     * Width divided by height, left at 1 until onSizeChanged().
     */
    public float aspect = 1;
    

    public ShaderProgram() {
        // Uses the embedded sources held in encodedStrings, from index 0 to 203 and from 203 to
        // 351.
        this(decode(0, 203, 227), decode(203, 351, 5175));
    }

    public ShaderProgram(Resources res) {
        this(res, R.raw.base_vert, R.raw.base_frag);
    }

    /**
     * Starts as a reference to the shared static quad array; setVertices() replaces the reference
     * rather than writing into it.
     */
    public float[] vertices = QUAD_VERTICES;
    
    public ShaderProgram(Resources res,int vertexId, int fragmentId) {
        this(ResourceReader.readRawText(res, vertexId),
                ResourceReader.readRawText(res, fragmentId));
    }

    public static String TAG = decode(458, 459, 4728);

    /**
     * Only stores the sources; no GL call happens until build().
     */
    public ShaderProgram(String vertex, String fragment) {
        vertexSource = vertex;
        fragmentSource = fragment;
    }
    
    public void draw(int texture, DrawParams params) {
        // The program must be current first, because glUniform calls apply to the program in use.
        useProgram();
        uploadMatrix();
        bindAttributes();
        prepare(texture);
        drawIndexed();
        unbind();
        unbindAttributes();
    }

    // The names the subclasses override; each defaults to its step above.
    public void prepare(int texture) {
        bindTexture(texture);
    }

    public void unbind() {
        unbindTexture();
    }

    public void bindAttributes() {
        enableAttributes();
    }

    public void unbindAttributes() {
        disableAttributes();
    }

    public void drawIndexed() {
        drawQuad();
    }

    public void scaleMatrix(float[] matrix, float scaleX, float scaleY) {
        // Scales x and y in place and leaves z at 1.
        Matrix.scaleM(matrix, 0, scaleX, scaleY, 1);
    }

    public final void useProgram() {
        GLES20.glUseProgram(program);
    }

    public void unbindTexture() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void drawQuad() {
        // Draws only the first four vertices of the bound buffer as two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void disableAttributes() {
        GLES20.glDisableVertexAttribArray(findLocation(decode(436, 445, 1756)));
        GLES20.glDisableVertexAttribArray(findLocation(decode(445, 458, 9099)));
        // Unbinds the array buffer so a later client's attribute setup doesn't read this buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public void bindTexture(int texture) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // The sampler uniform gets 0 to match the GL_TEXTURE0 unit activated above.
        GLES20.glUniform1i(findLocation(decode(396, 404, 9684)), 0);
    }
    
    public void enableAttributes() {
        // The buffer must be bound before glVertexAttribPointer, because the offsets below are
        // read relative to the bound GL_ARRAY_BUFFER.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, getVertexBuffer());
        String position = decode(404, 413, 444);
        GLES20.glEnableVertexAttribArray(findLocation(position));
        // Three position floats, with a stride of 20 bytes, which is 5 floats times 4 bytes.
        GLES20.glVertexAttribPointer(findLocation(position),
                3, GLES20.GL_FLOAT, false,
                20, 0);
        String textureCoord = decode(413, 426, 6678);
        GLES20.glEnableVertexAttribArray(findLocation(textureCoord));
        // Two texture-coordinate floats that start after the three position floats, at byte offset
        // 12.
        GLES20.glVertexAttribPointer(findLocation(textureCoord),
                2, GLES20.GL_FLOAT, false,
                20, 12);
    }

    public void uploadMatrix() {
        // Works on a copy so the aspect scaling doesn't pile up in mvpMatrix from frame to frame.
        float[] tempMatrix = new float[16];
        System.arraycopy(mvpMatrix, 0, tempMatrix, 0, 16);
        // With aspect 1.5, quad x in [-1, 1] becomes [-1.5, 1.5], and the frustum maps that range
        // to [-1, 1], so the quad fills the viewport width.
        scaleMatrix(tempMatrix, 1 * aspect, 1);
        GLES20.glUniformMatrix4fv(findLocation(decode(426, 436, 6446)), 1, false, tempMatrix, 0);
    }

    public final int findLocation(String name) {
        Integer loc = attribLocations.get(name);
        if (loc != null)
            return loc;
        // Tries the attribute first and falls back to a uniform of the same name.
        int location = GLES20.glGetAttribLocation(program, name);
        if (location == -1)
            location = GLES20.glGetUniformLocation(program, name);
        // Because -1 is cached below, each missing name is logged only once until release().
        if(location == -1)
            Log.w(TAG, decode(351, 396, 6815) + name);
        attribLocations.put(name, location);
        return location;
    }

    public void build() {
        // Deletes any earlier objects first; on the first call every handle is 0, and GL ignores
        // deleting 0.
        release();
        vertexShader = GlUtils.compileShader(vertexSource, GLES20.GL_VERTEX_SHADER);
        fragmentShader = GlUtils.compileShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
        program = GlUtils.linkProgram(vertexShader, fragmentShader);
        vertexBuffer = GlUtils.createVbo(vertices);
    }

    public void onSizeChanged(Size size, Size fboSize) {
        // The division is in float, so a height of 0 gives Infinity or NaN rather than an
        // exception.
        aspect = size.getWidth() * 1.0f / size.getHeight();
        // The eye sits at (0, 0, 5) looking at the origin, with +y up.
        Matrix.setLookAtM(viewMatrix, 0, 0, 0, 5, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
        Matrix.setIdentityM(modelMatrix, 0);// 模型视为单位矩阵
        // The quad at z = 0 lies 5 units from the eye, exactly on the near plane, so x in
        // [-aspect, aspect] spans the whole view.
        Matrix.frustumM(projectionMatrix, 0, -aspect, aspect, -1, 1, 5, 7);
        float[] tempMatrix = new float[16];
        Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        // Gives mvp = projection × view × model.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
    }
    
    //用于必要时更新顶点
    public void setVertices(float[] vertices) {
        this.vertices = vertices;
        // Deletes the old buffer only if one exists; a GL context is still needed because a new
        // buffer is created in every case.
        if(vertexBuffer != 0)
            GLES20.glDeleteBuffers(1, new int[]{vertexBuffer}, 0);
        vertexBuffer = GlUtils.createVbo(vertices);
    }

    public float[] getBounds() {
        return bounds;
    }

    public final int getVertexBuffer() {
        return vertexBuffer;
    }
    
    public void release() {
        GLES20.glDeleteProgram(program);
        program = 0;
        GLES20.glDeleteShader(vertexShader);
        vertexShader = 0;
        GLES20.glDeleteShader(fragmentShader);
        fragmentShader = 0;
        GLES20.glDeleteBuffers(1, new int[]{vertexBuffer}, 0);
        vertexBuffer = 0;
        // The cached locations belong to the deleted program, so they must not survive into the
        // next build().
        attribLocations.clear();
    }

    public void setFragmentSource(String fragShaderSource) {
        // Takes effect only at the next build(), since the current program is already linked.
        fragmentSource = fragShaderSource;
    }

    /**
     * XORs each short in [start, end) with the key and keeps the low 16 bits as a char.
     */
    private static String decode(int start, int end, int xorKey) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++)
            chars[i] = (char) (encodedStrings[start + i] ^ xorKey);
        return new String(chars);
    }
}
