/*
 * Plays audio through one mono, 16-bit, 44100 Hz streaming AudioTrack. The ImageSource controller
 * reads the sources and calls processPcm with PCM buffers. Each buffer is time-stretched by the
 * tempo in timeScales and written to the track with a blocking write. state is -1 before open and
 * after release, 0 after open, 1 when ready or paused, 2 while playing and 3 after cancel. All
 * transitions happen under lock, and open must come before play.
 */
package com.dalnolin.mediakit.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.os.Build;

import com.dalnolin.mediakit.encoder.TimeStretcher;
import com.dalnolin.mediakit.render.models.ScaleItem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.List;

public class AudioOutput implements ImageSource.FrameListener {
    private static short[] encodedStrings = {2735, 2708, 2697, 2703, 2698, 2698, 2709, 2696, 2702, 2719, 2718, 2778, 2713, 2706, 2715, 2708, 2708, 2719, 2710, 2778, 2713, 2709, 2703, 2708, 2702, 2752, 2778};

    /**
     * Builds a string of i2 - i chars, each being the table entry at that offset from i XORed with
     * i3.
     */
    private static String decodeString(int i, int i2, int i3) {
        char[] cArr = new char[i2 - i];
        for (int i4 = 0; i4 < i2 - i; i4++) {
            cArr[i4] = (char) (encodedStrings[i4 + i] ^ i3);
        }
        return new String(cArr);
    }
    /**
     * Ranges in milliseconds, each with a tempo. timeScaleAt uses the first range that matches.
     */
    public List<ScaleItem> timeScales;
    public int state = -1;
    public AudioTrack audioTrack;
    public ImageSource controller;
    public Object lock = new Object();

