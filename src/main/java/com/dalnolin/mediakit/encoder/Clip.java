/*
 * A mutable holder whose Builder writes straight into one Clip and returns that same instance from
 * build, so setter calls after build still change the clip. Some getters are aliases: getSpeed and
 * getSpeedRanges return one list, getFilter returns the clip itself, and getTransition returns the
 * provider. getBackground returns the decoration bitmap, while getOverlay returns the background
 * pair.
 */
package com.dalnolin.mediakit.encoder;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.media.MediaExtractor;
import android.net.Uri;
import android.util.Pair;
import android.util.Range;
import android.util.Size;

import com.dalnolin.mediakit.audio.AudioTrack2;
import com.dalnolin.mediakit.base.ResourceProvider;
import com.dalnolin.mediakit.decoder.DataSource;
import com.dalnolin.mediakit.render.filter.GlFilterType;

import java.util.List;

/**
 * One item of a composition as the exporter hands it to the audio and video pipelines: its source
 * (two extractors, one per pipeline), trim range and length in µs, and the settings the renderer
 * applies to it. All-zero colour and transform arrays mean "unchanged".
 */
public class Clip {
    /** Fit the frame into the output, keeping its aspect. */
    public static final int SCALE_FIT = 0;
    /** Fill the output with the frame, keeping its aspect (its edges are cut). */
    public static final int SCALE_FILL = 1;

    private String mediaId;
    private Uri uri;
    private MediaExtractor extractor;
    private MediaExtractor videoExtractor;
    private ResourceProvider resourceProvider;
    private Size size;
    private long durationUs;
    private float frameRate;
    private String outputDir;
    private Pair<Bitmap, Integer> background;
    private Bitmap decoration;
    private long startUs;
    /**
     * Defaults to -1 until setTrimRange sets both ends together.
     */
    private long endUs = -1;
    private int rotation;
    private List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> mosaics;
    /**
     * Nine zeros, which mean unchanged per the class comment, until setColorAdjust replaces the
     * whole array.
     */
    private float[] colorAdjust = new float[9];
    /**
     * Five zeros until setTransform replaces the whole array.
     */
    private float[] transform = new float[5];
    private List<AudioTrack2> audioTracks;
    private List<DataSource> videoTracks;
    private List<? extends DataSource> textTracks;
    private boolean flipVertical;
    private boolean flipHorizontal;
    private List<Pair<Float, Range<Long>>> timeScales;
    private boolean muted;
    private boolean pitchChange;
    /**
     * Defaults to SCALE_FIT (0) unless setScaleType changes it.
     */
    private int scaleType = SCALE_FIT;

    public String getMediaId() {
        return mediaId;
    }

    public Uri getUri() {
        return uri;
    }

    /** The extractor the audio pipeline reads. */
    public MediaExtractor getExtractor() {
        return extractor;
    }

