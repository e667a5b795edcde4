/*
 * Blurs its input with the mosaic blur shader, passing the shader the size of one texel taken from
 * the last size given to onSizeChanged.
 */
package com.dalnolin.mediakit.mosaic;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Size;

import com.dalnolin.mediakit.R;
import com.dalnolin.mediakit.base.ShaderProgram;

/**
 * Box blur of the input, for blurred mosaic strokes.
 */
public class MosaicBlurFilter extends ShaderProgram {
    public Size size;

    public MosaicBlurFilter(Resources res) {
        super(res, R.raw.base_vert, R.raw.mosaic_blur_frag);
    }

    @Override
    public void prepare(int textureId) {
        super.prepare(textureId);
        // 1000x2000 gives 0.001 by 0.0005; size must be set before the first prepare.
        GLES20.glUniform2f(findLocation("uTexelSize"), 1f / size.getWidth(), 1f / size.getHeight());
    }

    @Override
    public void onSizeChanged(Size preview, Size size) {
        super.onSizeChanged(preview, size);
        this.size = size;
    }
}
