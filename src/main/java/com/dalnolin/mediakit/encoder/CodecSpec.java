/*
 * A one-constant enum that maps DEFAULT to the AVC MIME type; getMimeType, getType and describe
 * all return that same string.
 */
package com.dalnolin.mediakit.encoder;

import android.media.MediaFormat;

/** The video codec an export writes. */
public enum CodecSpec {
    DEFAULT(MediaFormat.MIMETYPE_VIDEO_AVC);

    private final String mimeType;

    CodecSpec(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getType() {
        return mimeType;
    }

    public String describe() {
        return mimeType;
    }
}
