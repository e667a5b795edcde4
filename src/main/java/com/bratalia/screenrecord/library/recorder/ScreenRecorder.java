/*
 * Records a MediaProjection screen capture, plus optional mono microphone audio, into an MPEG-4
 * file on an AsyncTask background thread. doInBackground starts the audio thread, prepares the
 * video encoder (whose input surface is the render target of a virtual display) and the optional
 * audio encoder, opens the muxer, then blocks in recordVirtualDisplay draining encoded video. The
 * first output-format event from the video encoder makes resetOutputFormat add the tracks and
 * start the muxer, and that in turn lets AudioThread read PCM and feed it through encode.
 * pauseRecord and resumeRecord toggle isRecordIng and shift timestamps through offsetPTSUs, which
 * getPTSUs applies. stop sets mQuit, which ends every loop, and release frees the codecs,
 * recorder, display and muxer.
 */
package com.bratalia.screenrecord.library.recorder;

import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 录屏视频
 */
public class ScreenRecorder extends AsyncTask<Void, Void, Boolean> {

    /**
     * Supplied by the caller and used only to create the virtual display.
     */
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;

    private MediaCodec mEncoder;
    /**
     * Created only when an audio config was given; encode and encodeToAudioTrack use it from
     * AudioThread.
     */
    private MediaCodec aEncoder;

    /**
     * Cleared by AudioThread when the recorder is not in the recording state; once false, the
     * audio loop ends and resetOutputFormat adds no audio track if the muxer has not started yet.
     */
    private boolean hasAudioPermission = true;
    private AudioThread mAudioThread = null;

    /**
     * Set by resetOutputFormat; until then AudioThread loops without reading, so no audio reaches
     * the codec before the muxer has an audio track.
     */
    private boolean mAudioTrackAdded = false;

    private ScreenRecorderListener screenRecorderListener;

