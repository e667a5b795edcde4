/*
 * Immutable value for one playlist entry. It holds an id, media and icon URIs, an optional icon
 * bitmap, its place in the order and its filter config. Builder collects the same six values
 * through chained setters, and build passes them unchecked to the constructor, so any unset value
 * stays null.
 */
package com.dalnolin.mediakit.render.gl;

import android.graphics.Bitmap;
import android.net.Uri;

import com.dalnolin.mediakit.render.filter.GlFilterConfig;

/**
 * One item of a GlMergeVideoView playlist or a MediaKit job: an id, its media and its edit config.
 */
public class GlMediaItem {

    public enum GlMediaType {
        TYPE_NORMAL,
        /** Played first. */
        TYPE_HEADER,
        /** Played last. */
        TYPE_TAILER
    }

    /**
     * Also keys the first-frame cache paths that FrameQueue writes for this item.
     */
    private final String mediaId;
    /**
     * Read by TextureQueue.grab: a file or schemeless URI is first decoded as an image file, and
     * otherwise a frame is pulled with MediaMetadataRetriever.
     */
    private final Uri mediaUri;
    private final Uri iconUri;
    /**
     * Kept by reference as given; the item neither copies nor recycles it.
     */
    private final Bitmap iconBitmap;
    private final GlMediaType mediaType;
    private final GlFilterConfig config;

    public GlMediaItem(String mediaId, Uri mediaUri, Uri iconUri, Bitmap iconBitmap,
                       GlMediaType mediaType, GlFilterConfig config) {
        this.mediaId = mediaId;
        this.mediaUri = mediaUri;
        this.iconUri = iconUri;
        this.iconBitmap = iconBitmap;
        this.mediaType = mediaType;
        this.config = config;
    }

    public String getMediaId() {
        return mediaId;
    }

    public Uri getMediaUri() {
        return mediaUri;
    }

    public Uri getIconUri() {
        return iconUri;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public GlMediaType getMediaType() {
        return mediaType;
    }

    /** May be null. */
    public GlFilterConfig getConfig() {
        return config;
    }

    /**
     * Every field starts null, and the setters may be called in any order; a repeated call keeps
     * the last value.
     */
    public static class Builder {
        private String mediaId;
        private Uri mediaUri;
        private Uri iconUri;
        private Bitmap iconBitmap;
        private GlMediaType mediaType;
        private GlFilterConfig config;

        public Builder setMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder setMediaUri(Uri mediaUri) {
            this.mediaUri = mediaUri;
            return this;
        }

        public Builder setIconUri(Uri iconUri) {
            this.iconUri = iconUri;
            return this;
        }

        public Builder setIconBitmap(Bitmap iconBitmap) {
            this.iconBitmap = iconBitmap;
            return this;
        }

        public Builder setMediaType(GlMediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder setConfig(GlFilterConfig config) {
            this.config = config;
            return this;
        }

        public GlMediaItem build() {
            return new GlMediaItem(mediaId, mediaUri, iconUri, iconBitmap, mediaType, config);
        }
    }
}
