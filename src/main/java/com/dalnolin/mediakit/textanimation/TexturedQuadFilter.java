/*
 * Draws text-animation geometry as many separately animated rectangles over a blend layer.
 * setGeometry turns each group of left, top, right, bottom values from QuadData into four
 * clip-space corners, four texture coordinates in 0..1 and six triangle indices. On each draw,
 * bindAttributes first calls updateVertexBuffer. That method maps the shared progress per quad
 * through adjustScale and runs every quad's corners through two Matrix hooks,
 * applyNormalizedMatrix and then applyMatrix, whose base versions leave the quads unchanged. Size,
 * geometry, build and release are forwarded to the BlendLayer, which draw renders first.
 */
package com.dalnolin.mediakit.textanimation;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.util.Size;

import com.dalnolin.mediakit.preview.DrawParams;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

public abstract class TexturedQuadFilter extends GlEffect {
    private static short[] __ENC = {2625, 2672, 2639, 2643, 2633, 2644, 2633, 2639, 2638, 8736, 8725, 8740, 8761, 8757, 8756, 8755, 8740, 8706, 8750, 8750, 8755, 8741, 2839, 2854, 2841, 2821, 2847, 2818, 2847, 2841, 2840, 6459, 6414, 6463, 6434, 6446, 6447, 6440, 6463, 6425, 6453, 6453, 6440, 6462};
    /**
     * Drawn under this effect in draw and kept in step with its size, geometry and lifecycle.
     */
    public BlendLayer layer;
    public FloatBuffer textureBuffer;
    public ShortBuffer indexBuffer;
    /**
     * Clip-space corners of all quads, two floats per corner and eight per quad, in the order
     * left-top, left-bottom, right-top, right-bottom; setGeometry grows it only when it is too
     * small.
     */
    public float[] vertices = {-1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f};
    /**
     * Texture coordinates in 0..1, in the same corner order as vertices.
     */
    public float[] texCoords = {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f};
    public float[] baseVertices = {-1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f};
    /**
     * Per-frame output of updateVertexBuffer, at least as long as vertices.
     */
    public float[] transformed;
    /**
     * Holds the number of quads, not corners: drawIndexed draws six indices and updateVertexBuffer
     * reads eight floats per count.
     */
    public int vertexCount;
    public FloatBuffer vertexBuffer;

    // XOR-decodes the characters of __ENC between start and end.
    private static String __DECODE(int start, int end, int key) {
        char[] buf = new char[end - start];
        for (int j = 0; j < end - start; j++) {
            buf[j] = (char) (__ENC[start + j] ^ key);
        }
        return new String(buf);
    }

    /**
     * Hook for a second transform around the already transformed quad center; the base version
     * leaves the identity.
     */
    public void applyMatrix(Matrix matrix, float pivotPx, float pivotPy, int quad, float progress) {
        matrix.reset();
    }

    /**
     * Maps the shared progress to one quad's progress; a negative result hides that quad in
     * updateVertexBuffer.
     */
    public float adjustScale(int quad, float progress) {
        return progress;
    }

    public static ShortBuffer toShortBuffer(short[] data) {
        // Two bytes per short in native order, with the position rewound so GL reads from the
        // start.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length * 2);
        byteBuffer.order(ByteOrder.nativeOrder());
        ShortBuffer sb = byteBuffer.asShortBuffer();
        sb.put(data);
        ((Buffer) sb).position(0);
        return sb;
    }

    public TexturedQuadFilter(Resources res, int vertexShadeId, int fragmentShadeId) {
        super(res, vertexShadeId, fragmentShadeId);
        new Matrix();
        this.layer = new BlendLayer(res);
    }

    // Writes one quad's corners, divided by the image size, as four (x, y) pairs.
    public int putQuad(float[] destination, float pixelLeft, float pixelTop, float pixelRight, float pixelBottom, int imageWidth, int imageHeight, int vertexIndex) {
        // E.g. pixelLeft 50 in an image 200 wide gives 0.25; unlike putNormalizedQuad there is no
        // shift to -1..1 and no aspect. Returns the next free index, eight floats on.
        float normalizedLeft = pixelLeft / imageWidth;
        float normalizedTop = pixelTop / imageHeight;
        float normalizedRight = pixelRight / imageWidth;
        float normalizedBottom = pixelBottom / imageHeight;
        destination[vertexIndex] = normalizedLeft;
        destination[vertexIndex + 1] = normalizedTop;
        destination[vertexIndex + 2] = normalizedLeft;
        destination[vertexIndex + 3] = normalizedBottom;
        destination[vertexIndex + 4] = normalizedRight;
        destination[vertexIndex + 5] = normalizedTop;
        destination[vertexIndex + 6] = normalizedRight;
        destination[vertexIndex + 7] = normalizedBottom;
        return vertexIndex + 8;
    }