    // 加密字符串数据，须在使用它的静态字段之前初始化
    private static short[] encodedChars = {-5806, -5790, -5773, -5788, -5788, -5777, -5805, -5788, -5790, -5778, -5773, -5787,
            -5788, -5773, -11022, -11066, -11049, -11046, -11044, -11117, -11052, -11044, -11065, -11117, -11055,
            -11066, -11051, -11051, -11050, -11071, -11105, -11117, -11046, -11043, -11051, -11044, -11127, -11117,
            -11072, -11046, -11063, -11050, -11122, -14615, -14619, -14667, -14665, -14688, -14666, -14688, -14677,
            -14671, -14684, -14671, -14676, -14678, -14677, -14703, -14676, -14680, -14688, -14704, -14666, -14600,
            -8788, -8800, -8721, -8730, -8730, -8717, -8731, -8716, -8771, -2947, -2995, -2980, -2997, -2997, -3008,
            -2948, -2997, -2995, -3007, -2980, -2998, -2997, -2980, -6726, -6734, -6743, -6659, -6721, -6744, -6725,
            -6725, -6728, -6737, -6671, -6659, -6732, -6733, -6725, -6734, -6681, -6659, -6738, -6732, -6745, -6728,
            -6688, -13393, -13405, -13325, -13327, -13338, -13328, -13338, -13331, -13321, -13342, -13321, -13334,
            -13332, -13331, -13353, -13334, -13330, -13338, -13354, -13328, -13378, -4778, -4774, -4843, -4836, -4836,
            -4855, -4833, -4850, -4793, -22886, -22890, -22891, -22890, -22901, -22828, -22881, -22890, -22901, -22892,
            -22888, -22899, -20637, -20632, -20619, -20621, -20640, -20619, -20636, -20454, -20466, -20451, -20463,
            -20455, -20399, -20466, -20451, -20472, -20455, -16895, -16827, -16882, -16870, -16887, -16891, -16883,
            -16827, -16895, -16890, -16868, -16883, -16870, -16866, -16887, -16892, -22678, -22661, -22676, -22680,
            -22659, -22676, -22675, -22743, -22657, -22688, -22675, -22676, -22682, -22743, -22673, -22682, -22661,
            -22684, -22680, -22659, -22733, -22743, -19849, -19897, -19882, -19903, -19903, -19894, -19850, -19903,
            -19897, -19893, -19882, -19904, -19903, -19882, -23846, -23861, -23844, -23848, -23859, -23844, -23843,
            -23911, -23856, -23849, -23863, -23860, -23859, -23911, -23862, -23860, -23861, -23841, -23848, -23846,
            -23844, -23933, -23911, -22632, -22644, -22627, -22640, -22634, -22570, -22636, -22647, -22579, -22632,
            -22572, -22635, -22632, -22643, -22636, -17532, -17532, -17530, -17464, -17515, -17513, -17526, -17533,
            -17524, -17527, -17536, -22235, -22226, -22233, -22232, -22232, -22237, -22230, -22165, -22229, -22233,
            -22219, -22227, -20242, -20251, -20244, -20253, -20253, -20248, -20255, -20320, -20242, -20254, -20232,
            -20253, -20231, -23202, -23217, -23208, -23204, -23223, -23208, -23207, -23267, -23204, -23224, -23207,
            -23212, -23214, -23267, -23205, -23214, -23217, -23216, -23204, -23223, -23289, -23267, 30140, 30092, 30109,
            30090, 30090, 30081, 30141, 30090, 30092, 30080, 30109, 30091, 30090, 30109, 25244, 25227, 25242, 25244,
            25223, 25227, 25240, 25223, 25216, 25225, 25294, 25228, 25243, 25224, 25224, 25227, 25244, 25245, 25294,
            25242, 25223, 25219, 25227, 25294, 25217, 25243, 25242, 25295, 25745, 25785, 25784, 25781, 25789, 25745,
            25769, 25764, 25785, 25774, 25852, 25784, 25779, 25775, 25785, 25852, 25778, 25779, 25768, 25852, 25791,
            25789, 25776, 25776, 25852, 25789, 25784, 25784, 25736, 25774, 25789, 25791, 25783, 25844, 25786, 25779,
            25774, 25777, 25789, 25768, 25845, 25852, 28088, 28066, 28067, 28071, 28066, 28067, 28151, 28081, 28088,
            28069, 28090, 28086, 28067, 28151, 28086, 28091, 28069, 28082, 28086, 28083, 28078, 28151, 28084, 28095,
            28086, 28089, 28080, 28082, 28083, 28150, -25415, -25419, -25417, -25353, -25430, -25410, -25353, -25431,
            -25415, -25432, -25409, -25409, -25420, -25353, -25432, -25409, -25415, -25419, -25432, -25410, -25409,
            -25432, -26259, -26275, -26292, -26277, -26277, -26288, -26260, -26277, -26275, -26287, -26292, -26278,
            -26277, -26292, -26304, -26287, -26298, -26302, -26281, -26298, -26297, -26365, -26283, -26294, -26287,
            -26281, -26282, -26302, -26289, -26365, -26297, -26294, -26288, -26285, -26289, -26302, -26278, -26343,
            -26365, 23901, 23881, 23896, 23893, 23891, 23827, 23889, 23884, 23816, 23901, 23825, 23888, 23901, 23880,
            23889, 21836, 21884, 21869, 21882, 21882, 21873, 21837, 21882, 21884, 21872, 21869, 21883, 21882, 21869};

    /**
     * Built when the class loads by slicing and decoding ranges of encodedChars.
     */
    private static String AMIME_TYPE = decodeString(492, 507, 23868);
    private static String TAG = decodeString(507, 521, 21791);

    private static final int IFRAME_INTERVAL = 3;           // 关键帧间隔
    private static final long TIMEOUT_US = 1000;
    /**
     * Nothing in this class assigns it, so it stays true; AudioThread checks it together with
     * mQuit before each encode call.
     */
    private static boolean mIsCapturing = true;
    /**
     * Static, so the constructor resets it; set by resetOutputFormat and checked before each muxer
     * write and in release.
     */
    private static boolean mMuxerStarted = false;

    private ConfigVideoEncode mVideoEncodeConfig;
    private ConfigAudioEncode mAudioEncodeConfig;

    private AudioRecord audioRecord = null;
    private String mDstPath;

    /**
     * Both track indices stay -1 until resetOutputFormat adds the tracks.
     */
    private int mVideoTrackIndex = -1;
    private int mAudioTrackIndex = -1;
    private static MediaMuxer mMuxer;
    /**
     * Reused for every video dequeue; aBufferInfo serves the audio path on AudioThread in the same
     * way.
     */
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec.BufferInfo aBufferInfo = new MediaCodec.BufferInfo();
    /**
     * False while paused or stopped; the video loop and AudioThread keep checking it but skip
     * dequeuing and reading.
     */
    private boolean isRecordIng = true;
    /**
     * Created by prepareEncoder and passed to createVirtualDisplay, so whatever is drawn on the
     * display becomes encoder input.
     */
    private static Surface mSurface;
    /**
     * Microsecond clock value of the last non-empty encoded buffer, audio or video; resumeRecord
     * measures the paused gap from it.
     */
    private long mLastPausedTimeUs;
    /**
     * Subtracted from the monotonic clock in getPTSUs so that paused time does not appear in the
     * file.
     */
    private long offsetPTSUs = 0;
    /**
     * Timestamp of the last written video sample; getPTSUs never returns a smaller value.
     */
    private long prevOutputPTSUs = 0;

