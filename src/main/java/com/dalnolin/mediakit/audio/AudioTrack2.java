/*
 * Immutable description of one audio source in a mix, built through AudioTrackBuilder. The
 * constructor normalizes the builder's values: a negative start becomes 0 and any negative end
 * becomes -1, so readers test end < 0 for an open end. Builder defaults are volume 1, not primary,
 * no loop, the whole source and an open timeline end.
 */
package com.dalnolin.mediakit.audio;

import android.net.Uri;

/**
 * One audio source of a mix: the span of the source it plays (startUs..endUs, -1 = to the end),
 * where it sits on the timeline (-1 = open end), its volume, and whether it loops or is the clip's
 * own (primary) sound.
 */
public class AudioTrack2 {
    private final Uri uri;
    private final float volume;
    private final boolean primary;
    private final boolean loop;
    private final long startUs;
    private final long endUs;
    private final long timelineStartUs;
    private final long timelineEndUs;

    /**
     * Example: a builder with startUs -500 and endUs -7 yields 0 and -1; an endUs of 0 stays 0.
     */
    AudioTrack2(AudioTrackBuilder b) {
        this.uri = b.uri;
        this.volume = b.volume;
        this.primary = b.primary;
        this.loop = b.loop;
        this.startUs = Math.max(0, b.startUs);
        this.endUs = b.endUs < 0 ? -1 : b.endUs;
        this.timelineStartUs = Math.max(0, b.timelineStartUs);
        this.timelineEndUs = b.timelineEndUs < 0 ? -1 : b.timelineEndUs;
    }

    public Uri getUri() {
        return uri;
    }

    public float getVolume() {
        return volume;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isLoop() {
        return loop;
    }

    /** Start of the played span in the source. */
    public long getStartUs() {
        return startUs;
    }

    /** End of the played span in the source, -1 = to the end. */
    public long getEndUs() {
        return endUs;
    }

    public long getTimelineStartUs() {
        return timelineStartUs;
    }

    public long getTimelineEndUs() {
        return timelineEndUs;
    }

    public static class AudioTrackBuilder {
        private Uri uri;
        private float volume = 1f;
        private boolean primary;
        private boolean loop;
        private long startUs;
        /**
         * -1 plays the source to its end.
         */
        private long endUs = -1;
        private long timelineStartUs;
        /**
         * -1 leaves the timeline end open.
         */
        private long timelineEndUs = -1;

        public AudioTrackBuilder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public AudioTrackBuilder setVolume(float volume) {
            this.volume = volume;
            return this;
        }

        /**
         * Same flag as setPrimary; ImageSource times the mix on the primary track and places it by
         * its source times, ignoring its timeline fields.
         */
        public AudioTrackBuilder setFromVideo(boolean primary) {
            this.primary = primary;
            return this;
        }

        public AudioTrackBuilder setPrimary(boolean primary) {
            return setFromVideo(primary);
        }

        public AudioTrackBuilder setLoop(boolean loop) {
            this.loop = loop;
            return this;
        }

        public AudioTrackBuilder setSourceStartUs(long us) {
            this.startUs = us;
            return this;
        }

        /**
         * Alias of setSourceStartUs; each paired setter writes the same field, so whichever is
         * called last wins.
         */
        public AudioTrackBuilder setTrimStartUs(long us) {
            return setSourceStartUs(us);
        }

        public AudioTrackBuilder setSourceEndUs(long us) {
            this.endUs = us;
            return this;
        }

        public AudioTrackBuilder setTrimEndUs(long us) {
            return setSourceEndUs(us);
        }

        /**
         * Where the track begins in the mix; ImageSource reads it only for tracks that are not
         * primary.
         */
        public AudioTrackBuilder setTimelineStartUs(long us) {
            this.timelineStartUs = us;
            return this;
        }

        public AudioTrackBuilder setStartPositionUs(long us) {
            return setTimelineStartUs(us);
        }

        public AudioTrackBuilder setTimelineEndUs(long us) {
            this.timelineEndUs = us;
            return this;
        }

        public AudioTrackBuilder setEndPositionUs(long us) {
            return setTimelineEndUs(us);
        }

        /**
         * The constructor copies each value, so later setter calls do not change a track already
         * built.
         */
        public AudioTrack2 build() {
            return new AudioTrack2(this);
        }
    }
}
