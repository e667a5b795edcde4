/*
 * Holds the drawing parameters of one subtitle: text and font, size and colour, optional shadow,
 * stroke and background box, an animation, a time window in milliseconds, a loop flag and a
 * five-value transform. Instances come only from the nested Builder, which starts every setting at
 * a default and passes them all to the private constructor on build. All fields are final and are
 * read through getters. toString builds a description by joining decoded labels with the field
 * values.
 */
package com.dalnolin.mediakit.render.models;

import android.graphics.Color;
import android.graphics.Typeface;

import com.dalnolin.mediakit.render.text.GlTextAnimationType;

import java.util.Arrays;

/**
 * 字幕的绘制参数
 */
public class TextItem {

    /**
     * Read only by decode for toString's labels, as 21 back-to-back slices from index 0 up to 279.
     * There is one slice before each field, and each slice has its own key.
     */
    private static short[] encoded = {21217, 21200, 21197, 21185, 21244, 21185, 21200, 21208, 21198, 21191, 21204,
            21185, 21212, 21210, 21217, 21210, 21222, 21206, 21191, 21200, 21200, 21211, 21128, 19243, 19239, 19316,
            19310, 19325, 19298, 19258, 20552, 20548, 20487, 20491, 20488, 20491, 20502, 20569, 18773, 18777, 18701,
            18688, 18697, 18716, 18719, 18712, 18714, 18716, 18756, 21166, 21154, 21238, 21243, 21234, 21223, 21220,
            21219, 21217, 21223, 21196, 21219, 21231, 21223, 21183, 21157, 19566, 19554, 19510, 19495, 19514, 19510,
            19583, 19557, 23568, 23580, 23636, 23645, 23631, 23663, 23636, 23645, 23640, 23635, 23627, 23553, 16628,
            16632, 16555, 16560, 16569, 16572, 16567, 16559, 16539, 16567, 16564, 16567, 16554, 16613, 20728, 20724,
            20647, 20668, 20661, 20656, 20667, 20643, 20614, 20661, 20656, 20669, 20641, 20647, 20713, 23122, 23134,
            23071, 23056, 23063, 23059, 23071, 23050, 23063, 23057, 23056, 23107, 18322, 18334, 18399, 18384, 18391,
            18387, 18399, 18378, 18391, 18385, 18384, 18426, 18379, 18380, 18399, 18378, 18391, 18385, 18384, 18419,
            18381, 18307, 28976, 28988, 29044, 29053, 29039, 29007, 29032, 29038, 29043, 29047, 29049, 28961, 23829,
            23833, 23882, 23885, 23883, 23894, 23890, 23900, 23930, 23894, 23893, 23894, 23883, 23812, 16962, 16974,
            16925, 16922, 16924, 16897, 16901, 16907, 16953, 16903, 16906, 16922, 16902, 16979, 24347, 24343, 24415,
            24406, 24388, 24437, 24400, 24436, 24408, 24411, 24408, 24389, 24330, 21304, 21300, 21366, 21363, 21335,
            21371, 21368, 21371, 21350, 21289, 30357, 30361, 30410, 30409, 30424, 30426, 30428, 30441, 30424, 30429,
            30429, 30416, 30423, 30430, 30340, 30508, 30496, 30579, 30580, 30561, 30578, 30580, 30544, 30575, 30579,
            30569, 30580, 30569, 30575, 30574, 30541, 30579, 30525, 19184, 19196, 19129, 19122, 19128, 19084, 19123,
            19119, 19125, 19112, 19125, 19123, 19122, 19089, 19119, 19169, 19604, 19608, 19668, 19671, 19671, 19656,
            19589, 21646, 21634, 21718, 21712, 21699, 21708, 21713, 21700, 21709, 21712, 21711, 21663};

    // 以下为基本样式

    // 是否跟随分辨率
    private final boolean ratioToScreen;
    private final float size;
    private final int color;

    // -- typeface可能为空
    private final Typeface typeface;
    /**
     * Set separately from typeface, so either can be null and the two need not describe the same
     * font.
     */
    private final String typefaceName;
    private final String text;

    // 以下为特殊样式

    // 阴影效果
    private final boolean hasShadow;
    /**
     * The shadow colour and radius are stored even when hasShadow is false, because the flag and
     * the values are set independently. Stroke and background values work the same way.
     */
    private final int shadowColor;
    private final float shadowRadius;

    // 动画
    private final GlTextAnimationType animation;
    /**
     * Defaults to 2000 ms in the Builder.
     */
    private final long animationDurationMs;

    /**
     * 描边效果
     */
    private final boolean hasStroke;
    private final int strokeColor;
    private final float strokeWidth;

