package com.dalnolin.mediakit.encoder;

import android.content.Context;
import android.media.MediaFormat;

import com.dalnolin.mediakit.gl2.MediaUtils;
import com.dalnolin.mediakit.logging.Logger2;

import java.util.List;

/**
 * Drives an optional {@link MediaEncoder} stage and an optional {@link TrackPipeline} stage from
 * one pump.
 */
public class MediaPipeline {
    private static short[] keyTable = {877, 895, 883, 878, 882, 891, 819, 876, 895, 874, 891, 71, 76, 69, 74, 74, 65, 72, 9, 71, 75, 81, 74, 80};
    public Context context;
    public MediaEncoder encoderStage;
    public TrackPipeline audioStage;
    public MediaFormat format;
    public TimeStretcher stretcher;
    public SampleWriter decoderSink;
    public EncoderOutput encoderInput;

    /**
     * The stretcher is built from two integers of the default format and is shared by both stages.
     */
    public MediaPipeline(Context context, Logger2 logger) {
        this.context = context;
        format = MediaUtils.defaultFormat();
        stretcher = new TimeStretcher(format.getInteger(decodeString(0, 11, 798)), format.getInteger(decodeString(11, 24, 36)));
    }
    private static String decodeString(int start, int end, int key) { char[] chars = new char[end - start]; for (int index = 0; index < end - start; index++) chars[index] = (char) (keyTable[start + index] ^ key); return new String(chars); }
    public void startEncoder(MuxerWrapper muxer, float speed, boolean variableRate) {
        encoderStage = new MediaEncoder(muxer, speed, variableRate, stretcher);
        encoderStage.configure(format);
        encoderStage.start();
        encoderInput = encoderStage.getSink();
    }
    public void startAudio(List<Clip> audioClips) {
        audioStage = new TrackPipeline(context, audioClips, format, stretcher);
        audioStage.prepareTrack();
        audioStage.startDecoder();
        decoderSink = audioStage.getSink();
    }
    /**
     * One non-blocking pass runs encoder output, then the audio decoder until the sink holds
     * output, then the encoder input, then audio input. The result says whether anything moved.
     */
    public boolean pumpAll() {
        int step = 0;
        boolean progressed = false;
        while (encoderStage != null && encoderStage.drainOutput(0) != 0) {
            progressed = true;
        }
        // This repeats only while pumpDecoder returns 1. With no audio stage, step stays 0 and the
        // loop runs once.
        do {
            if (decoderSink != null && decoderSink.hasPendingOutput()) {
                break;
            }
            if (audioStage != null) {
                step = audioStage.pumpDecoder(0);
            }
            if (step != 0) {
                progressed = true;
            }
        } while (step == 1);
        while (encoderInput != null && encoderInput.drain(0)) {
            progressed = true;
        }
        while (audioStage != null && audioStage.feedInput(0) != 0) {
            progressed = true;
        }
        return progressed;
    }
    public boolean isFinished() {
        // A missing stage counts as finished. With neither started this is true at once, and after
        // stop it is always true.
        return (encoderStage == null || encoderStage.isEndOfStream()) && (audioStage == null || audioStage.isFinished());
    }
    public void stop() {
        if (encoderStage != null) {
            encoderStage.release();
            // Nulling the stage makes a second stop a no-op.
            encoderStage = null;
        }
        if (audioStage != null) {
            audioStage.release();
            audioStage = null;
        }
    }
    public long getPositionUs() {
        // Encoder time takes precedence; the decoder's time is used only without an encoder stage.
        if (encoderStage != null) {
            return encoderStage.getScaledTimeUs();
        }
        if (audioStage != null) {
            return audioStage.getCurrentTimeUs();
        }
        return 0L;
    }
}
