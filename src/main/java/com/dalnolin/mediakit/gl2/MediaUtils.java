/*
 * Answers questions about a media source and builds the codec formats and sizes the kit's encoders
 * and decoders use. Metadata reads go through retrieve, which opens a fresh MediaMetadataRetriever
 * per call, runs one reader and turns a null result or a runtime failure into the caller's
 * fallback. Track queries open a MediaExtractor and scan track MIME types, and codec queries walk
 * the regular codec list on every call, since the class keeps no state beyond constants. The many
 * one-line methods forward to a main method and return exactly what it returns.
 */
package com.dalnolin.mediakit.gl2;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Size;
import android.view.Surface;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Media facts (duration, size, rotation, frame rate, type, tracks) and the codec formats and
 * sizes the kit's encoders and decoders use. Several methods carry the names their callers use
 * for the same thing.
 */
public final class MediaUtils {
    /** The kit's internal PCM: 44.1 kHz mono 16-bit. */
    public static final int SAMPLE_RATE = 44100;
    /**
     * Shared by the audio and video formats; I_FRAME_INTERVAL is in seconds, so at 30 fps a key
     * frame comes about every 30 frames.
     */
    public static final int CHANNELS = 1;
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL = 1;

    private MediaUtils() {
    }

    /**
     * One metadata read against an already opened retriever; returning null tells retrieve to use
     * the fallback.
     */
    private interface Reader<T> {
        T read(MediaMetadataRetriever r);
    }

