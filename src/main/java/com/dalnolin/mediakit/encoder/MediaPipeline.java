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
    public MediaEncoder videoStage;
    public TrackPipeline audioStage;
    public MediaFormat format;
    public TimeStretcher outputSize;
    public SampleWriter completion;
    public EncoderOutput extraStage;

    /**
     * outputSize is built from two integers of the default format and is shared by both stages.
     */
    public MediaPipeline(Context context, Logger2 logger) {
        this.context = context;
        format = MediaUtils.defaultFormat();
        outputSize = new TimeStretcher(format.getInteger(decodeString(0, 11, 798)), format.getInteger(decodeString(11, 24, 36)));
    }
    private static String decodeString(int start, int end, int key) { char[] chars = new char[end - start]; for (int index = 0; index < end - start; index++) chars[index] = (char) (keyTable[start + index] ^ key); return new String(chars); }
    public void startVideo(MuxerWrapper muxer, float playbackRate, boolean fpsOverride) {
        videoStage = new MediaEncoder(muxer, playbackRate, fpsOverride, outputSize);
        videoStage.configure(format);
        videoStage.start();
        extraStage = videoStage.getSink();
    }
    public void startAudio(List<Clip> audioClips) {
        audioStage = new TrackPipeline(context, audioClips, format, outputSize);
        audioStage.prepareTrack();
        audioStage.startDecoder();
        completion = audioStage.getSink();
    }
    /**
     * One non-blocking pass runs video output, then the audio decoder until the sink holds output,
     * then the extra stage, then audio input. The result says whether anything moved.
     */
    public boolean pumpAll() {
        int step = 0;
        boolean progressed = false;
        while (videoStage != null && videoStage.drainOutput(0) != 0) {
            progressed = true;
        }
        // This repeats only while pumpDecoder returns 1. With no audio stage, step stays 0 and the
        // loop runs once.
        do {
            if (completion != null && completion.hasPendingOutput()) {
                break;
            }
            if (audioStage != null) {
                step = audioStage.pumpDecoder(0);
            }
            if (step != 0) {
                progressed = true;
            }
        } while (step == 1);
        while (extraStage != null && extraStage.drain(0)) {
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
        return (videoStage == null || videoStage.isEndOfStream()) && (audioStage == null || audioStage.isFinished());
    }
    public void stop() {
        if (videoStage != null) {
            videoStage.release();
            // Nulling the stage makes a second stop a no-op.
            videoStage = null;
        }
        if (audioStage != null) {
            audioStage.release();
            audioStage = null;
        }
    }
    public long getPositionUs() {
        // Video time takes precedence, and audio time is used only when there is no video stage.
        if (videoStage != null) {
            return videoStage.getScaledTimeUs();
        }
        if (audioStage != null) {
            return audioStage.getCurrentTimeUs();
        }
        return 0L;
    }
}
