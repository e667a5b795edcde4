package com.dalnolin.mediakit.encoder;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Size;

import com.dalnolin.mediakit.base.ShaderProgram;
import com.dalnolin.mediakit.decoder.DataSource;
import com.dalnolin.mediakit.decoder.VideoDecoder;
import com.dalnolin.mediakit.text.TextConfig;
import com.dalnolin.mediakit.text.TextFrameSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The overlay layers (extra videos and texts) of the clip being exported. As in the preview, each
 * comes from a VideoDecoder or a TextFrameSource drawing at the output size in a pbuffer context
 * that shares textures with the export's, and each texture is drawn whole over the frame while
 * the clip's time is inside the layer's timeline span. Times here are the clip's source times, the
 * ones the spans are given in.
 */
class ExportLayers implements VideoDecoder.FrameListener {
    /** The longest a layer may take to decode up to a frame's time. */
    private static final long DECODE_WAIT_MS = 1000;

    private final Context context;
    private final EglCore target;
    private final Size size;
    private final List<VideoDecoder> layers = new ArrayList<>();
    private final Map<VideoDecoder, Integer> textures = new HashMap<>();
    private final Map<VideoDecoder, Long> frameTimes = new HashMap<>();
    /** Clip time where a looping video's current lap began. */
    private final Map<VideoDecoder, Long> lapStarts = new HashMap<>();
    private ShaderProgram program;

    ExportLayers(Context context, EglCore target, Size size) {
        this.context = context;
        this.target = target;
        this.size = size;
    }

    /** Opens the clip's layers in place of the last clip's; leaves the export's context current. */
    void open(Clip clip) {
        releaseLayers();
        List<DataSource> sources = new ArrayList<>();
        if (clip.getVideoTracks() != null) sources.addAll(clip.getVideoTracks());
        if (clip.getTextTracks() != null) sources.addAll(clip.getTextTracks());
        try {
            for (DataSource source : sources) {
                // The first entry of each list is the clip itself.
                if (source.isPrimary()) continue;
                VideoDecoder layer = source instanceof TextConfig
                        ? new TextFrameSource(context, source) : new VideoDecoder(context, source);
                layers.add(layer);
                layer.open();
                layer.prepare(target.getContext(), size);
                layer.setListener(this);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            target.makeCurrent();
        }
    }

    private static boolean inSpan(DataSource source, long clipUs) {
        return clipUs >= source.getStartUs() && (source.getEndUs() < 0 || clipUs <= source.getEndUs());
    }

    /** Brings the layers in their spans to clipUs and draws them over the frame on the target. */
    void draw(long clipUs) {
        List<VideoDecoder> shown = new ArrayList<>();
        for (VideoDecoder layer : layers) {
            if (!inSpan(layer.source, clipUs)) continue;
            layer.eglSurface.makeCurrent();
            if (layer instanceof TextFrameSource) {
                // A text is rendered one output frame at a time from its span's start.
                if (!frameTimes.containsKey(layer)) ((TextFrameSource) layer).setPosition(clipUs);
                layer.decodeStep();
            } else {
                decodeUntil(layer, clipUs);
            }
            if (textures.containsKey(layer)) shown.add(layer);
        }
        target.makeCurrent();
        if (shown.isEmpty()) return;
        if (program == null) {
            program = new ShaderProgram();
            program.build();
            program.onSizeChanged(size, size);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, size.getWidth(), size.getHeight());
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (VideoDecoder layer : shown) program.draw(textures.get(layer), null);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /** Decodes a video layer up to the frame at its source time for clipUs; a looping one restarts at its end. */
    private void decodeUntil(VideoDecoder layer, long clipUs) {
        DataSource source = layer.source;
        if (layer.isOutputEnded() && source.isLoop()) {
            layer.extractor.selectTrack(layer.trackIndex);
            layer.seekTo(source.getSourceStartUs());
            layer.inputEnded = false;
            layer.outputEnded = false;
            frameTimes.remove(layer);
            lapStarts.put(layer, clipUs);
        }
        long wantedUs = source.getSourceStartUs() + clipUs - lapStarts.getOrDefault(layer, source.getStartUs());
        long until = System.currentTimeMillis() + DECODE_WAIT_MS;
        while (!layer.isOutputEnded() && frameTimes.getOrDefault(layer, Long.MIN_VALUE) < wantedUs
                && System.currentTimeMillis() < until) {
            if (!layer.decodeStep()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Override
    public void onFrameReady(DataSource source, VideoDecoder decoder, int textureId, long timeUs) {
        textures.put(decoder, textureId);
        frameTimes.put(decoder, timeUs);
    }

    @Override
    public void onEndOfStream(DataSource source, VideoDecoder decoder) {
    }

    private void releaseLayers() {
        for (VideoDecoder layer : layers) layer.release();
        layers.clear();
        textures.clear();
        frameTimes.clear();
        lapStarts.clear();
    }

    /** Releases the layers, then the program in the export's context. */
    void release() {
        releaseLayers();
        if (program != null) {
            target.makeCurrent();
            program.release();
            program = null;
        }
    }
}