    @Override
    public void draw(int texId, DrawParams params) {
        GLES20.glEnable(GLES20.GL_BLEND);
        // Premultiplied-alpha blending, so this effect composes over the layer drawn just before
        // it.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        this.layer.draw(texId, params);
        super.draw(texId, params);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void scaleMatrix(float[] mvpMatrix, float scaleX, float scaleY) {
        // Scales x and y only; z keeps factor 1.
        android.opengl.Matrix.scaleM(mvpMatrix, 0, scaleX, scaleY, 1.0f);
    }

    @Override
    public void onSizeChanged(Size preview, Size input) {
        super.onSizeChanged(preview, input);
        QuadData quadData = this.quadData;
        if (quadData != null) {
            setGeometry(quadData);
        }
        this.layer.onSizeChanged(preview, input);
        // Fills baseVertices with the unit square in clip space: with aspect a the x values are -a
        // and a, and the y values are -1 and 1.
        putNormalizedQuad(this.baseVertices, 0.0f, 0.0f, 1.0f, 1.0f, 1, 1, 0);
    }

    @Override
    public void setGeometry(QuadData quadData) {
        super.setGeometry(quadData);
        float[] vertices = quadData.getVertices();
        float[] texCoords = quadData.getTexCoords();
        // Six indices per group of four input values, e.g. 3 rectangles (12 values) give 18
        // indices.
        short[] indices = new short[(vertices.length / 4) * 6];
        int vertIndex = 0;
        if (this.vertices == null || this.vertices.length < vertices.length * 2) {
            this.vertices = new float[vertices.length * 2];
        }
        if (this.texCoords == null || this.texCoords.length < vertices.length * 2) {
            this.texCoords = new float[texCoords.length * 2];
        }
        int indexPos = 0;
        int texIndex = 0;
        // Each group of four values is one rectangle, drawn as two triangles.
        for (int i = 0; i < vertices.length; i += 4) {
            vertIndex = putNormalizedQuad(this.vertices, vertices[i], vertices[i + 1], vertices[i + 2], vertices[i + 3], quadData.getWidth(), quadData.getHeight(), vertIndex);
            texIndex = putQuad(this.texCoords, texCoords[i], texCoords[i + 1], texCoords[i + 2], texCoords[i + 3], quadData.getTexWidth(), quadData.getTexHeight(), texIndex);
            // i is also this quad's first corner index, since each group of four input values
            // makes four corners; the two triangles share the left-bottom and right-top corners.
            indices[indexPos] = (short) i;
            indices[indexPos + 1] = (short) (i + 1);
            indices[indexPos + 2] = (short) (i + 2);
            indices[indexPos + 3] = (short) (i + 1);
            indices[indexPos + 4] = (short) (i + 2);
            indices[indexPos + 5] = (short) (i + 3);
            indexPos += 6;
        }
        this.indexBuffer = toShortBuffer(indices);
        this.vertexCount = vertices.length / 4;
        // Twice as many floats as input values (two per corner), four bytes each.
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 2 * 4);
        vbb.order(ByteOrder.nativeOrder());
        this.vertexBuffer = vbb.asFloatBuffer();
        ((Buffer) this.vertexBuffer).clear();
        this.vertexBuffer.put(this.vertices, 0, vertices.length * 2);
        ((Buffer) this.vertexBuffer).position(0);
        ByteBuffer bb = ByteBuffer.allocateDirect(texCoords.length * 2 * 4);
        bb.order(ByteOrder.nativeOrder());
        this.textureBuffer = bb.asFloatBuffer();
        ((Buffer) this.textureBuffer).clear();
        this.textureBuffer.put(this.texCoords, 0, texCoords.length * 2);
        ((Buffer) this.textureBuffer).position(0);
        // Sized to the vertex array so updateVertexBuffer can map every quad at the same offsets.
        if (this.transformed == null || this.transformed.length < this.vertices.length) {
            this.transformed = new float[this.vertices.length];
        }
        this.layer.setGeometry(quadData);
    }

    // Writes one quad's corners in clip space (-1..1), the x values scaled by the aspect.
    public int putNormalizedQuad(float[] destination, float pixelLeft, float pixelTop, float pixelRight, float pixelBottom, int imageWidth, int imageHeight, int vertexIndex) {
        float aspect = this.aspect;
        // E.g. with aspect 1 and imageWidth 100, pixelLeft 0 gives -1, 50 gives 0 and 100 gives 1;
        // only x is multiplied by the inherited aspect value current at call time.
        float normalizedLeft = (((pixelLeft / imageWidth) * 2.0f) - 1.0f) * aspect;
        float normalizedRight = (((pixelRight / imageWidth) * 2.0f) - 1.0f) * aspect;
        float normalizedTop = ((pixelTop / imageHeight) * 2.0f) - 1.0f;
        float normalizedBottom = ((pixelBottom / imageHeight) * 2.0f) - 1.0f;
        destination[vertexIndex] = normalizedLeft;
        destination[vertexIndex + 1] = normalizedTop;
        destination[vertexIndex + 2] = normalizedLeft;
        destination[vertexIndex + 3] = normalizedBottom;
        destination[vertexIndex + 4] = normalizedRight;
        destination[vertexIndex + 5] = normalizedTop;
        destination[vertexIndex + 6] = normalizedRight;
        destination[vertexIndex + 7] = normalizedBottom;
        return vertexIndex + 8;
    }

