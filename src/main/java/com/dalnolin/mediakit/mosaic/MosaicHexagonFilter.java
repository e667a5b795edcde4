/*
 * Applies a hexagon mosaic shader and feeds it the input's aspect ratio on each frame;
 * onSizeChanged must run before prepare, because prepare reads the stored size.
 */
package com.dalnolin.mediakit.mosaic;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Size;

import com.dalnolin.mediakit.R;
import com.dalnolin.mediakit.base.ShaderProgram;

public class MosaicHexagonFilter extends ShaderProgram {
    private static short[] __ENC = {9331, 9300, 9319, 9330, 9327, 9321};
    public Size size;

    // XOR-decodes the characters of __ENC between start and end.
    private static String __DECODE(int start, int end, int key) {
        char[] buf = new char[end - start];
        for (int j = 0; j < end - start; j++) {
            buf[j] = (char) (__ENC[start + j] ^ key);
        }
        return new String(buf);
    }

    public MosaicHexagonFilter(Resources res) {
        super(res, R.raw.base_vert, R.raw.mosaic_hexagon_frag);
    }

    @Override
    public void prepare(int textureId) {
        super.prepare(textureId);
        // Width over height as a float, e.g. 1920x1080 gives about 1.78; multiplying by 1.0f
        // avoids integer division, which would give 1.
        GLES20.glUniform1f(findLocation(__DECODE(0, 6, 9222)), (this.size.getWidth() * 1.0f) / this.size.getHeight());
    }

    @Override
    public void onSizeChanged(Size preview, Size size) {
        super.onSizeChanged(preview, size);
        this.size = size;
    }
}