    public AudioOutput() {
        // API 23 and later use the builder, and older levels use the legacy constructor. Both give
        // the same mono 16-bit 44100 Hz stream format.
        audioTrack = Build.VERSION.SDK_INT >= 23 ?
                new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(44100)
                                .setChannelMask(channelMask(1))
                                .build())
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setBufferSizeInBytes(bufferSize(44100, 1))
                        .build() :
                new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        44100,
                        channelMask(1),
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize(44100, 1),
                        AudioTrack.MODE_STREAM);

        controller = new ImageSource();
        // Registers this object so the controller delivers buffers to processPcm and can call
        // cancel.
        controller.setFrameListener(this);
    }

    public void open(Context context, List<AudioTrack2> sources) throws IOException {
        controller.open(context, sources);
        // State 0 makes the next play initialize the controller first.
        state = 0;
    }

    public void prepare(Context context, List<AudioTrack2> sources) throws IOException {
        // Leaves state unchanged.
        controller.prepare(context, sources);
    }

    public void release() {
        synchronized (lock) {
            // The controller is closed only after open has set a state other than -1; the track is always released.
            if (state != -1) {
                controller.close();
                audioTrack.flush();
            }
            audioTrack.release();
            state = -1;
        }
    }

    @Override
    public void cancel() {
        synchronized (lock) {
            // Repeat calls do nothing once state is 3. A later play re-initializes the controller
            // from that state.
            if (state != 3) {
                // Pause and flush come before stop so queued audio is dropped, not played out.
                audioTrack.pause();
                audioTrack.flush();
                audioTrack.stop();
                state = 3;
            }
        }
    }

    public void pause() {
        synchronized (lock) {
            // Only a playing output (state 2) pauses, and it returns to state 1.
            if (state == 2) {
                controller.pause();
                audioTrack.pause();
                audioTrack.flush();
                state = 1;
            }
        }
    }

    public void play() {
        synchronized (lock) {
            // From 0 or 3 the controller is initialized and execution falls through to start. From
            // 1 it only starts, and from 2 nothing happens.
            if (state == 0 || state == 3) {
                controller.initialize();
                state = 1;
            }
            if (state == 1) {
                controller.start();
                audioTrack.play();
                state = 2;
            }
        }
    }

    public void seekTo(long seekTime) {
        synchronized (lock) {
            if (state != -1) {
                // seekTime is scaled by 1000 before it reaches the controller.
                controller.seekTo(seekTime * 1000);
                // AudioTrack ignores flush unless the track is paused or stopped. Playback is
                // therefore paused around the flush that drops audio queued before the seek.
                if (state == 2) audioTrack.pause();
                audioTrack.flush();
                if (state == 2) audioTrack.play();
            }
        }
    }

    public final int channelMask(int channels) {
        switch (channels) {
            case 1:
                return AudioFormat.CHANNEL_OUT_MONO;
            case 2:
                return AudioFormat.CHANNEL_OUT_STEREO;
            case 3:
                return AudioFormat.CHANNEL_OUT_STEREO
                        | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 4:
                return AudioFormat.CHANNEL_OUT_QUAD;
            case 5:
                return AudioFormat.CHANNEL_OUT_QUAD
                        | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 6:
                return AudioFormat.CHANNEL_OUT_5POINT1;
            case 7:
                return AudioFormat.CHANNEL_OUT_5POINT1
                        | AudioFormat.CHANNEL_OUT_BACK_CENTER;
            case 8:
                // Eight channels use the 7.1 surround mask on API 23 and later. Counts outside 1
                // to 8 throw, with the count appended to the message.
                if (Build.VERSION.SDK_INT >= 23) {
                    return AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
                } else {
                    return AudioFormat.CHANNEL_OUT_7POINT1;
                }
            default:
                throw new IllegalArgumentException(decodeString(0, 27, 2810) + channels);
        }
    }

    public final int bufferSize(int sampleRate, int numChannels) {
        int channelMask = channelMask(numChannels);

        int minAudiotrackSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);

        // 750 ms of 16-bit audio
        int oneSecondFrameSize = (int) (750000L * sampleRate * numChannels * Short.BYTES
                / 1000000);

        // Four times the minimum size if that is no larger, else the 750 ms size
        int size = Math.max(minAudiotrackSize, oneSecondFrameSize);
        // If the minimum were 3528, 14112 is at most 66150, so 14112 is used. If it were 20000,
        // 80000 is larger, so 66150 is used.
        if (minAudiotrackSize * 4 <= size) {
            size = minAudiotrackSize * 4;
        } else {
            size = oneSecondFrameSize;
        }

        return size;
    }

    public float timeScaleAt(long presentationTimeUs) {
        if (timeScales != null)
            for (ScaleItem item : timeScales) {
                // Range bounds are in milliseconds and are compared in microseconds. A negative
                // end leaves the range open.
                if (presentationTimeUs >= item.getStartPositionMs() * 1000L && (presentationTimeUs < item.getEndPositionMs() * 1000L || item.getEndPositionMs() < 0L))
                    return item.getTimeScale();
            }
        return 1.0f;
    }

    @Override
    public int processPcm(ByteBuffer buf, MediaCodec.BufferInfo bufferInfo) {
        buf = stretchBuffer(buf.asShortBuffer(), bufferInfo);
        // The blocking write makes the controller's thread wait until the track has taken every
        // byte.
        audioTrack.write(buf, buf.remaining(), AudioTrack.WRITE_BLOCKING);
        return 2;
    }

    public ByteBuffer stretchBuffer(ShortBuffer buffStretch, MediaCodec.BufferInfo info) {
        // A new stretcher is made for each buffer, so no samples carry over from one buffer to the
        // next.
        TimeStretcher timeStretcher = new TimeStretcher(44100, 1);
        float scale = timeScaleAt(info.presentationTimeUs);
        timeStretcher.setTempo(scale);

        // The whole view is read and flushed, and every sample the stretcher produces is
        // collected.
        int bufLength = buffStretch.capacity();
        short[] inBuf = new short[bufLength];
        buffStretch.get(inBuf);
        timeStretcher.putAndFlush(inBuf, bufLength);
        timeStretcher.finish();

        short[] outBuf = new short[timeStretcher.availableSamples()];
        timeStretcher.receiveSamples(outBuf, timeStretcher.availableSamples());

        // Returned with position 0 and a limit at its byte length, so processPcm writes all of it.
        ByteBuffer out = ByteBuffer.allocateDirect(outBuf.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer shortView = out.asShortBuffer();
        shortView.put(outBuf);
        shortView.rewind();
        return out;
    }

    public void setTimeScales(List<ScaleItem> timeScales) {
        this.timeScales = timeScales;
    }
}
