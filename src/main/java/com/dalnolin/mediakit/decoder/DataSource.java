/*
 * An immutable description of one overlay source, made through the nested Builder. The constructor
 * folds any negative end into -1. The loop and primary flags are passed in the compress and aspect
 * slots and read back through the isLoop and isPrimary aliases. Several Builder setters are
 * aliases that write the same field, so the last one called wins.
 */
package com.dalnolin.mediakit.decoder;

import android.net.Uri;

import com.dalnolin.mediakit.base.ShaderProgram;

/**
 * One overlay source: where it sits on the clip's timeline (startUs..endUs, -1 = open end), which
 * span of the source it plays (sourceStartUs..sourceEndUs), its placement (x, y, w, h, rotation)
 * and two flags: loop (stored as "compress disabled") and primary (stored as "aspect correct
 * disabled").
 */
public class DataSource {
    private final Uri uri;
    private final long startUs;
    private final long endUs;
    private final long sourceStartUs;
    private final long sourceEndUs;
    private final boolean disableCompress;
    private final float[] transform;
    private final boolean disableAspectCorrect;

    public DataSource(Uri uri, long startUs, long endUs, long sourceStartUs, long sourceEndUs,
                      boolean disableCompress, float[] transform, boolean disableAspectCorrect) {
        this.uri = uri;
        this.startUs = startUs;
        // Any negative end is stored as -1, so a caller passing -5 gets -1 back and callers can
        // test open ends with a single "< 0".
        this.endUs = endUs < 0 ? -1 : endUs;
        this.sourceStartUs = sourceStartUs;
        this.sourceEndUs = sourceEndUs < 0 ? -1 : sourceEndUs;
        this.disableCompress = disableCompress;
        // The array is kept by reference, not copied, so later writes to the caller's array show
        // through getTransform.
        this.transform = transform;
        this.disableAspectCorrect = disableAspectCorrect;
    }

    public Uri getUri() {
        return uri;
    }

    public long getStartUs() {
        return startUs;
    }

    public long getEndUs() {
        return endUs;
    }

    public long getSourceStartUs() {
        return sourceStartUs;
    }

    public long getSourceEndUs() {
        return sourceEndUs;
    }

    /** Where the decoder starts reading the source. */
    public long getStartPositionUs() {
        return getSourceStartUs();
    }

    public float[] getTransform() {
        return transform;
    }

    public boolean isCompressDisabled() {
        return disableCompress;
    }

    public boolean isAspectCorrectDisabled() {
        return disableAspectCorrect;
    }

    /** The program a decoder draws this source's frames with: the plain one. */
    public ShaderProgram getEffect() {
        // A new ShaderProgram is made on every call, so two calls never hand back the same
        // instance.
        return new ShaderProgram();
    }

    public boolean isLoop() {
        return isCompressDisabled();
    }

    public boolean isPrimary() {
        return isAspectCorrectDisabled();
    }

    public static class Builder {
        private Uri uri;
        private long startUs;
        /**
         * Defaults to -1, an open end, until setTimelineEndUs or setEndPositionUs is called.
         */
        private long endUs = -1;
        private long sourceStartUs;
        private long sourceEndUs = -1;
        private boolean loop;
        /**
         * Five zeros (x, y, w, h, rotation) until setTransform replaces the whole array.
         */
        private float[] transform = new float[5];
        private boolean primary;

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        /**
         * This field becomes the constructor's disableAspectCorrect argument, so it is what
         * isPrimary later returns.
         */
        public Builder setFromVideo(boolean primary) {
            this.primary = primary;
            return this;
        }

        public Builder setPrimary(boolean primary) {
            return setFromVideo(primary);
        }

        public Builder setSourceStartUs(long us) {
            this.sourceStartUs = us;
            return this;
        }

        public Builder setTrimStartUs(long us) {
            return setSourceStartUs(us);
        }

        public Builder setSourceEndUs(long us) {
            this.sourceEndUs = us;
            return this;
        }

        public Builder setTrimEndUs(long us) {
            return setSourceEndUs(us);
        }

        /**
         * This field becomes the constructor's disableCompress argument, so it is what isLoop
         * later returns.
         */
        public Builder setLoop(boolean loop) {
            this.loop = loop;
            return this;
        }

        public Builder setTimelineStartUs(long us) {
            this.startUs = us;
            return this;
        }

        public Builder setStartPositionUs(long us) {
            return setTimelineStartUs(us);
        }

        public Builder setTimelineEndUs(long us) {
            this.endUs = us;
            return this;
        }

        public Builder setEndPositionUs(long us) {
            return setTimelineEndUs(us);
        }

        public Builder setTransform(float x, float y, float w, float h, float rotation) {
            this.transform = new float[]{x, y, w, h, rotation};
            return this;
        }

        public DataSource build() {
            // The argument order follows the constructor: loop fills the compress slot and primary
            // fills the aspect-correct slot.
            return new DataSource(uri, startUs, endUs, sourceStartUs, sourceEndUs, loop, transform, primary);
        }
    }
}
