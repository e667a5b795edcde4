/*
 * Pixelates its input with the mosaic rect shader, giving the shader the width-to-height ratio of
 * the last size passed to onSizeChanged.
 */
package com.dalnolin.mediakit.mosaic;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Size;

import com.dalnolin.mediakit.R;
import com.dalnolin.mediakit.base.ShaderProgram;

/**
 * Square pixelation of the input, for rectangle mosaic strokes.
 */
public class MosaicRectFilter extends ShaderProgram {
    public Size size;

    public MosaicRectFilter(Resources res) {
        super(res, R.raw.base_vert, R.raw.mosaic_rect_frag);
    }

    @Override
    public void prepare(int textureId) {
        super.prepare(textureId);
        // 1920x1080 gives about 1.78; multiplying by 1.0f avoids integer division, and size must
        // be set before prepare.
        GLES20.glUniform1f(findLocation("aspect"), size.getWidth() * 1.0f / size.getHeight());
    }

    @Override
    public void onSizeChanged(Size preview, Size size) {
        super.onSizeChanged(preview, size);
        this.size = size;
    }
}
