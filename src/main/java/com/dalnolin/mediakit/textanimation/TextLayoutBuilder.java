/*
 * Renders a TextItem into a bitmap for GL text effects and records a box for each visible
 * character. The constructor calls buildLayouts. That configures textPaint, plus strokePaint when
 * the item has a stroke, pads the text and builds StaticLayouts at the padded text's desired
 * width. createTexture (or build) then draws the background, the stroke layout under the fill
 * layout, shifted right by half a measured character, and measures boxes from the layouts. The
 * layouts are fixed at construction, so later item changes need another buildLayouts call.
 */
package com.dalnolin.mediakit.textanimation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Size;

import com.dalnolin.mediakit.render.models.TextItem;
import com.dalnolin.mediakit.render.text.GlTextAnimationType;

/**
 * Builds text layouts
 */
public class TextLayoutBuilder {
    private static short[] ENCODED = {7998, 313, 7445, 5616};

    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public StaticLayout strokeLayout;
    public StaticLayout layout;
    public TextPaint strokePaint;
    public final TextItem item;

    // Decodes an XOR-masked string from ENCODED.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCODED[start + index] ^ key);
        }
        return new String(chars);
    }

    public TextLayoutBuilder(TextItem item) {
        this.item = item;
        buildLayouts();
    }

    public final float strokeWidthFactor(float strokeWidth) {
        // Multiplied by text size in buildLayouts so the stroke grows with the font. For example,
        // width 28 gives 14 / 14 * 0.75 = 0.75, which is 30 px at size 40.
        return (strokeWidth / 2) / 14 * 0.75f;
    }

    public final int withAlpha(int alpha, int colorRGB) {
        // Replaces the colour's alpha byte. Alpha is expected in 0..255, and bits above that are
        // shifted out.
        return (alpha << 24) | (colorRGB & 0xffffff);
    }

    public Bitmap renderBackground() {
        Size size;
        // The stroke layout is used when present because its wider paint gives a larger desired
        // width.
        if (strokeLayout != null) {
            size = new Size(strokeLayout.getWidth(), strokeLayout.getHeight());
        } else {
            size = new Size(layout.getWidth(), layout.getHeight());
        }

        Bitmap textBitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas textCanvas = new Canvas(textBitmap);

        // Unlike buildLayouts, this ignores the typing-animation check and overwrites bgPaint's
        // colour, so a later createTexture draws with this colour.
        bgPaint.setColor(item.isHasBgColor() ? item.getBgColor() : 0x00000000);
        textCanvas.drawRect(0, 0, textBitmap.getWidth(), textBitmap.getHeight(), bgPaint);

        return textBitmap;
    }

    public final String padCharacters(String text) {
        StringBuilder builder = new StringBuilder();
        // Null text yields an empty string.
        for (int i = 0; text != null && i < text.length(); i++) {
            char c = text.charAt(i);
            builder.append(c);

            // One decoded character follows every character except CR and LF. For example, "ab\nc"
            // becomes a, pad, b, pad, \n, c, pad.
            if (c != '\r' && c != '\n') {
                builder.append(decode(0, 1, 7966));
            }
        }
        return builder.toString();
    }

    public final float[] measureCharBounds(StaticLayout layout, float offsetX, float offsetY) {
        // Sized from the unpadded text, four floats (left, top, right, bottom) per character.
        // Slots not written, for example for spaces, stay 0.
        float[] array = new float[item.getText().length() * 4];
        // Runs on across lines, so each line's boxes follow the previous line's.
        int arrayIndex = 0;

        for (int i = 0; i < layout.getLineCount(); i++) {
            float lineTop = layout.getLineTop(i);
            float lineDesc = layout.getLineDescent(i) - layout.getLineAscent(i);
            float lineBottom = lineTop + lineDesc;
            if (i != layout.getLineCount() - 1) {
                // Every line but the last loses the layout's extra spacing. That is 0 for layouts
                // built in buildLayouts.
                lineBottom = lineBottom - layout.getSpacingAdd();
            }

            int lineStart = layout.getLineStart(i);
            int lineEnd = layout.getLineEnd(i);
            CharSequence line = layout.getText().subSequence(lineStart, lineEnd);

            // Both patterns are regular expressions, because replaceAll is used.
            String text = line.toString()
                .replaceAll(decode(1, 2, 308), "")
                .replaceAll(decode(2, 3, 7455), "");

            for (int j = 0; j < text.length(); j++) {
                char c = text.charAt(j);
                if (c != ' ') {
                    Path cp = new Path();
                    // The prefix path's right edge locates where this character ends. The lone
                    // character's path gives its width, so left is that edge minus the width.
                    layout.getPaint().getTextPath(text, 0, j + 1, 0, 0, cp);
                    RectF kb = new RectF();
                    cp.computeBounds(kb, true);

                    Path cp0 = new Path();
                    layout.getPaint().getTextPath(text, j, j + 1, 0, 0, cp0);
                    RectF kb0 = new RectF();
                    cp0.computeBounds(kb0, true);

                    float left = kb.right - kb0.width() + offsetX;
                    float top = lineTop + offsetY;
                    float right = kb.right + offsetX + ((offsetX * 4) / 5);
                    float bottom = lineBottom + offsetY;

                    // offsetX widens the box by four fifths of itself on each side. For example,
                    // offsetX 10 moves left by -8 and right by +8 beyond the shifted glyph edges.
                    array[arrayIndex] = left - ((offsetX * 4) / 5);
                    array[arrayIndex + 1] = top;
                    array[arrayIndex + 2] = right;
                    array[arrayIndex + 3] = bottom;
                    arrayIndex += 4;
                }
            }
        }

        return array;
    }

    public final int withAlphaScaled(int alpha, int colorRGB) {
        // Scales the text alpha by the colour's own alpha. For example, 128 with colour alpha 128
        // gives round(64.25) = 64.
        alpha = Math.round(alpha * 1f * Color.alpha(colorRGB) / 255f);
        return withAlpha(alpha, colorRGB);
    }

    /** The text bitmap with its per-character boxes; same as createTexture(). */
    public TextLayout build() {
        return createTexture();
    }

    public TextLayout createTexture() {
        float offset;
        Size size;
        TextPaint paint;
        if (strokeLayout != null) {
            size = new Size(strokeLayout.getWidth(), strokeLayout.getHeight());
            paint = strokePaint;
        } else {
            size = new Size(layout.getWidth(), layout.getHeight());
            paint = textPaint;
        }

        // Half the width of one decoded character, measured with the paint of whichever layout
        // sets the bitmap size.
        offset = paint.measureText(decode(3, 4, 5584)) / 2f;

        Bitmap textBitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas textCanvas = new Canvas(textBitmap);

        textCanvas.drawRect(0, 0, textBitmap.getWidth(), textBitmap.getHeight(), bgPaint);
        // The stroke layout is drawn before the fill layout so the fill sits on top.
        textCanvas.translate(offset, 0);

        if (strokeLayout != null) {
            strokeLayout.draw(textCanvas);
        }
        layout.draw(textCanvas);

        float[] fillBounds;
        float[] strokeBounds;

        // The first array is always measured from layout. The second comes from strokeLayout when
        // one exists, otherwise from layout again. The (int) cast truncates the offset, e.g. 7.6
        // to 7.
        if (strokeLayout != null) {
            strokeBounds = measureCharBounds(layout, (int) offset, 0);
            fillBounds = measureCharBounds(strokeLayout, (int) offset, 0);
        } else {
            strokeBounds = measureCharBounds(layout, (int) offset, 0);
            fillBounds = measureCharBounds(layout, (int) offset, 0);
        }

        return new TextLayout(textBitmap, size, strokeBounds, size, fillBounds);
    }

    public final void buildLayouts() {
        // Typing-style animations always get a transparent background here.
        bgPaint.setColor(item.isHasBgColor() && !isTypingAnimation() ? item.getBgColor() : 0x00000000);

        float textSize = item.getSize();

        textPaint.setTextSize(textSize);
        textPaint.setColor(item.getColor());
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(item.getTypeface());
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setElegantTextHeight(true);
        textPaint.setDither(true);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.clearShadowLayer();


        int textAlpha = Color.alpha(textPaint.getColor());

        // The shadow's dx is 1.2 times the radius and dy is 0.8 of that. For example, radius 10
        // gives dx 12 and dy 9.6.
        float sr = item.getShadowRadius() * 1.2f;
        float sd = sr * 0.8f;

        if (item.isHasStroke()) {
            // Copies textPaint so the stroke uses the same size, typeface and FILL_AND_STROKE
            // style. Its colour keeps the text's alpha.
            strokePaint = new TextPaint(textPaint);
            strokePaint.setColor(withAlpha(textAlpha, item.getStrokeColor()));
            strokePaint.setStrokeWidth(strokeWidthFactor(item.getStrokeWidth()) * textSize);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);

            // With a stroke, the shadow goes on the stroke paint only. The fill paint gets it only
            // when there is no stroke.
            if (item.isHasShadow()) {
                strokePaint.setShadowLayer(item.getShadowRadius(), sr, sd, withAlphaScaled(textAlpha, item.getShadowColor()));
            }
        } else if (item.isHasShadow()) {
            textPaint.setShadowLayer(item.getShadowRadius(), sr, sd, withAlphaScaled(textAlpha, item.getShadowColor()));
        }

        String locText = padCharacters(item.getText());

        // Spacing multiplier 1 and extra spacing 0. The width is the padded text's desired width,
        // truncated to int.
        layout = new StaticLayout(locText, textPaint, (int) Layout.getDesiredWidth(locText, textPaint), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
        if (strokePaint != null) {
            strokeLayout = new StaticLayout(locText, strokePaint, (int) Layout.getDesiredWidth(locText, strokePaint), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
        } else {
            strokeLayout = null;
        }


    }

    public final boolean isTypingAnimation() {
        // True only for these seven animation types.
        return item.getAnimation() == GlTextAnimationType.FADE_IN_II || item.getAnimation() == GlTextAnimationType.TYPER_I
                || item.getAnimation() == GlTextAnimationType.TYPER_II || item.getAnimation() == GlTextAnimationType.CHARACTER_SPIRAL_IN
                || item.getAnimation() == GlTextAnimationType.FAULT_TWINKLE || item.getAnimation() == GlTextAnimationType.CHARACTER_SHAKING
                || item.getAnimation() == GlTextAnimationType.SPIN_FLY_IN;
    }
}
