/*
 * Blur shader pass that samples either its own uploaded bitmap or the texture the caller binds.
 * setBitmap or setBitmapAt records the bitmap. build then uploads it into textureIds[0], or
 * deletes that texture when no bitmap is set. bindTexture uses unit 3 for that texture or falls
 * back to the parent binding, then sets the remaining uniforms from sourceIndex and the output
 * size. onSizeChanged must run before bindTexture, since bindTexture divides by outputSize.
 */
package com.dalnolin.mediakit.preview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Size;

import com.dalnolin.mediakit.R;
import com.dalnolin.mediakit.base.ShaderProgram;
import com.dalnolin.mediakit.gl2.GlUtils;

import java.util.Arrays;

public class GaussianBlurRenderer extends ShaderProgram {
    private static short[] codesBlur = {(short) 3686, (short) 3649, (short) 3696, (short) 3693, (short) 3681, (short) 3680, (short) 3687, (short) 3696, (short) 2371, (short) 2420, (short) 2394, (short) 2371, (short) 2372, (short) 2426, (short) 2387, (short) 2368, (short) 2387, (short) 2394, (short) 8796, (short) 8830, (short) 8768, (short) 8781, (short) 8797, (short) 8769, (short) 8806, (short) 8783, (short) 8783, (short) 8794, (short) 8780, (short) 8797, (short) 3670, (short) 3691, (short) 3654, (short) 3658, (short) 3652, (short) 3659, (short) 3671, (short) 3692, (short) 3653, (short) 3653, (short) 3664, (short) 3654, (short) 3671};
    public Bitmap bitmap;
    public Size inputSize;
    public Size outputSize;
    /**
     * -1 means no index was given; setBitmap resets it to -1 and setBitmapAt sets it to the passed
     * index.
     */
    public int sourceIndex;
    /**
     * Single slot in which -1 means no texture is loaded; bindTexture and unbindTexture both
     * branch on that value.
     */
    public int[] textureIds;

    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (codesBlur[start + i] ^ key);
        }
        return new String(chars);
    }

    public GaussianBlurRenderer(Resources resources) {
        super(resources, R.raw.base_vert, R.raw.blur_gaussian_frag);
        this.sourceIndex = -1;
        int[] ids = new int[1];
        this.textureIds = ids;
        Arrays.fill(ids, -1);
    }

    @Override // com.dalnolin.mediakit.base.ShaderProgram
    public void bindTexture(int texture) {
        if (this.textureIds[0] != -1) {
            // The sampler uniform below is pointed at unit 3 to match.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
            GLES20.glUniform1i(findLocation(decode(0, 8, 3605)), 3);
        } else {
            super.bindTexture(texture);
        }
        // A negative sourceIndex is sent as 0, so the shader never receives -1.
        GLES20.glUniform1i(findLocation(decode(8, 18, 2358)), Math.max(this.sourceIndex, 0));
        // Reciprocal of the output width: a 1080-pixel width sends about 0.000926. A null
        // outputSize throws here.
        GLES20.glUniform1f(findLocation(decode(18, 30, 8745)), 1.0f / this.outputSize.getWidth());
        GLES20.glUniform1f(findLocation(decode(30, 43, 3619)), 1.0f / this.outputSize.getHeight());
    }

    public void setBitmap(Bitmap bitmap) {
        this.sourceIndex = -1;
        this.bitmap = bitmap;
    }

    public void setBitmapAt(Bitmap bitmap, int index) {
        this.sourceIndex = index;
        this.bitmap = bitmap;
    }

    @Override // com.dalnolin.mediakit.base.ShaderProgram
    public void onSizeChanged(Size inputSize, Size outputSize) {
        super.onSizeChanged(inputSize, outputSize);
        this.inputSize = inputSize;
        this.outputSize = outputSize;
    }

    @Override // com.dalnolin.mediakit.base.ShaderProgram
    public void unbindTexture() {
        super.unbindTexture();
        if (this.textureIds[0] != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            // Leaves unit 0 active again after clearing unit 3.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    @Override // com.dalnolin.mediakit.base.ShaderProgram
    public void release() {
        super.release();
        GlUtils.deleteTextures(this.textureIds);
    }

    @Override // com.dalnolin.mediakit.base.ShaderProgram
    public void build() {
        super.build();
        Bitmap bitmap = this.bitmap;
        if (bitmap != null) {
            // Upload happens only here, so a bitmap set after build is not used until build runs
            // again.
            this.textureIds[0] = GlUtils.loadTexture(bitmap, -1, false);
        } else {
            GlUtils.deleteTextures(this.textureIds);
        }
    }

    public boolean isEmpty() {
        return this.bitmap == null;
    }

    public Size getInputSize() {
        Bitmap bitmap = this.bitmap;
        // Prefers the bitmap's own dimensions and falls back to the size last passed to
        // onSizeChanged, which is null before the first call.
        return bitmap != null ? new Size(bitmap.getWidth(), this.bitmap.getHeight()) : this.inputSize;
    }

    public boolean hasSource() {
        // True for a set bitmap or a non-negative index, even before build has uploaded the
        // bitmap.
        return this.bitmap != null || this.sourceIndex >= 0;
    }
}