    /**
     * Shared stop flag read by the video loop, AudioThread and encode; set by stop or by an
     * end-of-stream buffer.
     */
    private static AtomicBoolean mQuit = new AtomicBoolean(false);

    /**
     * mQuit and mMuxerStarted are static, so they are reset here; otherwise a new recorder could
     * inherit a quit or started state from a previous instance.
     */
    public ScreenRecorder(ConfigVideoEncode videoEncodeConfig, ConfigAudioEncode audioEncodeConfig, MediaProjection mediaProjection, String dstPath, ScreenRecorderListener screenRecorderListener) {
        mVideoEncodeConfig = videoEncodeConfig;
        mAudioEncodeConfig = audioEncodeConfig;
        this.screenRecorderListener = screenRecorderListener;
        this.mMediaProjection = mediaProjection;
        this.mDstPath = dstPath;

        mQuit = new AtomicBoolean(false);
        mMuxerStarted = false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            if (mAudioThread == null) {
                if (mAudioEncodeConfig != null) {
                    mAudioThread = new AudioThread();
                }
            }
            // 启动录音线程
            if (mAudioEncodeConfig != null) {
                mAudioThread.start();
            }
            prepareEncoder();

            mMuxer = new MediaMuxer(mDstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Uses the configured width and height at a density of 1 and renders into the encoder
            // surface.
            mVirtualDisplay = mMediaProjection.createVirtualDisplay(decodeString(431, 453, -25382), mVideoEncodeConfig.width, mVideoEncodeConfig.height, 1 /*dpi*/,
                    mVideoEncodeConfig.virtualDisplayFlag, mSurface, null, null);
            Log.d(decodeString(453, 467, -26306), decodeString(467, 492, -26333) + mVirtualDisplay);
            // Blocks until mQuit is set; onPostExecute runs only after this returns.
            recordVirtualDisplay();

        } catch (Exception e) {
            e.printStackTrace();
            screenRecorderListener.onError(e);
        }

        return true;
    }


    /**
     * Runs on the UI thread before doInBackground starts.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (screenRecorderListener != null) {
            screenRecorderListener.onStart();
        }
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        super.onPostExecute(isSuccess);
        if (screenRecorderListener != null) {
            screenRecorderListener.onStop();
        }
    }

    /**
     * 录屏状态
     */
    public boolean getRecordIng() {
        // True until stop is called or an end-of-stream buffer sets mQuit.
        return !mQuit.get();
    }

    public boolean getIsPause() {
        return !isRecordIng;
    }

    /**
     * 录屏暂停
     */
    public final void pauseRecord(){
        // mLastPausedTimeUs keeps the time of the last output, so resumeRecord can later remove
        // the paused gap.
        isRecordIng =false;
        screenRecorderListener.onPause();
    }

    /**
     * 录屏恢复
     */
    public final void resumeRecord(){
        // mLastPausedTimeUs is the time of the last non-empty encoded buffer. If the last output
        // was at 10,000,000 us and the resume comes at 13,000,000 us, the offset grows by 3,000,000
        // and timestamps continue where they stopped. A value of 0 means nothing was encoded since
        // the last resume, so the offset is left as it is.
        if (mLastPausedTimeUs != 0) {
            offsetPTSUs += (System.nanoTime() / 1000L) - mLastPausedTimeUs;
            mLastPausedTimeUs = 0L;
        }
        isRecordIng =true;
        screenRecorderListener.onResume();
    }


    /**
     * 录屏停止
     */
    public final void stop(){
        // Each loop sees the flag on its next check; encode also returns early, so queued audio
        // may not be drained.
        mQuit.set(true);
        isRecordIng = false;
    }

