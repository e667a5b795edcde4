/*
 * Limits a mosaic effect to areas painted by strokes that are active at the current video time.
 * setStrokes stores entries of effect type, normalized paths and time range. On each frame
 * renderMasked finds the first entry whose range holds the timestamp, paints its paths white into
 * an input-sized mask bitmap and uploads it, then applyFilter draws the chosen mosaic filter and
 * blends this program's output over it with the mask bound. onSizeChanged sizes the mask and
 * forwards sizes to the three child filters, and build and release are passed on to them too.
 */
package com.dalnolin.mediakit.mosaic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.opengl.GLES20;
import android.util.Pair;
import android.util.Range;
import android.util.Size;

import com.dalnolin.mediakit.base.ShaderProgram;
import com.dalnolin.mediakit.gl2.GlUtils;
import com.dalnolin.mediakit.preview.DrawParams;
import com.dalnolin.mediakit.render.filter.GlFilterType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MosaicStrokeFilter extends ShaderProgram {
    private static short[] __ENC = {127, 78, 113, 109, 119, 106, 119, 113, 112, 2971, 2990, 2975, 2946, 2958, 2959, 2952, 2975, 3001, 2965, 2965, 2952, 2974, 2971, 3004, 2957, 2960, 2972, 2973, 2970, 2957};
    public Canvas canvas;
    /**
     * One child filter per supported mosaic type; renderMasked looks it up by the stroke's type.
     */
    public Map<GlFilterType, ShaderProgram> filters;
    /**
     * Canvas target for the strokes, recreated at the input size by onSizeChanged, which must run
     * before renderMasked.
     */
    public Bitmap maskBitmap;
    public Paint paint;
    public Size size;
    /**
     * Each entry holds an effect type, paths in 0..1 units that renderMasked scales by the input
     * size, and a time range in microseconds.
     */
    public List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> strokes;
    /**
     * Single mask texture id, -1 until the first upload; applyFilter does nothing while it is -1.
     */
    public int[] texture;

    // XOR-decodes the characters of __ENC between start and end.
    private static String __DECODE(int start, int end, int key) {
        char[] buf = new char[end - start];
        for (int j = 0; j < end - start; j++) {
            buf[j] = (char) (__ENC[start + j] ^ key);
        }
        return new String(buf);
    }

    public MosaicStrokeFilter(Resources res) {
        this.filters = new HashMap();
        this.strokes = new ArrayList();
        this.texture = new int[1];
        this.canvas = new Canvas();
        // Flag 1 is Paint.ANTI_ALIAS_FLAG; strokes are opaque white with round caps and joins, and
        // the 40 px width is replaced by onSizeChanged.
        Paint paint = new Paint(1);
        this.paint = paint;
        paint.setStyle(Paint.Style.STROKE);
        this.paint.setAntiAlias(true);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setColor(-1);
        this.paint.setStrokeWidth(40.0f);
        this.filters.put(GlFilterType.MOSAIC_BLUR, new MosaicBlurFilter(res));
        this.filters.put(GlFilterType.MOSAIC_RECT, new MosaicRectFilter(res));
        this.filters.put(GlFilterType.MOSAIC_HEXAGON, new MosaicHexagonFilter(res));
        Arrays.fill(this.texture, -1);
    }

    public void renderMasked(int textureId, DrawParams params, long timeStampUs) {
        Iterator<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> it = this.strokes.iterator();
        while (true) {
            if (it.hasNext()) {
                // Entries are checked in list order and only the first one whose range holds the
                // timestamp, both ends included, is drawn; the method returns right after it.
                Pair<GlFilterType, Pair<List<Path>, Range<Long>>> filter = it.next();
                // The stroke range and the timestamp are both in microseconds.
                if (timeStampUs >= filter.second.second.getLower().longValue() && timeStampUs <= filter.second.second.getUpper().longValue()) {
                    this.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    Matrix m = new Matrix();
                    for (Path path : filter.second.first) {
                        Path p = new Path();
                        p.set(path);
                        // Scales normalized path points to pixels, e.g. (0.5, 0.25) on 1920x1080
                        // becomes (960, 270); a copy is transformed so the stored paths stay
                        // normalized.
                        m.setScale(this.size.getWidth(), this.size.getHeight());
                        p.transform(m);
                        this.canvas.drawPath(p, this.paint);
                    }
                    // Flip vertically for GL texture orientation.
                    m.setScale(1.0f, -1.0f);
                    // The flipped copy is uploaded and recycled after drawing, while maskBitmap
                    // itself stays upright for the next frame.
                    Bitmap bmp = Bitmap.createBitmap(this.maskBitmap, 0, 0, this.maskBitmap.getWidth(), this.maskBitmap.getHeight(), m, false);
                    this.texture[0] = GlUtils.loadTexture(bmp, this.texture[0], false);
                    applyFilter(this.filters.get(filter.first), textureId, params);
                    bmp.recycle();
                    return;
                }
            } else {
                // No active stroke: an empty mask is still uploaded and the input is drawn with
                // this program alone.
                this.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                this.texture[0] = GlUtils.loadTexture(this.maskBitmap, this.texture[0], false);
                draw(textureId, params);
                return;
            }
        }
    }

    @Override
    public void onSizeChanged(Size view, Size input) {
        super.onSizeChanged(view, input);
        this.size = input;
        for (ShaderProgram filter : this.filters.values()) {
            filter.onSizeChanged(view, input);
        }
        Bitmap bitmap = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        this.maskBitmap = bitmap;
        this.canvas.setBitmap(bitmap);
        // Stroke width follows the input, e.g. 1080 px wide gives 108 px.
        this.paint.setStrokeWidth(input.getWidth() / 10.0f);
    }

    public void applyFilter(ShaderProgram filter, int textureId, DrawParams params) {
        if (this.texture[0] != -1) {
            // First pass draws the full mosaic effect; the second pass below draws this program's
            // quad over it.
            filter.draw(textureId, params);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, getVertexBuffer());
            String vertexAttr = __DECODE(0, 9, 30);
            GLES20.glEnableVertexAttribArray(findLocation(vertexAttr));
            // Interleaved buffer of 5 floats per vertex (stride 20 bytes): 3 position floats, then
            // 2 texture floats at byte offset 12.
            GLES20.glVertexAttribPointer(findLocation(vertexAttr), 3, GLES20.GL_FLOAT, false, 20, 0);
            String textureAttr = __DECODE(9, 22, 3066);
            GLES20.glEnableVertexAttribArray(findLocation(textureAttr));
            GLES20.glVertexAttribPointer(findLocation(textureAttr), 2, GLES20.GL_FLOAT, false, 20, 12);
            // GL_TEXTURE3, matching the sampler value 3 below.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture[0]);
            GLES20.glUniform1i(findLocation(__DECODE(22, 30, 3048)), 3);
            GLES20.glEnable(GLES20.GL_BLEND);
            // The destination becomes destination times source alpha, so the effect's colors are
            // kept where this pass outputs alpha 1 and cleared where it outputs 0.
            GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_SRC_ALPHA);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glDisableVertexAttribArray(findLocation(vertexAttr));
            GLES20.glDisableVertexAttribArray(findLocation(textureAttr));
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
    }

    public void setStrokes(List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> strokes) {
        // null keeps the current strokes; any other list, empty included, replaces them by copying
        // its entries.
        if (strokes != null) {
            this.strokes.clear();
            this.strokes.addAll(strokes);
        }
    }

    @Override
    public void release() {
        super.release();
        GlUtils.deleteTextures(this.texture);
        for (ShaderProgram filter : this.filters.values()) {
            filter.release();
        }
    }

    @Override
    public void build() {
        super.build();
        for (ShaderProgram filter : this.filters.values()) {
            filter.build();
        }
    }

    public boolean hasStrokes() {
        return this.strokes.size() > 0;
    }
}
