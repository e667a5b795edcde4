/*
 * Immutable mosaic region for one MOSAIC_ filter type, made only through Builder because the
 * constructor is private. Builder defaults to MOSAIC_RECT, an empty path list, start 0 and an open
 * end of -1. addPath appends strokes in call order.
 */
package com.dalnolin.mediakit.render.models;

import android.graphics.Path;

import com.dalnolin.mediakit.render.filter.GlFilterType;

import java.util.ArrayList;
import java.util.List;

/**
 * Mosaic strokes (paths in 0..1 units of the frame) of one MOSAIC_ type shown over a time range
 * in ms; a negative end means to the end of the clip.
 */
public class MosaicItem {
    private final GlFilterType type;
    /**
     * This is the Builder's own list, not a copy: getPaths returns it, and paths added through the
     * same Builder after build also appear in the built item.
     */
    private final List<Path> paths;
    private final long startPositionMs;
    private final long endPositionMs;

    private MosaicItem(GlFilterType type, List<Path> paths, long startPositionMs, long endPositionMs) {
        this.type = type;
        this.paths = paths;
        this.startPositionMs = startPositionMs;
        this.endPositionMs = endPositionMs;
    }

    public GlFilterType getType() {
        return type;
    }

    public List<Path> getPaths() {
        return paths;
    }

    public long getStartPositionMs() {
        return startPositionMs;
    }

    public long getEndPositionMs() {
        return endPositionMs;
    }

    @Override
    public String toString() {
        // Prints only the stroke count after the type; e.g. two strokes with the default range
        // give the type, then 2 0--1.
        return type + " " + paths.size() + " " + startPositionMs + "-" + endPositionMs;
    }

    public static class Builder {
        private GlFilterType type = GlFilterType.MOSAIC_RECT;
        private List<Path> paths = new ArrayList<>();
        private long startPositionMs;
        private long endPositionMs = -1;

        public Builder setType(GlFilterType type) {
            this.type = type;
            return this;
        }

        public Builder addPath(Path path) {
            paths.add(path);
            return this;
        }

        public Builder setStartPositionMs(long startPositionMs) {
            this.startPositionMs = startPositionMs;
            return this;
        }

        public Builder setEndPositionMs(long endPositionMs) {
            this.endPositionMs = endPositionMs;
            return this;
        }

        public MosaicItem build() {
            return new MosaicItem(type, paths, startPositionMs, endPositionMs);
        }
    }
}