    /**
     * Polls the video encoder with a 1000 us timeout. A format change starts the muxer, try-again
     * sleeps 10 ms, and a buffer index is written and then released. Other negative codes are
     * ignored. While paused, the loop keeps checking the flags without dequeuing.
     */
    private void recordVirtualDisplay() {

        try {

            while (!mQuit.get()) {
                if (isRecordIng) {
                    int index = mEncoder.dequeueOutputBuffer(mBufferInfo, 1000);
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        resetOutputFormat();
                    } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        Log.d(decodeString(317, 331, 30191), decodeString(331, 359, 25326));
                        try {
                            //wait 10ms
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else if (index >= 0) {
                        if (!mMuxerStarted) {
                            // A data buffer before the format-changed event would have no track to
                            // go to; the exception is caught below and reported through onError.
                            throw new IllegalStateException(decodeString(359, 401, 25820));
                        }

                        encodeToVideoTrack(mEncoder, index, mVideoTrackIndex);
                        // Released even when nothing was written, so the codec can reuse the
                        // buffer.
                        mEncoder.releaseOutputBuffer(index, false);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (screenRecorderListener != null) {
                screenRecorderListener.onError(e);
            }
        }
    }

    /**
     * Replaces the codec timestamp with getPTSUs, so paused time is removed from the timeline.
     * Codec-config buffers have their size set to 0, so they are not written and do not update
     * mLastPausedTimeUs.
     */
    private void encodeToVideoTrack(MediaCodec encoder, int index, int videoTrackIndex) {
        try {
            ByteBuffer byteBuffer = encoder.getOutputBuffer(index);

            mBufferInfo.presentationTimeUs = (getPTSUs());
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                mBufferInfo.size = 0;
            }

            if (mBufferInfo.size == 0) {
                byteBuffer = null;
            } else {
                Log.d(decodeString(73, 87, -3026), decodeString(87, 110, -6691) + mBufferInfo.size + decodeString(110, 131, -13437) + mBufferInfo.presentationTimeUs + decodeString(131, 140, -4742) + mBufferInfo.offset);
                mLastPausedTimeUs = System.nanoTime() / 1000L;
            }
            if (byteBuffer != null && mMuxerStarted) {
                // Position and limit select exactly the encoded bytes the codec reported.
                byteBuffer.position(mBufferInfo.offset);
                byteBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
                mMuxer.writeSampleData(videoTrackIndex, byteBuffer, mBufferInfo);
                // Recorded so getPTSUs can keep later video timestamps from going backwards.
                prevOutputPTSUs = mBufferInfo.presentationTimeUs;

                // An end-of-stream buffer ends the whole recording, including the audio thread.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    mQuit.set(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (screenRecorderListener != null) {
                screenRecorderListener.onError(e);
            }
        }
    }

    /**
     * Same steps as the video path, but the muxed timestamp is getPTSUs minus 120 ms. For example,
     * a clock of 5,000,000 us with offset 0 gives 4,880,000. Audio timestamps are not stored in
     * prevOutputPTSUs, so the monotonic check in getPTSUs follows video only.
     */
    private void encodeToAudioTrack(MediaCodec encode, int index, int audioIndex) {

        try {
            ByteBuffer byteBuffer = encode.getOutputBuffer(index);

            if ((aBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                aBufferInfo.size = 0;
            }

            if (aBufferInfo.size == 0) {
                byteBuffer = null;
            } else {
                Log.d(decodeString(0, 14, -5887), decodeString(14, 43, -11085) + aBufferInfo.size
                        + decodeString(43, 64, -14651) + aBufferInfo.presentationTimeUs +
                        decodeString(64, 73, -8832) + aBufferInfo.offset);
                mLastPausedTimeUs = System.nanoTime() / 1000L;
            }

            aBufferInfo.presentationTimeUs = (getPTSUs() - 120 * 1000);

            if (byteBuffer != null && mMuxerStarted) {
                byteBuffer.position(aBufferInfo.offset);
                byteBuffer.limit(aBufferInfo.offset + aBufferInfo.size);
                mMuxer.writeSampleData(audioIndex, byteBuffer, aBufferInfo);
                if ((aBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    mQuit.set(true);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (screenRecorderListener != null) {
                screenRecorderListener.onError(e);
            }
        }
    }

    /**
     * Called on INFO_OUTPUT_FORMAT_CHANGED from the video encoder. A second call throws, because a
     * started muxer can take no more tracks.
     */
    private void resetOutputFormat() {

        if (mMuxerStarted) {
            throw new IllegalStateException(decodeString(401, 431, 28119));
        }
        MediaFormat newFormat = mEncoder.getOutputFormat();
        mVideoTrackIndex = mMuxer.addTrack(newFormat);

        // The audio track is added only if audio is configured and the microphone was still
        // recording. mAudioTrackAdded lets AudioThread begin reading, so no audio is encoded
        // before the muxer has started.
        if (mAudioThread != null && mAudioEncodeConfig != null && hasAudioPermission) {
            MediaFormat audioMediaFormat = aEncoder.getOutputFormat();
            mAudioTrackIndex = mMuxer.addTrack(audioMediaFormat);
            mAudioTrackAdded = true;
        }

        // start 必须在 addTrack 之后调用，否则报错
        mMuxer.start();
        mMuxerStarted = true;
    }

    /**
     * The video format uses the surface colour format, so frames come from the input surface and
     * not from byte buffers. The audio format is mono at the configured sample rate and bit rate,
     * with the AAC LC profile value.
     */
    private void prepareEncoder() throws IOException {
        // 视频类型
        MediaFormat format = MediaFormat.createVideoFormat(mVideoEncodeConfig.mimeType, mVideoEncodeConfig.width,
                mVideoEncodeConfig.height);
        format.setInteger(decodeString(140, 152, -22791), MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(decodeString(152, 159, -20735), mVideoEncodeConfig.bitrate);
        format.setInteger(decodeString(159, 169, -20356), mVideoEncodeConfig.framerate);
        //关键帧间隔
        format.setInteger(decodeString(169, 185, -16792), IFRAME_INTERVAL);
        Log.e(decodeString(207, 221, -19932), decodeString(185, 207, -22775) + format);
        mEncoder = MediaCodec.createEncoderByType(mVideoEncodeConfig.mimeType);
        mEncoder.configure(format, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface has to be created after configure and before start.
        mSurface = mEncoder.createInputSurface();

        Log.d(decodeString(207, 221, -19932), decodeString(221, 244, -23879) + mSurface);
        mEncoder.start();

        // 音频类型、音频
        if (mAudioEncodeConfig != null) {
            MediaFormat audioFormat = MediaFormat.createAudioFormat(decodeString(244, 259, -22535), mAudioEncodeConfig.sampleRate, 1);
            audioFormat.setInteger(decodeString(259, 270, -17435), MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(decodeString(270, 282, -22202), AudioFormat.CHANNEL_IN_MONO);
            audioFormat.setInteger(decodeString(152, 159, -20735), mAudioEncodeConfig.bitRate);
            audioFormat.setInteger(decodeString(282, 295, -20339), 1);
            Log.d(decodeString(207, 221, -19932), decodeString(295, 317, -23235) + audioFormat);

            aEncoder = MediaCodec.createEncoderByType(decodeString(244, 259, -22535));
            aEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            aEncoder.start();
        }
    }

    /**
     * Copies len bytes of chunk into as many codec input buffers as needed. After each input
     * attempt it drains at most one output buffer to the muxer. For example, len 3584 with
     * 2048-byte buffers queues 2048 and then 1536 (qLen + size >= len trims the size), and the
     * next pass breaks. Every piece carries the same presentationTimeUs. With len 0, size becomes
     * 0 and an empty end-of-stream buffer is queued.
     */
    protected void encode(byte[] chunk, int len, long presentationTimeUs) {
        ByteBuffer[] inBuffers = aEncoder.getInputBuffers();
        int qLen = 0;
        while (!mQuit.get()) {
            if (len > 0 && qLen >= len) {
                break;
            }
            // A timeout here skips input for this pass but still tries to drain output before
            // retrying.
            int inputBufferId = aEncoder.dequeueInputBuffer(1000);
            if (inputBufferId >= 0) {
                ByteBuffer inputBuffer = inBuffers[inputBufferId];
                inputBuffer.clear();
                int size = inputBuffer.remaining();
                // 由于输入的音频数据可能大于audiocodec缓存区大小，所以需要分了几次轮循输入
                if (qLen + size >= len) {
                    size = len - qLen;
                }
                if (size > 0) {
                    if (chunk != null) {
                        inputBuffer.put(chunk, qLen, size);
                    }
                }
                qLen += size;
                //说明已经到输入流末尾了
                if (len <= 0) {
                    aEncoder.queueInputBuffer(inputBufferId, 0, 0, presentationTimeUs,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    return;
                } else {
                    aEncoder.queueInputBuffer(inputBufferId, 0, size, presentationTimeUs, 0);
                }
            }
            int outputBufferIndex = aEncoder.dequeueOutputBuffer(aBufferInfo, 1000);
            if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (outputBufferIndex >= 0) {
                    encodeToAudioTrack(aEncoder, outputBufferIndex, mAudioTrackIndex);
                    aEncoder.releaseOutputBuffer(outputBufferIndex, false);
                }
            }
        }
    }


    /**
     * Passing null and 0 makes encode take its end-of-stream branch, stamped with the current
     * clock; this does nothing if mQuit is already set.
     */
    protected void signalEndOfInputStream() {
        long pts = System.nanoTime() / 1000L;
        encode(null, 0, pts);
    }


    /**
     * Captures mono 16-bit PCM from the microphone at the configured sample rate. Each read is one
     * minimum-size buffer, passed to encode on this thread.
     */
    class AudioThread extends Thread {

        @Override
        public void run() {
            final int min_buffer_size = AudioRecord.getMinBufferSize(
                    mAudioEncodeConfig.sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (audioRecord == null) {
                audioRecord = new AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        mAudioEncodeConfig.sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, min_buffer_size);


            } else {
                audioRecord.release();
            }
            // Each read asks for exactly the platform minimum buffer size.
            int buffer_size = min_buffer_size;
            byte[] buffer = new byte[buffer_size];
            try {
                audioRecord.startRecording();

                while (!mQuit.get() && hasAudioPermission) {
                    if (isRecordIng) {
                        // A recorder that never entered or has left the recording state clears
                        // hasAudioPermission, which ends this loop for good.
                        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            hasAudioPermission = false;
                            break;
                        }
                        // Until resetOutputFormat has added the audio track, the loop spins
                        // without reading.
                        if (mAudioTrackAdded) {
                            int read = audioRecord.read(buffer, 0, buffer_size);
                            if (read > 0) {
                                if (!mQuit.get() && mIsCapturing) {
                                    // Uses the same clock as video; the muxed audio timestamp is
                                    // then recomputed in encodeToAudioTrack.
                                    encode(buffer, read, getPTSUs());
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (screenRecorderListener != null) {
                    screenRecorderListener.onError(e);
                }
            }
        }
    }

    /**
     * Monotonic clock minus the pause offset, raised to at least the last written video timestamp.
     * For example, with a clock of 20,000,000, an offset of 3,000,000 and prevOutputPTSUs of
     * 17,000,500, the raw result is 17,000,000. The diff of 500 is taken off the offset, leaving
     * 2,999,500, and 17,000,500 is returned, so later calls stay consistent.
     */
    protected long getPTSUs() {
        long result = System.nanoTime() / 1000L - offsetPTSUs;
        // 时间戳不能小于上一次输出的时间戳
        if (result < prevOutputPTSUs) {
            long diff = prevOutputPTSUs - result;
            offsetPTSUs -= diff;
            result += diff;
        }
        return result;
    }


    /**
     * XORs each entry in the range [start, end) of encodedChars with key and keeps the low 16 bits
     * as a char. A reversed or out-of-range pair throws, and that would happen during class
     * loading.
     */
    private static String decodeString(int start, int end, int key) {
        char ret[] = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            ret[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(ret);
    }

    /**
     * onStart and onStop arrive on the UI thread through AsyncTask. onError can come from the
     * background thread or AudioThread, and onPause and onResume from whichever thread calls
     * pauseRecord or resumeRecord.
     */
    public interface ScreenRecorderListener {

        void onResume();

        void onPause();

        void onStart();

        void onError(Exception exception);

        void onStop();

    }

    /**
     * Stops and frees the video encoder, audio encoder, recorder, display and muxer in that order.
     * The muxer is stopped only if it was started, since stopping an unstarted muxer throws. Any
     * exception skips the remaining steps and is only printed. Clearing mAudioThread drops the
     * reference only; the thread itself ends once mQuit is set.
     */
    public void release() {
        try {
            if (mEncoder != null) {
                mEncoder.stop();
                mEncoder.release();
                mEncoder = null;
            }

            if (aEncoder != null) {
                aEncoder.stop();
                aEncoder.release();
                aEncoder = null;
            }

            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }

            if (mAudioThread != null) {
                mAudioThread = null;
            }

            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
            }

            if (mMuxer != null) {
                if (mMuxerStarted) {
                    mMuxer.stop();
                }
                mMuxer.release();
                mMuxer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
