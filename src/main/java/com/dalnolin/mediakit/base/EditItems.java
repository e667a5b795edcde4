/*
 * Value holders that carry edit parameters between parts of the program. Each nested class keeps
 * public fields that its constructor sets and that getters read. Several classes build their
 * toString from text pieces rebuilt at call time: a small private decode helper XORs a slice of a
 * static short table with a key, one char per entry. The track classes wrap lists of model items.
 * ScaleTrack alone reshapes its input, filling timeline gaps with 1.0 time-scale segments and
 * ending with an open segment.
 */
package com.dalnolin.mediakit.base;

import android.graphics.Bitmap;

import com.dalnolin.mediakit.render.models.MediaItem;
import com.dalnolin.mediakit.render.models.MosaicItem;
import com.dalnolin.mediakit.render.models.ScaleItem;
import com.dalnolin.mediakit.render.models.TextItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditItems {
    /**
     * Table read only by the outer decode; each entry becomes one char after XOR with the key
     * passed in.
     */
    private static short[] codes = {(short) 22146, (short) 22157};

    /**
     * Builds end - start chars from codes[start] through codes[end - 1], each XORed with key and
     * narrowed to char. An end below start throws NegativeArraySizeException, and an index past
     * the table throws ArrayIndexOutOfBoundsException.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (codes[start + i] ^ key);
        }
        return new String(chars);
    }

    @Override
    public String toString() {
        // Reads both table entries, indices 0 and 1, so the result is always two chars long.
        return decode(0, 2, 22220);
    }

    /**
     * Placement of one element: uniform scale, rotation, x/y position and alpha, all public and
     * open to change after construction.
     */
    public static class Transform extends EditItems {
        /**
         * toString reads this table in consecutive slices 0-8, 8-18, 18-27, 27-36 and 36-46, each
         * with its own key, together covering all 46 entries.
         */
        private static short[] codesTransform = {(short) 24002, (short) 24027, (short) 24004, (short) 24029, (short) 24006, (short) 24042, (short) 23944, (short) 23954, (short) 16868, (short) 16872, (short) 16824, (short) 16801, (short) 16830, (short) 16807, (short) 16828, (short) 16785, (short) 16882, (short) 16872, (short) 22658, (short) 22670, (short) 22735, (short) 22720, (short) 22729, (short) 22722, (short) 22731, (short) 22676, (short) 22670, (short) 19324, (short) 19312, (short) 19239, (short) 19257, (short) 19252, (short) 19236, (short) 19256, (short) 19306, (short) 19312, (short) 16837, (short) 16841, (short) 16769, (short) 16780, (short) 16768, (short) 16782, (short) 16769, (short) 16797, (short) 16851, (short) 16841};
        public float alpha;
        public float rotation;
        public float scale;
        public float x;
        public float y;

        /**
         * Same slice-and-XOR scheme as the outer decode, but it reads codesTransform; being
         * private and static, it is the one this class's toString calls.
         */
        private static String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                chars[i] = (char) (codesTransform[start + i] ^ key);
            }
            return new String(chars);
        }

        /**
         * Parameter order is scale, rotation, x, y, alpha, which differs from the field order.
         * Since all five are float, a caller that swaps two of them still compiles.
         */
        public Transform(float scale, float rotation, float x, float y, float alpha) {
            this.scale = scale;
            this.rotation = rotation;
            this.x = x;
            this.y = y;
            this.alpha = alpha;
        }

        public float getScale() {
            return this.scale;
        }

        public float getRotation() {
            return this.rotation;
        }

        public float getX() {
            return this.x;
        }

        public float getAlpha() {
            return this.alpha;
        }

        public float getY() {
            return this.y;
        }

        @Override // com.dalnolin.mediakit.base.EditItems
        public String toString() {
            // Interleaves five decoded slices with the fields in the order scale, rotation, x, y,
            // alpha; floats are appended with standard Float.toString formatting.
            return decode(0, 8, 23986) + this.scale + decode(8, 18, 16840) + this.rotation + decode(18, 27, 22702) + this.x + decode(27, 36, 19280) + this.y + decode(36, 46, 16873) + this.alpha;
        }
    }

    /**
     * Placement plus colour values for one element: position, size, rotation and alpha, followed
     * by brightness, contrast and saturation.
     */
    public static class ColorAdjust extends EditItems {
        /**
         * toString reads nine consecutive slices of this table, from index 0 up to index 97.
         */
        private static short[] codesAdjust = {(short) 20241, (short) 20225, (short) 20250, (short) 20244, (short) 20251, (short) 20231, (short) 20253, (short) 20246, (short) 20224, (short) 20224, (short) 20297, (short) 20307, (short) 24288, (short) 24300, (short) 24239, (short) 24227, (short) 24226, (short) 24248, (short) 24254, (short) 24237, (short) 24255, (short) 24248, (short) 24310, (short) 24300, (short) 18939, (short) 18935, (short) 18852, (short) 18870, (short) 18851, (short) 18850, (short) 18853, (short) 18870, (short) 18851, (short) 18878, (short) 18872, (short) 18873, (short) 18925, (short) 18935, (short) 20307, (short) 20290, (short) 20298, (short) 20311, (short) 20290, (short) 20309, (short) 20294, (short) 20307, (short) 20306, (short) 20309, (short) 20290, (short) 20253, (short) 20231, (short) 24501, (short) 24505, (short) 24557, (short) 24566, (short) 24567, (short) 24572, (short) 24483, (short) 24505, (short) 20800, (short) 20812, (short) 20740, (short) 20741, (short) 20747, (short) 20740, (short) 20736, (short) 20741, (short) 20747, (short) 20740, (short) 20760, (short) 20822, (short) 20812, (short) 24509, (short) 24486, (short) 24495, (short) 24490, (short) 24481, (short) 24505, (short) 24564, (short) 24558, (short) 22922, (short) 22918, (short) 22976, (short) 22983, (short) 22978, (short) 22979, (short) 22940, (short) 22918, (short) 24400, (short) 24412, (short) 24335, (short) 24340, (short) 24349, (short) 24334, (short) 24332, (short) 24390, (short) 24412};
        public float alpha;
        public float brightness;
        public float contrast;
        public float height;
        public float rotation;
        public float saturation;
        public float width;
        public float x;
        public float y;

        private static String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                chars[i] = (char) (codesAdjust[start + i] ^ key);
            }
            return new String(chars);
        }

        /**
         * Takes nine floats positionally: x, y, width, height, rotation, alpha, brightness,
         * contrast, saturation. Swapping two of them compiles silently, since all are float.
         */
        public ColorAdjust(float x, float y, float width, float height, float rotation, float alpha, float brightness, float contrast, float saturation) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.alpha = alpha;
            this.brightness = brightness;
            this.contrast = contrast;
            this.saturation = saturation;
        }

        public float getX() {
            return this.x;
        }

        public float getY() {
            return this.y;
        }

        public float getContrast() {
            return this.contrast;
        }

        public float getAlpha() {
            return this.alpha;
        }

        public float getWidth() {
            return this.width;
        }

        public float getBrightness() {
            return this.brightness;
        }

        public float getSaturation() {
            return this.saturation;
        }

        public float getHeight() {
            return this.height;
        }

        public float getRotation() {
            return this.rotation;
        }

        @Override // com.dalnolin.mediakit.base.EditItems
        public String toString() {
            // Appends the nine fields in constructor order, each preceded by its own decoded slice
            // with its own key.
            return decode(0, 12, 20339) + this.x + decode(12, 24, 24268) + this.y + decode(24, 38, 18903) + this.width + decode(38, 51, 20263) + this.height + decode(51, 59, 24473) + this.rotation + decode(59, 72, 20844) + this.alpha + decode(72, 80, 24526) + this.brightness + decode(80, 88, 22950) + this.contrast + decode(88, 97, 24444) + this.saturation;
        }
    }

    /**
     * Wraps a text item list. The list reference is stored as given, so later changes made through
     * the caller's reference or through getItems are seen here.
     */
    public static class TextTrack extends EditItems {
        public List<TextItem> items;

        public TextTrack(List<TextItem> list) {
            this.items = list;
        }

        public List<TextItem> getItems() {
            return this.items;
        }

        @Override // com.dalnolin.mediakit.base.EditItems
        public String toString() {
            // Copies the list to an array so Arrays.toString prints each item's own toString
            // inside brackets. A null list throws NullPointerException here.
            return Arrays.toString(this.items.toArray());
        }
    }

    /**
     * Media item list plus a duration. Nothing here checks the duration against the items' own
     * timing.
     */
    public static class MediaTrack extends EditItems {
        public float duration;
        public List<MediaItem> items;

        /**
         * Stores the list reference as passed, with no copy and no null check.
         */
        public MediaTrack(float duration, List<MediaItem> list) {
            this.duration = duration;
            this.items = list;
        }

        public float getDuration() {
            return this.duration;
        }

        public List<MediaItem> getItems() {
            return this.items;
        }

        @Override // com.dalnolin.mediakit.base.EditItems
        public String toString() {
            return Arrays.toString(this.items.toArray());
        }
    }

    /**
     * Mosaic item list, stored and exposed by reference like the other tracks.
     */
    public static class MosaicTrack extends EditItems {
        public List<MosaicItem> items;

        public MosaicTrack(List<MosaicItem> list) {
            this.items = list;
        }

        public List<MosaicItem> getItems() {
            return this.items;
        }

        @Override // com.dalnolin.mediakit.base.EditItems
        public String toString() {
            return Arrays.toString(this.items.toArray());
        }
    }

    /**
     * Time-scale segments covering the items' timeline. Unlike the other tracks, it builds its own
     * list instead of keeping the caller's.
     */
    public static class ScaleTrack extends EditItems {
        public List<ScaleItem> items;

        // Fills gaps before and between the given items with normal-speed segments and appends an open-ended one.
        public ScaleTrack(List<ScaleItem> list) {
            // A new list, so the caller's list is left unchanged; the original items are added to
            // it by reference.
            List<ScaleItem> result = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                ScaleItem scaleItem = list.get(i);
                // Only the first item can get a leading segment, and only if it starts after 0. A
                // first item starting at 0 or earlier gets none.
                if (i == 0 && scaleItem.getStartPositionMs() > 0) {
                    ScaleItem.Builder builder = new ScaleItem.Builder().setStartPositionMs(0L);
                    result.add(builder.setEndPositionMs(scaleItem.getStartPositionMs()).setTimeScale(1.0f).build());
                } else if (i > 0 && scaleItem.getStartPositionMs() != list.get(i - 1).getEndPositionMs()) {
                    ScaleItem.Builder builder = new ScaleItem.Builder().setStartPositionMs(list.get(i - 1).getEndPositionMs());
                    result.add(builder.setEndPositionMs(scaleItem.getStartPositionMs()).setTimeScale(1.0f).build());
                }
                result.add(scaleItem);
            }
            // The tail segment starts at the last item's end and takes -1 as its end, so the
            // example above ends with 6000 to -1. An empty input yields an empty list with no
            // segments at all.
            if (list.size() > 0) {
                result.add(new ScaleItem.Builder().setStartPositionMs(list.get(list.size() - 1).getEndPositionMs()).setEndPositionMs(-1L).setTimeScale(1.0f).build());
            }
            this.items = result;
        }

        public List<ScaleItem> getItems() {
            return this.items;
        }

        @Override // com.dalnolin.mediakit.base.EditItems
        public String toString() {
            return Arrays.toString(this.items.toArray());
        }
    }

    /**
     * Holds one bitmap; toString appends the Bitmap's own toString after a 12-char decoded prefix.
     */
    public static class BitmapHolder extends EditItems {
        private static short[] codesBitmap = {(short) 22598, (short) 22599, (short) 22593, (short) 22605, (short) 22608, (short) 22595, (short) 22614, (short) 22603, (short) 22605, (short) 22604, (short) 22552, (short) 22530};
        public Bitmap bitmap;

        private static String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                chars[i] = (char) (codesBitmap[start + i] ^ key);
            }
            return new String(chars);
        }

        public BitmapHolder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return this.bitmap;
        }

        @Override // com.dalnolin.mediakit.base.EditItems
        public String toString() {
            return decode(0, 12, 22562) + this.bitmap;
        }
    }

    /**
     * Bitmap tagged with an int index; the index is stored as given, with no range check.
     */
    public static class TextureBitmap extends EditItems {
        private static short[] codesTexture = {(short) 22365, (short) 22366, (short) 22364, (short) 22356, (short) 22360, (short) 22349, (short) 22352, (short) 22346, (short) 22353, (short) 22363, (short) 22277, (short) 22303, (short) 19871, (short) 19859, (short) 19921, (short) 19935, (short) 19910, (short) 19905, (short) 19967, (short) 19926, (short) 19909, (short) 19926, (short) 19935, (short) 19849, (short) 19859};
        public Bitmap bitmap;
        public int index;

        private static String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                chars[i] = (char) (codesTexture[start + i] ^ key);
            }
            return new String(chars);
        }

        public TextureBitmap(Bitmap bitmap, int index) {
            this.bitmap = bitmap;
            this.index = index;
        }

        public Bitmap getBitmap() {
            return this.bitmap;
        }

        public int getIndex() {
            return this.index;
        }

        @Override // com.dalnolin.mediakit.base.EditItems
        public String toString() {
            // Two slices, 0-12 and 12-25, come before the bitmap and the index respectively.
            return decode(0, 12, 22335) + this.bitmap + decode(12, 25, 19891) + this.index;
        }
    }

    /**
     * Three ints kept in the order first, second, third; toString prints them in that order.
     */
    public static class IntTriple extends EditItems {
        private static short[] codesTriple = {(short) 29021, (short) 28995, (short) 29006, (short) 29022, (short) 28994, (short) 28944, (short) 28938, (short) 21976, (short) 21972, (short) 21916, (short) 21905, (short) 21917, (short) 21907, (short) 21916, (short) 21888, (short) 21966, (short) 21972, (short) 23966, (short) 23954, (short) 24016, (short) 24027, (short) 24006, (short) 24000, (short) 24019, (short) 24006, (short) 24023, (short) 23944, (short) 23954};
        public int first;
        public int second;
        public int third;

        private static String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                chars[i] = (char) (codesTriple[start + i] ^ key);
            }
            return new String(chars);
        }

        public IntTriple(int first, int second, int third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }

        public int getThird() {
            return this.third;
        }

        public int getSecond() {
            return this.second;
        }

        public int getFirst() {
            return this.first;
        }

        @Override // com.dalnolin.mediakit.base.EditItems
        public String toString() {
            return decode(0, 7, 28970) + this.first + decode(7, 17, 22004) + this.second + decode(17, 28, 23986) + this.third;
        }
    }

    /**
     * Time range in milliseconds. Nothing checks that startMs is no greater than endMs.
     */
    public static class TimeRange extends EditItems {
        private static short[] codesRange = {(short) 21971, (short) 21972, (short) 21953, (short) 21970, (short) 21972, (short) 22000, (short) 21967, (short) 21971, (short) 21961, (short) 21972, (short) 21961, (short) 21967, (short) 21966, (short) 21997, (short) 21971, (short) 21914, (short) 21888, (short) 28760, (short) 28756, (short) 28689, (short) 28698, (short) 28688, (short) 28708, (short) 28699, (short) 28679, (short) 28701, (short) 28672, (short) 28701, (short) 28699, (short) 28698, (short) 28729, (short) 28679, (short) 28750, (short) 28756};
        public long endMs;
        public long startMs;

        private static String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                chars[i] = (char) (codesRange[start + i] ^ key);
            }
            return new String(chars);
        }

        /**
         * Start comes first here, although endMs is declared first; fields are assigned by name,
         * so declaration order has no effect.
         */
        public TimeRange(long startMs, long endMs) {
            this.startMs = startMs;
            this.endMs = endMs;
        }

        public long getEndMs() {
            return this.endMs;
        }

        public long getStartMs() {
            return this.startMs;
        }

        @Override // com.dalnolin.mediakit.base.EditItems
        public String toString() {
            return decode(0, 17, 21920) + this.startMs + decode(17, 34, 28788) + this.endMs;
        }
    }

    /**
     * Integer rectangle given as x, y, width and height; width and height are not checked for
     * sign.
     */
    public static class IntQuad extends EditItems {
        private static short[] codesQuad = {(short) 29367, (short) 29429, (short) 29423, (short) 23681, (short) 23693, (short) 23764, (short) 23703, (short) 23693, (short) 22535, (short) 22539, (short) 22620, (short) 22594, (short) 22607, (short) 22623, (short) 22595, (short) 22545, (short) 22539, (short) 29401, (short) 29397, (short) 29341, (short) 29328, (short) 29340, (short) 29330, (short) 29341, (short) 29313, (short) 29391, (short) 29397};
        public int height;
        public int width;
        public int x;
        public int y;

        private static String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                chars[i] = (char) (codesQuad[start + i] ^ key);
            }
            return new String(chars);
        }

        public IntQuad(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return this.height;
        }

        public int getWidth() {
            return this.width;
        }

        public int getX() {
            return this.x;
        }

        public int getY() {
            return this.y;
        }

        @Override // com.dalnolin.mediakit.base.EditItems
        public String toString() {
            // Slices of 3, 5, 9 and 10 chars come before x, y, width and height respectively.
            return decode(0, 3, 29391) + this.x + decode(3, 8, 23725) + this.y + decode(8, 17, 22571) + this.width + decode(17, 27, 29429) + this.height;
        }
    }

    /**
     * Box for a single value. The type parameter is erased at runtime, so toString relies on the
     * value's own toString, and a null value prints as null.
     */
    public static class ValueHolder<T> extends EditItems {
        private static short[] codesValue = {(short) 23683, (short) 23759, (short) 23765};
        public T value;

        private static String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                chars[i] = (char) (codesValue[start + i] ^ key);
            }
            return new String(chars);
        }

        public ValueHolder(T value) {
            this.value = value;
        }

        public T getValue() {
            return this.value;
        }

        @Override // com.dalnolin.mediakit.base.EditItems
        public String toString() {
            return decode(0, 3, 23797) + this.value;
        }
    }
}