    /**
     * Hook for the first transform, around the quad's center in the untransformed vertices; the
     * base version leaves the identity.
     */
    public void applyNormalizedMatrix(Matrix matrix, float pivotX, float pivotY, int quad, float progress) {
        matrix.reset();
    }

    @Override
    public void bindAttributes() {
        // Recomputed on every bind, so the drawn geometry always reflects the current progress.
        updateVertexBuffer();
        String vertexAttr = __DECODE(0, 9, 2592);
        GLES20.glEnableVertexAttribArray(findLocation(vertexAttr));
        // Two floats per corner with an 8-byte stride, read straight from client-side buffers.
        GLES20.glVertexAttribPointer(findLocation(vertexAttr), 2, GLES20.GL_FLOAT, false, 8, this.vertexBuffer);
        String textureAttr = __DECODE(9, 22, 8769);
        GLES20.glEnableVertexAttribArray(findLocation(textureAttr));
        GLES20.glVertexAttribPointer(findLocation(textureAttr), 2, GLES20.GL_FLOAT, false, 8, this.textureBuffer);
    }

    @Override
    public void drawIndexed() {
        ((Buffer) this.indexBuffer).position(0);
        // Each quad needs 6 indices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.vertexCount * 6, GLES20.GL_UNSIGNED_SHORT, this.indexBuffer);
    }

    @Override
    public void unbindAttributes() {
        GLES20.glDisableVertexAttribArray(findLocation(__DECODE(22, 31, 2934)));
        GLES20.glDisableVertexAttribArray(findLocation(__DECODE(31, 44, 6490)));
    }

    @Override
    public void release() {
        super.release();
        this.layer.release();
    }

    @Override
    public void build() {
        super.build();
        this.layer.build();
    }

    // Rebuilds the vertex buffer with every quad transformed for the current progress;
    // quads with a negative progress are collapsed to zero.
    public void updateVertexBuffer() {
        // Does nothing before setGeometry has allocated transformed, so the previous vertexBuffer
        // stays in use.
        if (this.transformed != null) {
            Matrix mMVPMatrix = new Matrix();
            mMVPMatrix.reset();
            for (int quad = 0; quad < this.vertexCount; quad++) {
                int offset = quad * 8;
                float progress = adjustScale(quad, this.progress);
                if (progress < 0.0f) {
                    Arrays.fill(this.transformed, offset, offset + 8, 0.0f);
                } else {
                    // The pivot is the midpoint of the left-top corner (offset, offset+1) and the
                    // right-bottom corner (offset+6, offset+7); e.g. corners (-1, 1) and (0, -1)
                    // give (-0.5, 0).
                    float pivotX = (this.vertices[offset] + this.vertices[offset + 6]) / 2.0f;
                    float pivotY = (this.vertices[offset + 1] + this.vertices[offset + 7]) / 2.0f;
                    applyNormalizedMatrix(mMVPMatrix, pivotX, pivotY, quad, progress);
                    // Maps the four corners from vertices into transformed, so vertices stays
                    // unchanged between frames.
                    mMVPMatrix.mapPoints(this.transformed, offset, this.vertices, offset, 4);
                    // The second pivot is the quad center after the first transform.
                    float pivotPx = (this.transformed[offset] + this.transformed[offset + 6]) / 2.0f;
                    float pivotPy = (this.transformed[offset + 1] + this.transformed[offset + 7]) / 2.0f;
                    applyMatrix(mMVPMatrix, pivotPx, pivotPy, quad, progress);
                    mMVPMatrix.mapPoints(this.transformed, offset, this.transformed, offset, 4);
                }
            }
            // vertexCount quads × 4 corners × 2 floats × 4 bytes, in a new direct buffer on every
            // call.
            ByteBuffer vbb = ByteBuffer.allocateDirect(this.vertexCount * 4 * 2 * 4);
            vbb.order(ByteOrder.nativeOrder());
            this.vertexBuffer = vbb.asFloatBuffer();
            ((Buffer) this.vertexBuffer).clear();
            this.vertexBuffer.put(this.transformed, 0, this.vertexCount * 8);
            ((Buffer) this.vertexBuffer).position(0);
        }
    }
}