    /** The second extractor on the same source, read by the video pipeline. */
    public MediaExtractor getVideoExtractor() {
        return videoExtractor;
    }

    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    public Size getSize() {
        return size;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public String getOutputDir() {
        return outputDir;
    }

    public long getStartUs() {
        return startUs;
    }

    public long getEndUs() {
        return endUs;
    }

    public int getRotation() {
        return rotation;
    }

    public List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> getMosaics() {
        return mosaics;
    }

    public float[] getTransform() {
        return transform;
    }

    public List<AudioTrack2> getAudioTracks() {
        return audioTracks;
    }

    public List<DataSource> getVideoTracks() {
        return videoTracks;
    }

    public List<? extends DataSource> getTextTracks() {
        return textTracks;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isPitchChange() {
        return pitchChange;
    }

    public List<Pair<Float, Range<Long>>> getSpeedRanges() {
        return timeScales;
    }

    // The renderer's view of the clip.

    /** The effects the renderer takes from the clip: provider, transform and mosaics. */
    public Clip getFilter() {
        // Returns this instance, not a copy, so the renderer reads the clip's own fields.
        return this;
    }

    /** The transition source: the same ResourceProvider. */
    public ResourceProvider getTransition() {
        return resourceProvider;
    }

    public int getScaleType() {
        return scaleType;
    }

    /** The crop changes only the output size, so the renderer gets none. */
    public android.graphics.RectF getCropRect() {
        // Always null.
        return null;
    }

    /** The decoration drawn over the frame. */
    public Bitmap getBackground() {
        // Returns the decoration field, not the background pair.
        return decoration;
    }

    /** The background picture and its index. */
    public Pair<Bitmap, Integer> getOverlay() {
        // Returns the background pair set by setBackground.
        return background;
    }

    /** Vertical, horizontal. */
    public Pair<Boolean, Boolean> getFlip() {
        // A new Pair is made on each call; first holds the vertical flag and second the horizontal
        // one.
        return Pair.create(flipVertical, flipHorizontal);
    }

    public float[] getColorAdjustment() {
        return colorAdjust;
    }

    public List<Pair<Float, Range<Long>>> getSpeed() {
        return timeScales;
    }

    public static class Builder {
        /**
         * One Clip per builder; every setter writes into it directly.
         */
        private final Clip clip = new Clip();

        public Builder setMediaId(String mediaId) {
            clip.mediaId = mediaId;
            return this;
        }

        public Builder setUri(Uri uri) {
            clip.uri = uri;
            return this;
        }

        public Builder setExtractor(MediaExtractor extractor) {
            clip.extractor = extractor;
            return this;
        }

        public Builder setVideoExtractor(MediaExtractor extractor) {
            clip.videoExtractor = extractor;
            return this;
        }

        public Builder setResourceProvider(ResourceProvider provider) {
            clip.resourceProvider = provider;
            return this;
        }

        public Builder setSize(Size size) {
            clip.size = size;
            return this;
        }

        public Builder setDurationUs(long durationUs) {
            clip.durationUs = durationUs;
            return this;
        }

        public Builder setFrameRate(float frameRate) {
            clip.frameRate = frameRate;
            return this;
        }

        public Builder setOutputDir(String dir) {
            clip.outputDir = dir;
            return this;
        }

        public Builder setBackground(Pair<Bitmap, Integer> background) {
            clip.background = background;
            return this;
        }

        public Builder setDecoration(Bitmap decoration) {
            clip.decoration = decoration;
            return this;
        }

        /**
         * Both ends are stored exactly as given, in µs.
         */
        public Builder setTrimRange(long startUs, long endUs) {
            clip.startUs = startUs;
            clip.endUs = endUs;
            return this;
        }

        public Builder setRotation(int rotation) {
            clip.rotation = rotation;
            return this;
        }

        public Builder setMosaics(List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> mosaics) {
            clip.mosaics = mosaics;
            return this;
        }

        /** x, y, w, h, rotation, alpha, brightness, contrast, saturation. */
        public Builder setColorAdjust(float x, float y, float w, float h, float rotation, float alpha,
                                      float brightness, float contrast, float saturation) {
            // Indices 0–4 hold placement, 5 holds alpha, and 6–8 hold brightness, contrast and
            // saturation, in that order.
            clip.colorAdjust = new float[]{x, y, w, h, rotation, alpha, brightness, contrast, saturation};
            return this;
        }

        public Builder setTransform(float a, float b, float c, float d, float e) {
            clip.transform = new float[]{a, b, c, d, e};
            return this;
        }

        public Builder setAudioTracks(List<AudioTrack2> tracks) {
            clip.audioTracks = tracks;
            return this;
        }

        public Builder setVideoTracks(List<DataSource> tracks) {
            clip.videoTracks = tracks;
            return this;
        }

        public Builder setTextTracks(List<? extends DataSource> tracks) {
            clip.textTracks = tracks;
            return this;
        }

        public Builder setFlipVertical(boolean flip) {
            clip.flipVertical = flip;
            return this;
        }

        public Builder setFlipHorizontal(boolean flip) {
            clip.flipHorizontal = flip;
            return this;
        }

        /**
         * This one list is returned by both getSpeedRanges and getSpeed.
         */
        public Builder setTimeScales(List<Pair<Float, Range<Long>>> scales) {
            clip.timeScales = scales;
            return this;
        }

        public Builder setMuted(boolean muted) {
            clip.muted = muted;
            return this;
        }

        public Builder setPitchChange(boolean pitchChange) {
            clip.pitchChange = pitchChange;
            return this;
        }

        public Builder setScaleType(int scaleType) {
            clip.scaleType = scaleType;
            return this;
        }

        public Clip build() {
            // Every call returns the same instance.
            return clip;
        }
    }
}
