/*
 * Collects per-feature edit settings for the rendering pipeline into an insertion-ordered map
 * keyed by GlFilterType, where each value is an EditItems object holding that feature's
 * parameters. Callers fill a Builder by chaining setters, optionally starting from an earlier map,
 * and then call build. The result is a GlFilterConfig with its own map in which the background
 * entry, if present, comes first. Each key holds one value, so repeating a setter replaces the
 * earlier value. setTransition and setMagic each also clear every other key of their own family.
 */
package com.dalnolin.mediakit.render.filter;

import android.graphics.Bitmap;

import com.dalnolin.mediakit.base.EditItems;
import com.dalnolin.mediakit.render.models.MediaItem;
import com.dalnolin.mediakit.render.models.MosaicItem;
import com.dalnolin.mediakit.render.models.ScaleItem;
import com.dalnolin.mediakit.render.models.TextItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GlFilterConfig {

    /**
     * Consumers see the features in this map's iteration order. LinkedHashMap keeps insertion
     * order, and putting an existing key again does not move it.
     */
    private final Map<GlFilterType, EditItems> configs = new LinkedHashMap<>();

    private GlFilterConfig(Map<GlFilterType, EditItems> configs) {
        // The background is inserted first, so it is iterated first. The later putAll overwrites
        // it with the same value but leaves its position alone, while the other keys keep their
        // builder order. For example, builder order CROP, BACKGROUND, MUTE becomes BACKGROUND,
        // CROP, MUTE.
        if (configs.containsKey(GlFilterType.EDITOR_BACKGROUND)) {
            this.configs.put(GlFilterType.EDITOR_BACKGROUND,
                    configs.get(GlFilterType.EDITOR_BACKGROUND));
        }
        this.configs.putAll(configs);
    }

    /**
     * Returns the live map rather than a copy, so any change made through it alters this config.
     */
    public Map<GlFilterType, EditItems> getConfigs() {
        return configs;
    }

    /**
     * Each setter stores one entry under its GlFilterType and returns the builder for chaining.
     * Calling a setter again for the same key replaces the value but keeps the key's original
     * position, unless the setter removes the key first.
     */
    public static final class Builder {

        /**
         * Read only by decode to build the exception messages. setMagic reads entries 0 to 19 and
         * setTransition reads entries 20 to 44, which together cover the whole 45-entry table.
         */
        private static short[] encoded = {25099, 25136, 25141, 25136, 25137, 25129, 25136, 25214, 25139, 25151,
                25145, 25143, 25149, 25214, 25130, 25127, 25134, 25147, 25188, 25214, 32279, 32300, 32297, 32300,
                32301, 32309, 32300, 32354, 32310, 32304, 32291, 32300, 32305, 32299, 32310, 32299, 32301, 32300,
                32354, 32310, 32315, 32306, 32295, 32376, 32354};

        /**
         * The builder's working map. Positions in it matter only relative to each other, because
         * the GlFilterConfig constructor moves the background to the front.
         */
        private final Map<GlFilterType, EditItems> configs = new LinkedHashMap<>();

        // Decodes a slice of the encoded table with the given XOR key
        private static String decode(int start, int end, int key) {
            // Requires 0 <= start <= end <= encoded.length, otherwise the array access throws;
            // start == end gives an empty string. Each char is the table entry XORed with the key
            // and narrowed back to 16 bits.
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                chars[i] = (char) (encoded[start + i] ^ key);
            }
            return new String(chars);
        }

        public Builder() {
        }

        /**
         * Copies the entries of an earlier map so an existing config can be edited. The map itself
         * is not kept, but its EditItems values are the same objects. Transition or magic keys
         * copied here are cleared only if setTransition or setMagic is called later.
         */
        public Builder(Map<GlFilterType, EditItems> oldConfigs) {
            configs.putAll(oldConfigs);
        }

        /**
         * EDITOR_BACKGROUND
         */
        public Builder setBackground(Bitmap data, int color) {
            // Removing the key first moves the background to the end of the builder's order
            // instead of its old slot. This only matters inside the builder, since build puts it
            // first anyway.
            configs.remove(GlFilterType.EDITOR_BACKGROUND);
            configs.put(GlFilterType.EDITOR_BACKGROUND,
                    new EditItems.TextureBitmap(data, color));
            return this;
        }

        /**
         * EDITOR_MUTE
         */
        public Builder setMute(boolean mute) {
            configs.put(GlFilterType.EDITOR_MUTE,
                    new EditItems.ValueHolder<>(mute));
            return this;
        }

        /**
         * EDITOR_PITCH_CHANGE
         */
        public Builder setPitchChanged(boolean changed) {
            configs.put(GlFilterType.EDITOR_PITCH_CHANGE,
                    new EditItems.ValueHolder<>(changed));
            return this;
        }

        /**
         * EDITOR_FITMODE
         */
        public Builder setFitMode(boolean keepAll) {
            configs.put(GlFilterType.EDITOR_FITMODE,
                    new EditItems.ValueHolder<>(keepAll));
            return this;
        }

        /**
         * EDITOR_CANVAS
         */
        public Builder setCanvas(float ratio) {
            configs.put(GlFilterType.EDITOR_CANVAS,
                    new EditItems.ValueHolder<>(ratio));
            return this;
        }

        /**
         * EDITOR_CLIP
         */
        public Builder setClipRange(long start, long end) {
            // start and end are stored as given, with no check on their order or sign at this
            // point.
            configs.put(GlFilterType.EDITOR_CLIP,
                    new EditItems.TimeRange(start, end));
            return this;
        }

        /**
         * EDITOR_CROP
         */
        public Builder setCropRect(int x, int y, int width, int height) {
            configs.put(GlFilterType.EDITOR_CROP,
                    new EditItems.IntQuad(x, y, width, height));
            return this;
        }

        /**
         * EDITOR_FLIP_HORIZONTAL
         */
        public Builder setFlipHorizontal(boolean flip) {
            configs.put(GlFilterType.EDITOR_FLIP_HORIZONTAL,
                    new EditItems.ValueHolder<>(flip));
            return this;
        }

        /**
         * EDITOR_FLIP_VERTICAL
         */
        public Builder setFlipVertical(boolean flip) {
            configs.put(GlFilterType.EDITOR_FLIP_VERTICAL,
                    new EditItems.ValueHolder<>(flip));
            return this;
        }

        /**
         * EDITOR_DECORATION
         */
        public Builder setDecoration(Bitmap data) {
            configs.put(GlFilterType.EDITOR_DECORATION,
                    new EditItems.BitmapHolder(data));
            return this;
        }

        /**
         * EDITOR_COLOR
         */
        public Builder setColors(int exposure, int highlights, int shadows,
                                 int temperature, int tintAlpha, int tintRed,
                                 int tintGreen, int tintBlue, int saturation) {
            // The int settings become floats: the first five are divided by 50, and the three tint
            // channels and saturation by 100. For example, exposure 25 gives 0.5 and tintRed 100
            // gives 1.0. The float divisor keeps fractions, so 25 / 50f is 0.5 rather than 0.
            configs.put(GlFilterType.EDITOR_COLOR,
                    new EditItems.ColorAdjust(
                            (exposure / 50f),
                            (highlights / 50f),
                            (shadows / 50f),
                            (temperature / 50f),
                            (tintAlpha / 50f),
                            (tintRed / 100f),
                            (tintGreen / 100f),
                            (tintBlue / 100f),
                            (saturation / 100f)));
            return this;
        }

        /**
         * EDITOR_ROTATE
         */
        public Builder setRotation(int discrete) {
            // Snaps to the nearest quarter turn, e.g. 100 becomes 90, 320 becomes 0, and 400
            // becomes 40 and then 0. Negative inputs wrap to the equivalent angle, e.g. -90 becomes 270.
            discrete = ((discrete % 360) + 360) % 360;
            // Each band is 90 wide and centred on a quarter turn, and a value exactly on a
            // boundary goes up: 45 gives 90, 135 gives 180, 225 gives 270, and 315 gives 0.
            if (discrete < 45) {
                discrete = 0;
            } else if (discrete < 135) {
                discrete = 90;
            } else if (discrete < 225) {
                discrete = 180;
            } else if (discrete < 315) {
                discrete = 270;
            } else {
                discrete = 0;
            }
            configs.put(GlFilterType.EDITOR_ROTATE,
                    new EditItems.ValueHolder<>(discrete));
            return this;
        }

        /**
         * EDITOR_TRANSFORM
         */
        public Builder setTransform(float scale, float rotate, float translateX,
                                    float translateY, float alpha) {
            configs.put(GlFilterType.EDITOR_TRANSFORM,
                    new EditItems.Transform(scale, rotate, translateX, translateY, alpha));
            return this;
        }

        /**
         * EDITOR_COMPRESS
         */
        public Builder setCompress(int w, int h, int kbps) {
            configs.put(GlFilterType.EDITOR_COMPRESS,
                    new EditItems.IntTriple(w, h, kbps));
            return this;
        }

        /**
         * EDITOR_MUSIC
         */
        public Builder addMusic(float secondsTimeScale, List<MediaItem> items) {
            // The key is fixed, so a second addMusic call replaces the earlier track list instead
            // of appending to it. addVideo below behaves the same way with its own key.
            configs.put(GlFilterType.EDITOR_MUSIC,
                    new EditItems.MediaTrack(secondsTimeScale, items));
            return this;
        }

        /**
         * EDITOR_VIDEO
         */
        public Builder addVideo(float secondsTimeScale, List<MediaItem> items) {
            configs.put(GlFilterType.EDITOR_VIDEO,
                    new EditItems.MediaTrack(secondsTimeScale, items));
            return this;
        }

        /**
         * EDITOR_MOSAIC
         */
        public Builder setMosaic(List<MosaicItem> items) {
            configs.put(GlFilterType.EDITOR_MOSAIC,
                    new EditItems.MosaicTrack(items));
            return this;
        }

        /**
         * EDITOR_TIMESCALE
         */
        public Builder setTimeScale(List<ScaleItem> items) {
            configs.put(GlFilterType.EDITOR_TIMESCALE,
                    new EditItems.ScaleTrack(items));
            return this;
        }

        /**
         * EDITOR_TEXT
         */
        public Builder addText(List<TextItem> items) {
            configs.put(GlFilterType.EDITOR_TEXT,
                    new EditItems.TextTrack(items));
            return this;
        }

        /**
         * EDITOR_BACKGROUND id
         */
        public Builder setLiveground(int idx) {
            // Stores a TextureBitmap with a null bitmap and idx in the colour argument. It goes
            // through setBackground, so it replaces any bitmap background that was set before.
            return setBackground(null, idx);
        }

        /**
         * 设置默认的转场（移除已有的）
         */
        public Builder setTransition(GlFilterType type) {
            // This test counts as a transition any constant declared between TRANSITION_BOUNCE and
            // TRANSITION_WIPE_RIGHT inclusive, based on enum declaration order. A null type throws
            // NullPointerException at ordinal().
            if (type.ordinal() < GlFilterType.TRANSITION_BOUNCE.ordinal() || type.ordinal()
                    > GlFilterType.TRANSITION_WIPE_RIGHT.ordinal()) {
                // The message is a decoded text followed by the rejected type.
                throw new IllegalArgumentException(
                        decode(20, 45, 32322) + type);
            }
            // Matching keys are collected first and removed in a second loop, because removing
            // from the map while iterating its keySet would throw ConcurrentModificationException.
            List<GlFilterType> removeFilters = new ArrayList<>();
            for (GlFilterType key : configs.keySet()) {
                if (key.ordinal() >= GlFilterType.TRANSITION_BOUNCE.ordinal()
                    && key.ordinal() <= GlFilterType.TRANSITION_WIPE_RIGHT.ordinal()) {
                    removeFilters.add(key);
                }
            }
            for (GlFilterType key : removeFilters) {
                configs.remove(key);
            }
            // An empty EditItems is enough, because the key itself is the setting. It is added at
            // the end of the order, and after the removal above it is the only transition key.
            configs.put(type, new EditItems());
            return this;
        }

        /**
         * 设置默认的特效（移除已有的）
         */
        public Builder setMagic(GlFilterType type) {
            // Same range test as setTransition, covering the constants declared from MAGIC_SAKURA
            // to MAGIC_SWEETS inclusive.
            if (type.ordinal() < GlFilterType.MAGIC_SAKURA.ordinal()
                    || type.ordinal() > GlFilterType.MAGIC_SWEETS.ordinal()) {
                throw new IllegalArgumentException(
                        decode(0, 20, 25182) + type);
            }
            List<GlFilterType> removeFilters = new ArrayList<>();
            for (GlFilterType key : configs.keySet()) {
                if (key.ordinal() >= GlFilterType.MAGIC_SAKURA.ordinal()
                        && key.ordinal() <= GlFilterType.MAGIC_SWEETS.ordinal()) {
                    removeFilters.add(key);
                }
            }
            for (GlFilterType key : removeFilters) {
                configs.remove(key);
            }
            // Leaves exactly one magic key in the map, stored with an empty EditItems just like a
            // transition.
            configs.put(type, new EditItems());
            return this;
        }

        /**
         * 最终构建
         */
        public GlFilterConfig build() {
            // The constructor copies entries into a new map, so the builder can keep being changed
            // and built again without affecting configs already returned. The EditItems values are
            // still shared between them.
            return new GlFilterConfig(configs);
        }
    }
}