    /**
     * Sets the source, runs the reader and returns its value, or the fallback when the reader
     * gives null or setDataSource or the read throws a RuntimeException.
     */
    private static <T> T retrieve(Context context, Uri uri, Reader<T> reader, T fallback) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(context, uri);
            T value = reader.read(r);
            return value != null ? value : fallback;
        } catch (RuntimeException e) {
            return fallback;
        } finally {
            // release can itself throw; swallowing that keeps the value or fallback already chosen
            // from being replaced by a cleanup error.
            try {
                r.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    /**
     * Trims before parsing, so " 90 " gives 90; null or non-numeric text gives 0 instead of
     * throwing.
     */
    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Duration in milliseconds, 0 when unknown. */
    public static long getDurationMs(Context context, Uri uri) {
        // A duration key of "12345" yields 12345; an unreadable source or a missing key yields 0.
        return retrieve(context, uri, r -> parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)), 0L);
    }

    /**
     * Same result as getDurationMs.
     */
    public static long durationMs(Context context, Uri uri) {
        return getDurationMs(context, uri);
    }

    public static long getDuration(Context context, Uri uri) {
        return getDurationMs(context, uri);
    }

    /** Stored width and height (rotation not applied), or null when unknown. */
    public static Size getVideoSize(Context context, Uri uri) {
        // Both dimensions must be positive: a missing or non-numeric key parses to 0, so the
        // reader returns null and the caller gets null rather than a zero-sized Size.
        return retrieve(context, uri, r -> {
            long w = parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            long h = parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            return w > 0 && h > 0 ? new Size((int) w, (int) h) : null;
        }, null);
    }

    public static Size getSize(Context context, Uri uri) {
        return getVideoSize(context, uri);
    }

    public static int getRotation(Context context, Uri uri) {
        // Rotation in degrees from metadata, cast from long; 0 when missing or unreadable.
        return retrieve(context, uri, r -> (int) parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)), 0);
    }

    public static int getOrientation(Context context, Uri uri) {
        return getRotation(context, uri);
    }

    /** The video track's frame rate, else the capture rate, else 30. */
    public static float getFrameRate(Context context, Uri uri) {
        // Asks the container first; the extractor is released on every path before the retriever
        // fallback is opened.
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
            int track = findVideoTrack(extractor);
            // containsKey is checked first because getInteger throws for an absent key; the
            // integer rate is returned widened to float.
            if (track >= 0 && extractor.getTrackFormat(track).containsKey(MediaFormat.KEY_FRAME_RATE)) {
                return extractor.getTrackFormat(track).getInteger(MediaFormat.KEY_FRAME_RATE);
            }
        } catch (IOException | RuntimeException ignored) {
        } finally {
            extractor.release();
        }
        // A capture rate that is missing, unparsable (parseFloat throws and retrieve falls back to
        // 0) or not positive ends in the 30 fps default.
        float fps = retrieve(context, uri, r -> {
            String s = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
            return s == null ? null : Float.parseFloat(s);
        }, 0f);
        return fps > 0 ? fps : FRAME_RATE;
    }

    /** Never null: the resolver's type, else the extension's, else the retriever's, else video. */
    public static String getMimeType(Context context, Uri uri) {
        String type = null;
        try {
            // The resolver may throw for some URIs; that is treated like an unknown type.
            type = context.getContentResolver().getType(uri);
        } catch (RuntimeException ignored) {
        }
        if (type == null) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (ext != null && !ext.isEmpty()) {
                // Lowered so an upper-case extension such as MP4 matches the map's lower-case
                // entries.
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
            }
        }
        if (type == null) {
            type = retrieve(context, uri, r -> r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE), null);
        }
        // The last resort is H.264 video, so callers never see null.
        return type != null ? type : MediaFormat.MIMETYPE_VIDEO_AVC;
    }

    private static int findTrack(MediaExtractor extractor, String prefix) {
        // Returns the first index in track order whose MIME starts with the prefix, such as
        // "video/avc" for "video/"; tracks without a MIME key are passed over.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) return i;
        }
        return -1;
    }

    /** First video track, -1 when there is none. */
    public static int findVideoTrack(MediaExtractor extractor) {
        return findTrack(extractor, "video/");
    }

    public static int selectVideoTrack(MediaExtractor extractor) {
        return findVideoTrack(extractor);
    }

    /** First audio track, -1 when there is none. */
    public static int findAudioTrack(MediaExtractor extractor) {
        return findTrack(extractor, "audio/");
    }

    /**
     * Both return the first audio track, exactly as findAudioTrack does.
     */
    public static int findTrack(MediaExtractor extractor) {
        return findAudioTrack(extractor);
    }

    public static int findTrackIndex(MediaExtractor extractor) {
        return findAudioTrack(extractor);
    }

    /** Whether the source has an audio track to decode (the audio extractor's question). */
    public static boolean hasAudioTrack(Context context, Uri uri) {
        // Opens its own extractor; any open or read failure counts as no audio, and the extractor
        // is released either way.
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
            return findAudioTrack(extractor) >= 0;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            extractor.release();
        }
    }

    /** A decoder for the format, configured onto the surface (null = buffer output), not started. */
    public static MediaCodec createDecoder(MediaFormat format, Surface surface) {
        MediaCodec codec;
        try {
            // The checked IOException from creation becomes unchecked, so callers need no throws
            // clause.
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            codec.configure(format, surface, null, 0);
        } catch (RuntimeException e) {
            // A codec that fails to configure is released before the error goes on; a returned
            // codec is owned by the caller, who starts and releases it.
            codec.release();
            throw e;
        }
        return codec;
    }

    /** An encoder format fed from a surface. */
    public static MediaFormat createVideoFormat(String mime, int bitRate, Size size) {
        // COLOR_FormatSurface tells the encoder its input arrives through an input Surface rather
        // than through buffers.
        return createFormat(mime, bitRate, size, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    }

    public static MediaFormat createFormat(String mime, int bitRate, Size size, int colorFormat) {
        // Every video format gets 30 fps and a key frame each second; mime, size and bitrate come
        // from the caller.
        MediaFormat format = MediaFormat.createVideoFormat(mime, size.getWidth(), size.getHeight());
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        return format;
    }

    /** The AAC encoder format of every audio output. */
    public static MediaFormat defaultFormat() {
        // AAC-LC at 44.1 kHz mono, 128 kbit/s, with input buffers sized for up to 16 KiB.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);
        return format;
    }

    /** Raw 16-bit PCM in the kit's internal rate and channel count. */
    public static MediaFormat createPcmFormat() {
        // One 16-bit mono frame is 2 bytes, so one second of this PCM is 88,200 bytes.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, SAMPLE_RATE, CHANNELS);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, android.media.AudioFormat.ENCODING_PCM_16BIT);
        return format;
    }

    public static MediaFormat createDefaultFormat() {
        // Returns the raw PCM format, not the AAC one from defaultFormat.
        return createPcmFormat();
    }

    private static MediaCodecInfo.VideoCapabilities encoderCaps(String mime) {
        // The first encoder listing mime (case-insensitive) that has video capabilities wins;
        // audio types or no match give null.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(type);
                    if (caps.getVideoCapabilities() != null) return caps.getVideoCapabilities();
                }
            }
        }
        return null;
    }

    /** Fits the size into the encoder's limits and alignment; unchanged when no caps are known. */
    public static Size computeSize(String mime, int width, int height) {
        MediaCodecInfo.VideoCapabilities caps = encoderCaps(mime);
        // A size the encoder accepts, or an encoder that cannot be found, passes through
        // unchanged.
        if (caps == null || caps.isSizeSupported(width, height)) return new Size(width, height);
        int maxW = caps.getSupportedWidths().getUpper();
        int maxH = caps.getSupportedHeights().getUpper();
        // Capped at 1, so a size is only ever shrunk, keeping its aspect ratio.
        float scale = Math.min(1f, Math.min((float) maxW / width, (float) maxH / height));
        int wa = caps.getWidthAlignment();
        int ha = caps.getHeightAlignment();
        // With a 1920x1080 limit and alignment 16, 3840x2160 scales by 0.5 to 1920x1080, then
        // height rounds down to 1072; Math.max keeps at least one alignment unit.
        int w = Math.max(wa, (int) (width * scale) / wa * wa);
        int h = Math.max(ha, (int) (height * scale) / ha * ha);
        return new Size(w, h);
    }

    public static Size adjustSize(String mime, int width, int height) {
        return computeSize(mime, width, height);
    }

    public static Size alignSize(String mime, int width, int height) {
        return computeSize(mime, width, height);
    }

    public static Size clampSize(String mime, int width, int height) {
        return computeSize(mime, width, height);
    }

    /** The size the reverse job encodes at: the source's, since it passes raw frames on. */
    public static Size normalizeSize(Size size) {
        // Returns the same Size object unchanged.
        return size;
    }

    /** About 0.25 bits per pixel at 30 fps, at least 1 Mbit/s. */
    public static int estimateBitrate(int width, int height) {
        // 1920x1080 gives 2,073,600 x 30 / 4 = 15,552,000 bit/s; 320x240 computes 576,000 and is
        // raised to the 1,000,000 floor. The long cast keeps width times height from overflowing
        // int.
        return Math.max(1_000_000, (int) (width * (long) height * FRAME_RATE / 4));
    }

    public static int computeBitRate(int width, int height) {
        return estimateBitrate(width, height);
    }

    /** Whether an encoder for mime takes the colour format. */
    public static boolean isSupported(String mime, int colorFormat) {
        // True once any encoder listing mime advertises the colour format; false when none does.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime)) continue;
                for (int f : info.getCapabilitiesForType(type).colorFormats) {
                    if (f == colorFormat) return true;
                }
            }
        }
        return false;
    }

    /** The colour format the source's video decoder puts out, flexible YUV 420 when unknown. */
    public static int findColorFormat(Context context, Uri uri) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
            int track = findVideoTrack(extractor);
            if (track >= 0) {
                MediaFormat format = extractor.getTrackFormat(track);
                // A colour format stated by the track wins over any decoder lookup.
                if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                    return format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                }
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Otherwise takes the first advertised format of the first decoder for mime that
                // lists any; no track, no such decoder or a failure falls through to the flexible
                // YUV default.
                for (MediaCodecInfo info : getCodecList(mime, null)) {
                    int[] formats = info.getCapabilitiesForType(mime).colorFormats;
                    if (formats.length > 0) return formats[0];
                }
            }
        } catch (IOException | RuntimeException ignored) {
        } finally {
            extractor.release();
        }
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
    }

    /** Decoders for mime that take the size (any size when null). */
    public static List<MediaCodecInfo> getCodecList(String mime, Size size) {
        List<MediaCodecInfo> list = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime)) continue;
                MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                // Decoders without video capabilities are kept, as are all matches when size is
                // null.
                if (size == null || caps == null || caps.isSizeSupported(size.getWidth(), size.getHeight())) {
                    list.add(info);
                }
            }
        }
        return list;
    }

    public static Set<String> toCodecSet(List<MediaCodecInfo> codecs) {
        // Codec names only, so duplicates in the list collapse to one entry.
        Set<String> names = new HashSet<>();
        for (MediaCodecInfo info : codecs) names.add(info.getName());
        return names;
    }
}