    /**
     * 背景色
     */
    private final boolean hasBgColor;
    private final int bgColor;
    private final float spacePadding;

    /**
     * 变换参数
     */
    private final float[] transform;

    /**
     * 生效时间范围
     */
    private final long startPositionMs;
    /**
     * Defaults to -1 in the Builder, while startPositionMs defaults to 0. No check ties the end to
     * the start.
     */
    private final long endPositionMs;

    // 是否循环
    private final boolean loop;

    // Decodes a slice of the encoded table with the given XOR key
    private static String decode(int start, int end, int key) {
        // Produces end - start chars. Each one is the table entry at start + i XORed with the key
        // and cast to char, and a slice outside the table throws ArrayIndexOutOfBoundsException.
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encoded[start + i] ^ key);
        }
        return new String(chars);
    }

    /**
     * transform is stored by reference, not copied, so this item shares the array it was given.
     */
    private TextItem(boolean ratioToScreen, float size, int color, Typeface typeface,
            String typefaceName, String text, boolean hasShadow, int shadowColor,
            float shadowRadius, GlTextAnimationType animation, long animationDurationMs,
            boolean hasStroke, int strokeColor, float strokeWidth, boolean hasBgColor, int bgColor,
            float spacePadding, long startPositionMs, long endPositionMs, boolean loop,
            float[] transform) {
        this.ratioToScreen = ratioToScreen;
        this.size = size;
        this.color = color;
        this.typeface = typeface;
        this.typefaceName = typefaceName;
        this.text = text;
        this.hasShadow = hasShadow;
        this.shadowColor = shadowColor;
        this.shadowRadius = shadowRadius;
        this.animation = animation;
        this.animationDurationMs = animationDurationMs;
        this.hasStroke = hasStroke;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.hasBgColor = hasBgColor;
        this.bgColor = bgColor;
        this.spacePadding = spacePadding;
        this.startPositionMs = startPositionMs;
        this.endPositionMs = endPositionMs;
        this.loop = loop;
        this.transform = transform;
    }

    public GlTextAnimationType getAnimation() {
        return animation;
    }

    public long getAnimationDurationMs() {
        return animationDurationMs;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getColor() {
        return color;
    }

    public long getEndPositionMs() {
        return endPositionMs;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    public float getSize() {
        return size;
    }

    public float getSpacePadding() {
        return spacePadding;
    }

    public long getStartPositionMs() {
        return startPositionMs;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns the internal array itself, so writing into it changes this item's transform.
     */
    public float[] getTransform() {
        return transform;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public String getTypefaceName() {
        return typefaceName;
    }

    public boolean isHasBgColor() {
        return hasBgColor;
    }

    public boolean isHasShadow() {
        return hasShadow;
    }

    public boolean isHasStroke() {
        return hasStroke;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isRatioToScreen() {
        return ratioToScreen;
    }

    @Override
    public String toString() {
        // text and typefaceName are wrapped in single quotes. Null fields print as "null", and a
        // null transform also prints "null" through Arrays.toString.
        return decode(0, 23, 21173) + ratioToScreen + decode(23, 30, 19207) + size + decode(30, 38, 20580) + color
                + decode(38, 49, 18809) + typeface + decode(49, 65, 21122) + typefaceName + "'"
                + decode(65, 73, 19522) + text + "'" + decode(73, 85, 23612) + hasShadow + decode(85, 99, 16600)
                + shadowColor + decode(99, 114, 20692) + shadowRadius + decode(114, 126, 23166) + animation
                + decode(126, 148, 18366) + animationDurationMs + decode(148, 160, 28956) + hasStroke
                + decode(160, 174, 23865) + strokeColor + decode(174, 188, 17006) + strokeWidth
                + decode(188, 201, 24375) + hasBgColor + decode(201, 211, 21268) + bgColor
                + decode(211, 226, 30393) + spacePadding + decode(226, 244, 30464) + startPositionMs
                + decode(244, 260, 19164) + endPositionMs + decode(260, 267, 19640) + loop
                + decode(267, 279, 21666) + Arrays.toString(transform) + "}";
    }

    /**
     * Each setter overwrites one field and returns this. Nothing is validated, and build can be
     * called repeatedly to produce items from the current values.
     */
    public static class Builder {

        /**
         * Defaults: text follows the screen ratio at size 20 in white. Shadow, stroke and
         * background are off, with transparent colours, radius 5 and zero stroke width and
         * padding. There is no animation, the window starts at 0 and ends at -1, and the item does
         * not loop.
         */
        private boolean ratioToScreen = true;
        private float size = 20f;
        private int color = Color.WHITE;
        private Typeface typeface;
        private String typefaceName;
        private String text;
        private boolean hasShadow = false;
        private int shadowColor = Color.TRANSPARENT;
        private float shadowRadius = 5f;
        private GlTextAnimationType animation = GlTextAnimationType.NONE;
        private long animationDurationMs = 2000;
        private boolean hasStroke = false;
        private int strokeColor = Color.TRANSPARENT;
        private float strokeWidth = 0f;
        private boolean hasBgColor = false;
        private int bgColor = Color.TRANSPARENT;
        private float spacePadding = 0f;
        private long startPositionMs = 0;
        private long endPositionMs = -1;
        private boolean loop = false;
        /**
         * The same order setTransform writes. The text effects (GlEffect) read it as x offset,
         * y offset, angle, x scale and y scale, so the default is centred, unturned, at scale 1.
         */
        private float[] transform = {0f, 0f, 0f, 1f, 1f};

        public Builder() {
        }

        /**
         * The transform array is passed as is. Two items built from one builder with no
         * setTransform call between them therefore share the same array.
         */
        public TextItem build() {
            return new TextItem(ratioToScreen, size, color, typeface, typefaceName, text,
                    hasShadow, shadowColor, shadowRadius, animation, animationDurationMs, hasStroke,
                    strokeColor, strokeWidth, hasBgColor, bgColor, spacePadding, startPositionMs,
                    endPositionMs, loop, transform);
        }

        /**
         * 动画
         */
        public Builder setAnimation(GlTextAnimationType animation) {
            this.animation = animation;
            return this;
        }

        /**
         * 动画时长
         */
        public Builder setAnimationDurationMs(long animationDurationMs) {
            this.animationDurationMs = animationDurationMs;
            return this;
        }

        /**
         * 背景色
         */
        public Builder setBgColor(int bgColor) {
            // Leaves hasBgColor unchanged, because only setHasBgColor sets that flag. Shadow and
            // stroke colours likewise need their own flag setters.
            this.bgColor = bgColor;
            return this;
        }

        /**
         * 字体颜色
         */
        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        /**
         * 生效结束的时间点
         */
        public Builder setEndPositionMs(long endPositionMs) {
            // Stored as given. It may be less than startPositionMs or left at the -1 default.
            this.endPositionMs = endPositionMs;
            return this;
        }

        /**
         * 是否具备背景色
         */
        public Builder setHasBgColor(boolean hasBgColor) {
            this.hasBgColor = hasBgColor;
            return this;
        }

        /**
         * 是否具备阴影
         */
        public Builder setHasShadow(boolean hasShadow) {
            this.hasShadow = hasShadow;
            return this;
        }

        /**
         * 是否具备描边
         */
        public Builder setHasStroke(boolean hasStroke) {
            this.hasStroke = hasStroke;
            return this;
        }

        /**
         * 是否循环
         */
        public Builder setLoop(boolean loop) {
            this.loop = loop;
            return this;
        }

        /**
         * 是否跟随分辨率
         */
        public Builder setRatioToScreen(boolean ratioToScreen) {
            this.ratioToScreen = ratioToScreen;
            return this;
        }

        /**
         * 阴影色
         */
        public Builder setShadowColor(int shadowColor) {
            this.shadowColor = shadowColor;
            return this;
        }

        /**
         * 阴影半径
         */
        public Builder setShadowRadius(float shadowRadius) {
            this.shadowRadius = shadowRadius;
            return this;
        }

        /**
         * 字体大小
         */
        public Builder setSize(float size) {
            this.size = size;
            return this;
        }

        /**
         * 背景框的额外边距
         */
        public Builder setSpacePadding(float spacePadding) {
            this.spacePadding = spacePadding;
            return this;
        }

        /**
         * 生效起始时间点
         */
        public Builder setStartPositionMs(long startPositionMs) {
            this.startPositionMs = startPositionMs;
            return this;
        }

        /**
         * 描边色
         */
        public Builder setStrokeColor(int strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        /**
         * 描边宽度
         */
        public Builder setStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        /**
         * 字幕内容
         */
        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTransform(float x, float y, float rotation,
                float scaleX, float scaleY) {
            // Allocates a new array on each call, so items built before this call keep their
            // previous transform.
            this.transform = new float[]{x, y, rotation, scaleX, scaleY};
            return this;
        }

        /**
         * 字体
         */
        public Builder setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        /**
         * 字体名称
         */
        public Builder setTypefaceName(String typefaceName) {
            // Independent of setTypeface. Setting a name does not load or clear the Typeface
            // object.
            this.typefaceName = typefaceName;
            return this;
        }
    }
}
