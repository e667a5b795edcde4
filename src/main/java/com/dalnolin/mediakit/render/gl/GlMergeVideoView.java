/*
 * Plays an ordered list of media items through one ExoPlayer playlist and draws them with GLES 2
 * on this GLSurfaceView, applying each item's edit config while it is on screen. addMediaSource
 * measures each item's size, duration and aspect ratio and fills four LinkedHashMaps keyed by
 * media id. Those maps are the shared state that later calls read. The player and the
 * FrameRenderer are built only once there is a list and a GL surface, through openVideo. The inner
 * VideoDecoderRenderer draws frames, reacts to player events, advances between items (optionally
 * through a transition animation) and wakes the GL thread through a frameAvailable handshake.
 * Extra audio, video and text tracks run in AudioOutput and VideoTrackPlayer, which follow the
 * main player's play state and position.
 */
package com.dalnolin.mediakit.render.gl;

import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_BACKGROUND;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_CANVAS;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_CLIP;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_COLOR;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_CROP;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_DECORATION;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_FITMODE;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_FLIP_HORIZONTAL;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_FLIP_VERTICAL;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_MOSAIC;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_MUSIC;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_MUTE;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_PITCH_CHANGE;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_ROTATE;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_TEXT;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_TIMESCALE;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_TRANSFORM;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_VIDEO;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalnolin.mediakit.MediaKit;
import com.dalnolin.mediakit.audio.AudioOutput;
import com.dalnolin.mediakit.audio.AudioTrack2;
import com.dalnolin.mediakit.base.EditItems;
import com.dalnolin.mediakit.base.EditItems.BitmapHolder;
import com.dalnolin.mediakit.base.EditItems.ColorAdjust;
import com.dalnolin.mediakit.base.EditItems.IntQuad;
import com.dalnolin.mediakit.base.EditItems.MediaTrack;
import com.dalnolin.mediakit.base.EditItems.MosaicTrack;
import com.dalnolin.mediakit.base.EditItems.ScaleTrack;
import com.dalnolin.mediakit.base.EditItems.TextTrack;
import com.dalnolin.mediakit.base.EditItems.TextureBitmap;
import com.dalnolin.mediakit.base.EditItems.TimeRange;
import com.dalnolin.mediakit.base.EditItems.Transform;
import com.dalnolin.mediakit.base.EditItems.ValueHolder;
import com.dalnolin.mediakit.base.ResourceProvider;
import com.dalnolin.mediakit.base.ShaderProgram;
import com.dalnolin.mediakit.encoder.Clip;
import com.dalnolin.mediakit.encoder.FrameRenderer;
import com.dalnolin.mediakit.filter3.TextureFilter;
import com.dalnolin.mediakit.gl2.GlUtils;
import com.dalnolin.mediakit.gl2.MediaUtils;
import com.dalnolin.mediakit.preview.PreviewView;
import com.dalnolin.mediakit.queue.FrameQueue;
import com.dalnolin.mediakit.queue.OnceQueue;
import com.dalnolin.mediakit.queue.TextureQueue;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterListener;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.render.models.MediaItem;
import com.dalnolin.mediakit.render.models.MosaicItem;
import com.dalnolin.mediakit.render.models.ScaleItem;
import com.dalnolin.mediakit.render.models.TextItem;
import com.dalnolin.mediakit.text.TextConfig;
import com.dalnolin.mediakit.decoder.DataSource;
import com.dalnolin.mediakit.decoder.VideoTrackPlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 使用Exoplayer实现视频合并播放
 */
public class GlMergeVideoView extends GLSurfaceView {
    // 编码后的字符串常量
    private static short[] encodedStrings = {3816, 3836, 3821, 3808, 3814, 3230, 3288, 3292, 3280, 3286, 3284, 3203, 3271, 3288,
            3285, 3284, 3294, 12207, 12203, 12199, 12193, 12195, 12265, 11872, 11811, 11838, 11898, 17355, 17364, 17369,
            17368, 17362, 17298, 17372, 17355, 17374, 12821, 12872, 12894, 12888, 12878, 12873, 12894, 10272, 10274,
            10295, 10305, 10248, 10240, 10240, 10248, 10243, 10250, 10305, 10247, 10333, 10329, 10331, 10305, 10251,
            10250, 10252, 10240, 10251, 10250, 10269, 14149, 14170, 14167, 14166, 14172, 14108, 14162, 14149, 14160,
            16580, 16609, 16629, 16624, 16613, 16628, 16594, 16612, 16611, 16581, 16628, 16617, 16613, 16612, 16611,
            16628, 16561, 16631, 16638, 16611, 16561, 16636, 16628, 16629, 16632, 16624, 16555, 16561, 18432, 18444,
            18524, 18499, 18527, 18501, 18520, 18501, 18499, 18498, 18529, 18527, 18454, 18444, 30443, 30400, 30433,
            30409, 30430, 30411, 30409, 30458, 30405, 30408, 30409, 30403, 30458, 30405, 30409, 30427, 27165, 27161,
            27157, 27155, 27153, 27227, 25076, 25015, 25002, 25070, 30508, 30475, 30467, 30470, 30479, 30478, 30538,
            30494, 30469, 30538, 30488, 30479, 30489, 30469, 30470, 30492, 30479, 30538, 30494, 30466, 30479, 30538,
            30492, 30467, 30478, 30479, 30469, 30538, 30467, 30494, 30479, 30471, 30544, 30538, 30489, 30514, 30483,
            30523, 30508, 30521, 30523, 30472, 30519, 30522, 30523, 30513, 30472, 30519, 30523, 30505, 16012, 16003,
            16010, 16014, 16029, 16034, 16010, 16011, 16006, 16014, 16060, 16000, 16026, 16029, 16012, 16010, 16085,
            16079, 11352, 11379, 11346, 11386, 11373, 11384, 11386, 11337, 11382, 11387, 11386, 11376, 11337, 11382,
            11386, 11368, -24910, -24956, -24957, -24957, -24940, -24929, -24955, -24879, -24955, -24930, -24879,
            -24955, -24935, -24940, -24879, -24932, -24940, -24939, -24936, -24944, -24885, -24879, -23275, -23234,
            -23265, -23241, -23264, -23243, -23241, -23292, -23237, -23242, -23241, -23235, -23292, -23237, -23241,
            -23259, -16993, -16983, -16968, -16916, -16982, -16987, -16992, -16968, -16983, -16962, -16916, -16982,
            -16989, -16962, -16916, -16991, -16983, -16984, -16987, -16979, -16906, -16916, -24007, -29620, -29610,
            -20091, -20050, -20081, -20057, -20048, -20059, -20057, -20076, -20053, -20058, -20057, -20051, -20076,
            -20053, -20057, -20043, 4494, 4500, 4535, 4491, 4486, 4510, 4494, 4489, 4480, 4573, 4551, 7081, 7042, 7075,
            7051, 7068, 7049, 7051, 7096, 7047, 7050, 7051, 7041, 7096, 7047, 7051, 7065, 12076, 12061, 12041, 12047,
            12057, 12124, 12040, 12052, 12057, 12124, 12063, 12041, 12046, 12046, 12057, 12050, 12040, 12124, 12049,
            12057, 12056, 12053, 12061, 12102, 12124, 11391, 11348, 11381, 11357, 11338, 11359, 11357, 11374, 11345,
            11356, 11357, 11351, 11374, 11345, 11357, 11343, 9478, 9527, 9507, 9509, 9523, 9590, 9506, 9534, 9523, 9590,
            9531, 9523, 9522, 9535, 9527, 9580, 9590, 15636, 15679, 15646, 15670, 15649, 15668, 15670, 15621, 15674,
            15671, 15670, 15676, 15621, 15674, 15670, 15652, 12254, 12233, 12225, 12227, 12250, 12233, 12257, 12233,
            12232, 12229, 12237, 12287, 12227, 12249, 12254, 12239, 12233, 12182, 12172, 11127, 11100, 11133, 11093,
            11074, 11095, 11093, 11110, 11097, 11092, 11093, 11103, 11110, 11097, 11093, 11079, -13275, -13298, -13265,
            -13305, -13296, -13307, -13305, -13260, -13301, -13306, -13305, -13299, -13260, -13301, -13305, -13291,
            -12901, -12884, -12870, -12868, -12892, -12884, -12823, -12892, -12884, -12869, -12882, -12884, -12823,
            -12865, -12896, -12883, -12884, -12890, -12823, -12865, -12896, -12884, -12866, 29256, 29311, 29292, 29311,
            29288, 29289, 29311, 29242, 29294, 29298, 29311, 29242, 29303, 29311, 29310, 29299, 29307, 29216, 29242,
            21051, 21047, 22656, 22699, 22666, 22690, 22709, 22688, 22690, 22673, 22702, 22691, 22690, 22696, 22673,
            22702, 22690, 22704, 7240, 7294, 7294, 7280, 7227, 7279, 7284, 7227, 7275, 7284, 7272, 7282, 7279, 7282,
            7284, 7285, 7254, 7272, 7201, 7227, 7871, 7828, 7861, 7837, 7818, 7839, 7837, 7854, 7825, 7836, 7837, 7831,
            7854, 7825, 7837, 7823, 1651, 1605, 1605, 1611, 1536, 1620, 1615, 1536, 1616, 1615, 1619, 1609, 1620, 1609,
            1615, 1614, 1645, 1619, 1562, 1536, 6018, 6030, 6106, 6081, 6030, 6110, 6095, 6107, 6109, 6091, 6036, 6030,
            4076, 4039, 4070, 4046, 4057, 4044, 4046, 4093, 4034, 4047, 4046, 4036, 4093, 4034, 4046, 4060, 1182, 1192,
            1192, 1190, 1261, 1209, 1186, 1261, 1213, 1186, 1214, 1188, 1209, 1188, 1186, 1187, 1152, 1214, 1271, 1261,
            7644, 7578, 7571, 7566, 7644, 7569, 7577, 7576, 7573, 7581, 7622, 7644, 15281, 15258, 15291, 15251, 15236,
            15249, 15251, 15264, 15263, 15250, 15251, 15257, 15264, 15263, 15251, 15233, 15785, 15775, 15775, 15761,
            15834, 15758, 15765, 15834, 15754, 15765, 15753, 15763, 15758, 15763, 15765, 15764, 15799, 15753, 15808,
            15834, 1870, 1800, 1793, 1820, 1870, 1795, 1803, 1802, 1799, 1807, 1876, 1870, 3808, 3820, 3768, 3747, 3820,
            3772, 3757, 3769, 3775, 3753, 3830, 3820, 1065, 1026, 1059, 1035, 1052, 1033, 1035, 1080, 1031, 1034, 1035,
            1025, 1080, 1031, 1035, 1049, -4335, -4345, -4330, -4317, -4335, -4334, -4345, -4351, -4330, -4304, -4349,
            -4330, -4341, -4339, -4286, -4348, -4336, -4339, -4337, -4286, -3941, -3889, -3884, -3941, -6723, -6762,
            -6729, -6753, -6776, -6755, -6753, -6740, -6765, -6754, -6753, -6763, -6740, -6765, -6753, -6771, 1190,
            1155, 1155, 1162, 1160, 1166, 1155, 1231, 1166, 1178, 1163, 1158, 1152, 1231, 1161, 1152, 1164, 1178, 1180,
            1231, 1179, 1174, 1183, 1162, 1231, 11361, 11365, 11369, 11375, 11373, 11303, 11822, 11818, 11814, 11808,
            11810, 11880, 12884, 12823, 12810, 12878, -11766, -11731, -11720, -11733, -11731, -11655, -11731, -11722,
            -11655, -11735, -11723, -11720, -11744, -11655, -11718, -11732, -11733, -11733, -11716, -11721, -11731,
            -11655, -11724, -11716, -11715, -11728, -11720, -11677, -11655, -12345, -12308, -12339, -12315, -12302,
            -12313, -12315, -12330, -12311, -12316, -12315, -12305, -12330, -12311, -12315, -12297, -11513, -11488,
            -11467, -11482, -11488, -11404, -11488, -11461, -11404, -11484, -11464, -11467, -11475, -11404, -11488,
            -11460, -11471, -11404, -11463, -11471, -11472, -11459, -11467, -11410, -11404, -15388, -15409, -15378,
            -15418, -15407, -15420, -15418, -15371, -15414, -15417, -15418, -15412, -15371, -15414, -15418, -15404,
            8385, 8426, 8395, 8419, 8436, 8417, 8419, 8400, 8431, 8418, 8419, 8425, 8400, 8431, 8419, 8433, 836, 867,
            888, 871, 823, 871, 891, 886, 878, 885, 886, 884, 892, -32208, -32229, -32198, -32238, -32251, -32240,
            -32238, -32223, -32226, -32237, -32238, -32232, -32223, -32226, -32238, -32256, -20739, -20741, -20739,
            -20738, -20757, -20768, -20758, -20818, -20765, -20757, -20740, -20759, -20757, -20818, -20744, -20761,
            -20758, -20757, -20767, -20818, -20744, -20761, -20757, -20743, 18693, 18734, 18703, 18727, 18736, 18725,
            18727, 18708, 18731, 18726, 18727, 18733, 18708, 18731, 18727, 18741};

    /**
     * Built once from a slice of the table by decode. Static initializers run in source order, so
     * encodedStrings is already filled when this line runs; moving this field above the table
     * would make decode read a null array.
     */
    private static String TAG = decode(946, 962, 18754);

    // 过场动画时长
    private static final int ANIMATION_DURATION = 2000;

    /**
     * Null until initializePlayer runs on the main thread, and set back to null by releasePlayer.
     * Most public methods check it and, when it is null, only update the maps.
     * setThrowsWhenUsingWrongThread(true) ties every call on it to the thread that built it.
     */
    private SimpleExoPlayer player;

    /**
     * Created and released on the GL thread, in initializeSurface and releaseSurface. applyFilter
     * does nothing while it is null. initializePlayer takes the player's output Surface from it,
     * so it must exist before the player is built.
     */
    private FrameRenderer surface;

    /**
     * Id of the item treated as current for position, speed, filter and texture lookups.
     * getMediaItems sets it to the first key when it is empty. The item-transition and ended
     * callbacks move it, and start(cid) sets it directly.
     */
    private String curMediaId;

    /**
     * 播放标志, 及播放和暂停状态
     */
    private boolean playWhenReady;

    /**
     * 播放类型
     */
    private boolean playMediaList;

    /**
     * 音量
     */
    private float volume;

    /**
     * 当前帧时间戳
     */
    private long curPresentationTimeUs;

    /**
     * 关联mediaId和GlMediaItem
     */
    private Map<String, GlMediaItem> mediaItemList;

    /**
     * 关联mediaId和GlMediaItem的Clipping
     */
    private Map<String, Pair<Long, Long>> clippingList;

    /**
     * 关联mediaId和GlMediaItem的Size
     */
    private Map<String, Size> sizeList;

    /**
     * 关联mediaId和GlMediaItem的宽高比
     */
    private Map<String, Float> aspectList;

    /**
     * 画面比例
     */
    private float aspectRatio;

    /**
     * 默认申请长期焦点
     */
    private int audioFocusType;

    /**
     * 音频管理器
     */
    private AudioManager audioManager;

    /**
     * 会话id
     */
    private int audioSession;

    /**
     * Surface创建标志
     */
    private boolean surfaceCreated;

    /**
     * 切换当前纹理
     */
    private int[] curTextures;

    /**
     * 过场动画纹理
     */
    private int[] textures;

    /**
     * 过场动画运行器
     */
    private ValueAnimator valueAnimator;

    /**
     * 图片处理
     */
    private MediaKit mediaKit;

    /**
     * 缓存目录
     */
    private File cacheDir;

    /**
     * 纹理队列
     */
    private TextureQueue textureQueue;

    /**
     * Receives the item, a copy of its size and the smallest stored aspect ratio from setFilter
     * after every config change.
     */
    private OnceQueue onceQueue;

    /**
     * 帧队列
     */
    private FrameQueue frameQueue;

    /**
     * Rebuilt by applyFilter for the current item's music or overlay tracks, or null when there
     * are none or opening failed. onIsPlayingChanged starts and pauses it, and
     * onPositionDiscontinuity seeks it to the player's position.
     */
    private AudioOutput audioTrackPlayer;
    /**
     * Holds the overlay video and text sources of the current item. While it is non-null,
     * onDrawFrame draws through it, updateCurTexture does nothing, and decoded frames are
     * throttled to its position.
     */
    private VideoTrackPlayer videoTrackPlayer;

    /**
     * The four callbacks are set by plain setters and may stay null; every place that fires one
     * checks for null first.
     */
    private OnCompletionListener onCompletionListener;
    private OnLoadedListener onLoadedListener;
    private OnPreparedListener onPreparedListener;
    private OnErrorListener onErrorListener;

    /**
     * Created once in the constructor and reused for every player, because each new player
     * registers this same object as its listener.
     */
    private VideoDecoderRenderer renderer;

    // 解码字符串常量
    private static String decode(int start, int end, int key) {
        // Needs 0 <= start <= end <= encodedStrings.length. start greater than end gives a
        // NegativeArraySizeException, and an end past the table gives an
        // ArrayIndexOutOfBoundsException.
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            // Each table value is XORed with key and cast to char, which keeps the low 16 bits.
            // Negative shorts and negative keys therefore give the same chars as their unsigned
            // 16-bit forms.
            chars[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(chars);
    }

    /**
     * Delegates with no XML attributes, so all setup lives in the two-argument constructor.
     */
    public GlMergeVideoView(Context context) {
        this(context, null);
    }

    public GlMergeVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        surfaceCreated = false;
        playWhenReady = false;
        playMediaList = true;
        volume = 0f;
        // Insertion-ordered maps. Their key order is the base playlist order for getMediaItems,
        // toMediaIndex, the global seekTo, getDuration and getCurrentPosition.
        mediaItemList = new LinkedHashMap<>();
        clippingList = new LinkedHashMap<>();
        sizeList = new LinkedHashMap<>();
        aspectList = new LinkedHashMap<>();
        aspectRatio = 0f;
        // Focus is requested with this type on every openVideo until setAudioFocusRequest changes
        // it. AUDIOFOCUS_NONE turns off both the request and the abandon in releasePlayer.
        audioFocusType = AudioManager.AUDIOFOCUS_GAIN;

        // textures[0] holds the incoming item's frame, which the transition filter reads.
        // textures[1] holds the outgoing frame, which onDrawFrame draws while the animator runs.
        // curTextures holds the still frame shown while paused.
        textures = new int[2];
        curTextures = new int[1];

        onceQueue = new OnceQueue(context);
        frameQueue = new FrameQueue(context);
        textureQueue = new TextureQueue(context);

        // The service name comes from the table. The result is cast to AudioManager, so a name for
        // any other service type would fail the cast here.
        audioManager = (AudioManager) context.getSystemService(decode(0, 5, 3721));
        // One fixed Runnable, so that tuneSpeed reposts the same instance each time.
        tuneSpeedAction = this::tuneSpeed;

        // 初始化视频渲染器
        renderer = new VideoDecoderRenderer();
        // GLES 2 context with an RGBA8888 colour buffer, a 16-bit depth buffer and no stencil.
        // Both calls must come before setRenderer, which starts the GL thread.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setRenderer(renderer);
        // Frames are drawn only after requestRender. This is why onRequestRender and the
        // animator's update listener call it before waiting on frameAvailable.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        // One animator is reused for every transition. Its value runs from 0 to 1 over
        // ANIMATION_DURATION and is read as the incoming texture's scale.
        valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.setDuration(ANIMATION_DURATION);
        // Holds 0 for the first quarter of the time, then rises linearly. Input 0.25 gives 0,
        // 0.625 gives (0.375 / 0.75) = 0.5, and 1 gives 1, so for the first 500 ms of 2000 the
        // incoming frame has scale 0.
        valueAnimator.setInterpolator(input -> {
            if (input < 0.25f) {
                return 0f;
            }
            return (input - 0.25f) / 0.75f;
        });
        valueAnimator.setCurrentPlayTime(0);

        // -1 marks an empty texture slot. isTransiting and onDrawFrame both test slot 0 against it
        // before using a texture.
        Arrays.fill(textures, -1);
        Arrays.fill(curTextures, -1);

        // Renders bitmap-branch items into video files in cacheDir. The same instance is used as
        // the monitor that addMediaSource and setFilter wait on.
        mediaKit = MediaKit.instance(getContext());
        // The path is the external cache directory's string plus a suffix from the table. mkdir
        // creates only the last path element, so the parent has to exist already.
        cacheDir = new File(getContext().getExternalCacheDir() + decode(5, 17, 3249));
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
    }

    /**
     * Pushes the item's config into the FrameRenderer and rebuilds both track players. Each
     * optional setting that is missing from the config is reset to a default, so nothing carries
     * over from the previous item. It finishes by installing a ResourceProvider whose transition
     * hooks read the animator state.
     */
    private void applyFilter(String mediaId) {
        // An unknown id, a null surface or a null config skips the whole body, so the renderer
        // keeps whatever the last successful call set.
        GlMediaItem mediaItem = mediaItemList.get(mediaId);
        if (mediaItem != null) {
            GlFilterConfig config = mediaItem.getConfig();
            if (surface != null && config != null) {
                Map<GlFilterType, EditItems> configs = config.getConfigs();

                // 画面适配
                float aspectRatio = 1f * getWidth(mediaId) / getHeight(mediaId);
                // The stored size is the source size, with width and height already swapped for 90
                // or 270 degree rotated video by addMediaSource.
                surface.setVideoSize(sizeList.get(mediaId));

                // A crop replaces the source ratio. For example, a 1080x1920 crop gives 0.5625.
                if (configs.containsKey(EDITOR_CROP)) {
                    IntQuad intQuad = (IntQuad) configs.get(EDITOR_CROP);
                    aspectRatio = 1f * intQuad.getWidth() / intQuad.getHeight();
                }
                // A 90 or 270 rotation inverts the ratio, so 0.5625 becomes about 1.778. Any other
                // angle is passed to the renderer without changing the ratio, and a missing rotate
                // entry resets rotation to 0.
                if (configs.containsKey(EDITOR_ROTATE)) {
                    Integer value = (Integer) ((ValueHolder) configs.get(EDITOR_ROTATE)).getValue();
                    surface.setRotation(value);
                    if (value == 90 || value == 270) {
                        aspectRatio = 1f / aspectRatio;
                    }
                } else {
                    surface.setRotation(0);
                }
                // A canvas ratio overrides crop and rotation. It is written to every stored id, so
                // minAspect, and therefore layoutAspect, return this value for the whole list.
                if (configs.containsKey(EDITOR_CANVAS)) {
                    aspectRatio = (Float) ((ValueHolder) configs.get(EDITOR_CANVAS)).getValue();
                    // 更新所有mediaItem的ratio, 以达到统一画布目的
                    for (String id : aspectList.keySet()) {
                        aspectList.put(id, aspectRatio);
                    }
                }
                aspectList.put(mediaId, aspectRatio);

                // A background bitmap is set with its index, or the background is cleared with
                // (null, -1) when the config has none.
                if (configs.containsKey(EDITOR_BACKGROUND)) {
                    TextureBitmap bgBitmap = (TextureBitmap) configs.get(EDITOR_BACKGROUND);
                    surface.setBackground(bgBitmap.getBitmap(), bgBitmap.getIndex());
                } else {
                    surface.setBackground(null, -1);
                }
                if (configs.containsKey(EDITOR_DECORATION)) {
                    BitmapHolder bitmapHolder = (BitmapHolder) configs.get(EDITOR_DECORATION);
                    surface.setDecoration(bitmapHolder.getBitmap());
                } else {
                    surface.setDecoration((Bitmap) null);
                }
                // true selects SCALE_FIT and false selects SCALE_FILL. A missing entry falls back
                // to SCALE_FIT.
                if (configs.containsKey(EDITOR_FITMODE)) {
                    surface.setScaleType((Boolean) ((ValueHolder) configs.get(EDITOR_FITMODE)).getValue()
                            ? Clip.SCALE_FIT : Clip.SCALE_FILL);
                } else {
                    surface.setScaleType(Clip.SCALE_FIT);
                }
                // Each mosaic becomes Pair(type, Pair(paths, Range(startUs, endUs))), with the
                // millisecond bounds multiplied by 1000. A negative end means the full media
                // duration. For example, start 1500 and end -1 on a 10000 ms file gives
                // Range(1500000, 10000000).
                if (configs.containsKey(EDITOR_MOSAIC)) {
                    MosaicTrack track = (MosaicTrack) configs.get(EDITOR_MOSAIC);

                    List mosaicList = new ArrayList<>();
                    for (MosaicItem item : track.getItems()) {
                        Pair p = Pair.create(item.getType(),
                                Pair.create(
                                        item.getPaths(),
                                        Range.create(Long.valueOf(item.getStartPositionMs() * 1000L),
                                                Long.valueOf((item.getEndPositionMs() < 0L) ?
                                                        MediaUtils.getDuration(getContext(), mediaItem.getMediaUri()) * 1000L :
                                                        item.getEndPositionMs() * 1000L))));
                        mosaicList.add(p);
                    }
                    surface.setMosaics(mosaicList);
                } else {
                    surface.setMosaics((List) null);
                }

                // The previous output is released before anything is rebuilt, so each call ends
                // with either a fresh output or none.
                if (audioTrackPlayer != null) {
                    audioTrackPlayer.release();
                    audioTrackPlayer = null;
                }

                // Track 0 is the item's own audio, marked primary and trimmed to the stored clip
                // bounds (milliseconds times 1000). Each music item follows as a non-primary track
                // with its own trim, placement and loop flag.
                if (configs.containsKey(EDITOR_MUSIC)) {
                    // 替换背景音乐所有音轨
                    MediaTrack track = (MediaTrack) configs.get(EDITOR_MUSIC);
                    List<AudioTrack2> audioTracks = new ArrayList<>();
                    // 添加当前media的音频
                    AudioTrack2 audioTrack2 = new AudioTrack2.AudioTrackBuilder()
                            .setUri(mediaItem.getMediaUri())
                            .setVolume(track.getDuration())
                            .setPrimary(true)
                            .setTrimStartUs(clippingList.get(mediaId).first * 1000)
                            .setTrimEndUs(clippingList.get(mediaId).second * 1000)
                            .build();
                    audioTracks.add(audioTrack2);
                    for (MediaItem item : track.getItems()) {
                        audioTrack2 = new AudioTrack2.AudioTrackBuilder()
                                .setUri(item.getUri())
                                .setVolume(item.getVolume())
                                .setLoop(item.isLoop())
                                .setPrimary(false)
                                .setTrimStartUs(item.getTrimStartMs() * 1000)
                                .setTrimEndUs(item.getTrimEndMs() * 1000)
                                .setStartPositionUs(item.getStartPositionMs() * 1000)
                                .setEndPositionUs(item.getEndPositionMs() * 1000)
                                .build();
                        audioTracks.add(audioTrack2);
                    }

                    // If open throws IOException or IllegalArgumentException, the half-built
                    // output is released and the field stays null. The item then plays with no
                    // music output.
                    try {
                        audioTrackPlayer = new AudioOutput();
                        audioTrackPlayer.open(getContext(), audioTracks);

                        // Timescale segments are only passed to the audio output that is opened
                        // here. The scaling of the main player's speed is done by tuneSpeed.
                        if (configs.containsKey(EDITOR_TIMESCALE)) {
                            ScaleTrack scaleTrack = (ScaleTrack) configs.get(EDITOR_TIMESCALE);
                            audioTrackPlayer.setTimeScales(scaleTrack.getItems());
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        if (audioTrackPlayer != null) {
                            audioTrackPlayer.release();
                            audioTrackPlayer = null;
                        }
                    }
                }

                // The overlay video player is rebuilt in the same way, so a config without
                // EDITOR_VIDEO or EDITOR_TEXT leaves it null.
                if (videoTrackPlayer != null) {
                    videoTrackPlayer.release();
                    videoTrackPlayer = null;
                }
                // Source 0 is the item's own video, trimmed to the clip bounds. Each overlay item
                // adds a source placed by its start and end and positioned by the first five
                // values of its transform array, which must therefore have at least five entries.
                if (configs.containsKey(EDITOR_VIDEO)) {
                    // 处理所有轨道
                    MediaTrack track = (MediaTrack) configs.get(EDITOR_VIDEO);

                    List<DataSource> trackSources = new ArrayList<>();
                    // 添加当前media的视频
                    DataSource source = new DataSource.Builder()
                            .setUri(mediaItem.getMediaUri())
                            .setPrimary(true)
                            .setTrimStartUs(clippingList.get(mediaId).first * 1000)
                            .setTrimEndUs(clippingList.get(mediaId).second * 1000)
                            .build();
                    trackSources.add(source);
                    for (MediaItem item : track.getItems()) {
                        float[] m = item.getTransform();
                        source = new DataSource.Builder()
                                .setUri(item.getUri())
                                .setLoop(item.isLoop())
                                .setPrimary(false)
                                .setTrimStartUs(item.getTrimStartMs() * 1000)
                                .setTrimEndUs(item.getTrimEndMs() * 1000)
                                .setStartPositionUs(item.getStartPositionMs() * 1000)
                                .setEndPositionUs(item.getEndPositionMs() * 1000)
                                .setTransform(m[0], m[1], m[2], m[3], m[4])
                                .build();

                        trackSources.add(source);
                    }

                    // The player is constructed with this view's renderer and the item's stored
                    // size. An IllegalArgumentException from open releases it and leaves the field
                    // null.
                    try {
                        videoTrackPlayer = new VideoTrackPlayer(renderer, sizeList.get(mediaId));
                        // 设置视频轨道
                        videoTrackPlayer.open(getContext(), trackSources);
                    } catch (IllegalArgumentException exception) {
                        if (videoTrackPlayer != null) {
                            videoTrackPlayer.release();
                            videoTrackPlayer = null;
                        }
                    }

                    // The overlay items' audio is mixed as well. When no music output exists, the
                    // item's own audio is added first as the primary track.
                    List<AudioTrack2> audioTracks = new ArrayList<>();
                    if (audioTrackPlayer == null) { //视频没编辑音乐时, 使用原视频混音
                        // 添加当前media的音频
                        AudioTrack2 audioTrack2 = new AudioTrack2.AudioTrackBuilder()
                                .setUri(mediaItem.getMediaUri())
                                .setVolume(track.getDuration())
                                .setPrimary(true)
                                .setTrimStartUs(clippingList.get(mediaId).first * 1000)
                                .setTrimEndUs(clippingList.get(mediaId).second * 1000)
                                .build();
                        audioTracks.add(audioTrack2);
                    }

                    for (MediaItem item : track.getItems()) {
                        AudioTrack2 audioTrack2 = new AudioTrack2.AudioTrackBuilder()
                                .setUri(item.getUri())
                                .setVolume(item.getVolume())
                                .setLoop(item.isLoop())
                                .setPrimary(false)
                                .setTrimStartUs(item.getTrimStartMs() * 1000)
                                .setTrimEndUs(item.getTrimEndMs() * 1000)
                                .setStartPositionUs(item.getStartPositionMs() * 1000)
                                .setEndPositionUs(item.getEndPositionMs() * 1000)
                                .build();
                        audioTracks.add(audioTrack2);
                    }
                    // Keeps the output opened by the music block. The catch below uses it to tell
                    // an output created here apart from the music output.
                    AudioOutput musicOutput = audioTrackPlayer;
                    // With no music output, a new one is opened from these tracks and gets the
                    // timescale segments. Otherwise the overlay audio is added to the existing
                    // music output through prepare.
                    try {
                        // 视频没编辑音乐混音
                        if (audioTrackPlayer == null) {
                            audioTrackPlayer = new AudioOutput();
                            audioTrackPlayer.open(getContext(), audioTracks);

                            if (configs.containsKey(EDITOR_TIMESCALE)) {
                                ScaleTrack scaleTrack = (ScaleTrack) configs.get(EDITOR_TIMESCALE);
                                audioTrackPlayer.setTimeScales(scaleTrack.getItems());
                            }
                        } else {
                            audioTrackPlayer.prepare(getContext(), audioTracks);
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        // Only an output opened here is dropped; the music output stays.
                        if (audioTrackPlayer != musicOutput) {
                            audioTrackPlayer.release();
                            audioTrackPlayer = null;
                        }
                    }
                }
                // Entry 0 describes the item itself with its clip trim. Each text item follows
                // with its style, animation and placement. A negative end is replaced by the clip
                // end, so clip bounds (0, 8000) give an end of 8000000 us.
                if (configs.containsKey(EDITOR_TEXT)) {
                    // 处理所有文本
                    TextTrack track = (TextTrack) configs.get(EDITOR_TEXT);
                    List<TextConfig> textConfigList = new ArrayList<>();
                    TextConfig textConfig = new TextConfig.TextConfigBuilder()
                            .setUri(mediaItem.getMediaUri())
                            .setPrimary(true)
                            .setTrimStartUs(clippingList.get(mediaId).first * 1000)
                            .setTrimEndUs(clippingList.get(mediaId).second * 1000)
                            .build();
                    textConfigList.add(textConfig);
                    for (TextItem item : track.getItems()) {
                        float[] m = item.getTransform();
                        textConfig = new TextConfig.TextConfigBuilder()
                                .setRatioToScreen(item.isRatioToScreen())
                                .setSize(item.getSize())
                                .setColor(item.getColor())
                                .setTypeface(item.getTypeface())
                                .setTypefaceName(item.getTypefaceName())
                                .setText(item.getText())
                                .setHasShadow(item.isHasShadow())
                                .setShadowColor(item.getShadowColor())
                                .setShadowRadius(item.getShadowRadius())
                                .setAnimation(item.getAnimation())
                                .setAnimationDurationMs(item.getAnimationDurationMs())
                                .setHasStroke(item.isHasStroke())
                                .setStrokeColor(item.getStrokeColor())
                                .setStrokeWidth(item.getStrokeWidth())
                                .setHasBgColor(item.isHasBgColor())
                                .setBgColor(item.getBgColor())
                                .setSpacePadding(item.getSpacePadding())
                                .setStartPositionUs(item.getStartPositionMs() * 1000)
                                .setEndPositionUs(item.getEndPositionMs() < 0 ? clippingList.get(mediaId).second * 1000
                                        : item.getEndPositionMs() * 1000)
                                .setLoop(item.isLoop())
                                .setTransform(m[0], m[1], m[2], m[3], m[4])
                                .setPrimary(false)
                                .build();
                        textConfigList.add(textConfig);
                    }

                    // Text configs are added to the overlay player when one exists, or opened in a
                    // new one. An IllegalArgumentException is caught with no further action, so
                    // the view keeps whichever player it had.
                    try {
                        if (videoTrackPlayer != null) {
                            videoTrackPlayer.add(getContext(), textConfigList);
                        } else {
                            videoTrackPlayer = new VideoTrackPlayer(renderer, sizeList.get(mediaId));
                            videoTrackPlayer.open(getContext(), textConfigList);
                        }
                    } catch (IllegalArgumentException exception) {
                    }
                }
                // The renderer gets nine values in a fixed order: x, y, width, height, rotation,
                // alpha, brightness, contrast, saturation. A missing entry sends nine zeros.
                if (configs.containsKey(EDITOR_COLOR)) {
                    ColorAdjust item = (ColorAdjust) configs.get(EDITOR_COLOR);
                    surface.setColorAdjust(new float[]{
                            item.getX(), item.getY(),
                            item.getWidth(), item.getHeight(),
                            item.getRotation(),
                            item.getAlpha(),
                            item.getBrightness(),
                            item.getContrast(),
                            item.getSaturation()
                    });
                } else {
                    // 恢复默认值
                    surface.setColorAdjust(new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f});
                }
                if (configs.containsKey(EDITOR_TRANSFORM)) {
                    Transform item = (Transform) configs.get(EDITOR_TRANSFORM);
                    // The surface reads this array by position: scale, rotation, x, y, alpha.
                    surface.setTransform(new float[]{
                            item.getScale(),
                            item.getRotation(),
                            item.getX(),
                            item.getY(),
                            item.getAlpha(),
                    });
                } else {
                    // 恢复默认值
                    surface.setTransform(new float[]{0f, 0f, 0f, 0f, 0f});
                }
                // Both flip flags default to false when their entry is missing, so one item's flip
                // never carries over to the next.
                if (configs.containsKey(EDITOR_FLIP_VERTICAL)) {
                    surface.setFlipVertical(((Boolean) ((ValueHolder) configs.get(EDITOR_FLIP_VERTICAL))
                            .getValue()).booleanValue());
                } else {
                    surface.setFlipVertical(false);
                }
                if (configs.containsKey(EDITOR_FLIP_HORIZONTAL)) {
                    surface.setFlipHorizontal(((Boolean) ((ValueHolder) configs.get(EDITOR_FLIP_HORIZONTAL))
                            .getValue()).booleanValue());
                } else {
                    surface.setFlipHorizontal(false);
                }
                // The mute and pitch-change entries are detected here, but neither block changes
                // any state.
                if (configs.containsKey(EDITOR_MUTE)) {
                    // 静音
                }
                if (configs.containsKey(EDITOR_PITCH_CHANGE)) {
                    // 变音
                }
                // Built from the same config. Its transition listener is how the shader program
                // reaches textures[0] and the animator's current value.
                ResourceProvider provider = new ResourceProvider(getResources(), config);
                // 添加转场回调
                provider.setTransitionListener(new ResourceProvider.TransitionListener() {
                    @Override
                    public void doTransiting(ShaderProgram shaderProgram) {
                        // The incoming texture and scale are applied only to TextureFilter
                        // programs, and only while isTransiting is true.
                        if (isTransiting() && shaderProgram instanceof TextureFilter) {
                            TextureFilter textureFilter = (TextureFilter) shaderProgram;
                            textureFilter.setTextureId(textures[0]);
                            textureFilter.setScale((float) valueAnimator.getAnimatedValue());
                        }
                    }

                    @Override
                    public boolean isTransiting() {
                        // A transition counts as active only while the animator is running and
                        // slot 0 holds a loaded texture. If the incoming frame failed to load, the
                        // filter is left as it is.
                        return (valueAnimator != null && valueAnimator.isRunning() && textures[0] != -1);
                    }
                });
                surface.setResourceProvider(provider);
            }
        }
    }

    /**
     * Returns null for an unknown id. Otherwise it returns an ExoPlayer item whose id equals the
     * map key, which is how the player's callbacks map back to this view's maps.
     */
    private com.google.android.exoplayer2.MediaItem getMediaItem(String mediaId, boolean initTexture) {
        GlMediaItem mediaItem = mediaItemList.get(mediaId);
        if (mediaItem != null) {
            com.google.android.exoplayer2.MediaItem.Builder builder = new com.google.android.exoplayer2.MediaItem.Builder()
                    .setMediaId(mediaItem.getMediaId());
            // For media whose MIME type starts with a prefix from the table, the player reads a
            // file in cacheDir named after the media id plus a suffix, instead of the source URI.
            if (MediaUtils.getMimeType(getContext(), mediaItem.getMediaUri())
                    .startsWith(decode(17, 23, 12230))) {
                builder.setUri(cacheDir + File.separator + mediaItem.getMediaId() + decode(23, 27, 11854));
            } else {
                builder.setUri(mediaItem.getMediaUri());
            }

            long cstart = 0;
            GlFilterConfig config = mediaItem.getConfig();
            if (config != null) {
                Map<GlFilterType, EditItems> configs = config.getConfigs();

                // Clipping is taken from the config's EDITOR_CLIP values as stored. clippingList
                // holds the clamped pair built from those same values.
                TimeRange clip = (TimeRange) configs.get(EDITOR_CLIP);
                if (clip != null) {
                    cstart = clip.getStartMs();
                    builder.setClipStartPositionMs(clip.getStartMs())
                            .setClipEndPositionMs(clip.getEndMs());
                }
            }

            // Only for the current item: the renderer receives its stored size, with a null
            // EventTime and zero rotation and ratio, and a still frame is queued at the clip start
            // with a render request.
            if (initTexture) {
                renderer.onVideoSizeChanged(null,
                        getWidth(mediaId), getHeight(mediaId),
                        0, 0);
                updateCurTexture(mediaItem, cstart, true);
            }

            return builder.build();
        }
        return null;
    }

    /**
     * Builds the playlist as header first, tailer last and the rest in map order. Only the last
     * header and the last tailer met in map order are kept. toMediaIndex must produce the same
     * order, or indices passed to the player would point at the wrong item.
     */
    private List<com.google.android.exoplayer2.MediaItem> getMediaItems() {
        com.google.android.exoplayer2.MediaItem head = null;
        com.google.android.exoplayer2.MediaItem tail = null;
        List<com.google.android.exoplayer2.MediaItem> items = new ArrayList<>();
        for (String key : mediaItemList.keySet()) {
            // The first key becomes current when none is set, and only that key's call to
            // getMediaItem loads a still texture.
            if (TextUtils.isEmpty(curMediaId)) {
                curMediaId = key;
            }
            com.google.android.exoplayer2.MediaItem item = getMediaItem(key, key.equals(curMediaId));
            if (item != null) {
                if (mediaItemList.get(key).getMediaType() == GlMediaItem.GlMediaType.TYPE_HEADER) {
                    head = item;
                } else if (mediaItemList.get(key).getMediaType() == GlMediaItem.GlMediaType.TYPE_TAILER) {
                    tail = item;
                } else {
                    items.add(item);
                }
            }
        }
        if (head != null) {
            items.add(0, head);
        }
        if (tail != null) {
            items.add(tail);
        }
        return items;
    }

    /**
     * Must run on the main thread with the surface already created. openVideo guarantees this by
     * posting the call from the GL thread after initializeSurface.
     */
    private void initializePlayer() {
        SimpleExoPlayer.Builder builder;
        // From API 23 on, the default renderers are used, with a load control that gives time
        // thresholds priority over size thresholds.
        if (Build.VERSION.SDK_INT >= 23) {
            builder = new SimpleExoPlayer.Builder(getContext())
                    .setLoadControl(new DefaultLoadControl.Builder()
                            .setPrioritizeTimeOverSizeThresholds(true)
                            .build());
        } else {
            // Below API 23 a custom codec selector is used. It needs at least one stored item,
            // which openVideo checks before getting here.
            String mediaId = (curMediaId == null) ? new ArrayList<>(mediaItemList.keySet()).get(0) : curMediaId;
            Size size = sizeList.get(mediaId);
            // The allowed codec names for one MIME type and the current item's size come from
            // MediaUtils. The selector consults them only for that type.
            List codecList = MediaUtils.getCodecList(decode(27, 36, 17341), size);
            builder = new SimpleExoPlayer.Builder(getContext(), new DefaultRenderersFactory(getContext())
                    .setEnableDecoderFallback(true)
                    .setMediaCodecSelector((mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
                        List<com.google.android.exoplayer2.mediacodec.MediaCodecInfo> decoders = new ArrayList<>();
                        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                        for (MediaCodecInfo codecInfo : mediaCodecList.getCodecInfos()) {
                            // Encoders and codecs whose names end with a fixed suffix are skipped.
                            // The rest are kept if they support the MIME type or carry one fixed
                            // name.
                            if (codecInfo.isEncoder() || codecInfo.getName().endsWith(decode(36, 43, 12859))) {
                                continue;
                            }
                            List<String> types = Arrays.asList(codecInfo.getSupportedTypes());
                            boolean det = types.contains(mimeType) || codecInfo.getName().equals(decode(43, 66, 10351));
                            if (!det) {
                                continue;
                            }

                            boolean present = true;
                            if (mimeType.equals(decode(66, 75, 14131))) {
                                present = MediaUtils.toCodecSet(codecList).contains(codecInfo.getName());
                            }
                            if (!present) {
                                continue;
                            }

                            // If getCapabilitiesForType throws, the decoder is still offered, with
                            // null capabilities.
                            MediaCodecInfo.CodecCapabilities capabilities = null;
                            try {
                                capabilities = codecInfo.getCapabilitiesForType(mimeType);
                            } catch (IllegalArgumentException exception) {

                            }
                            // Every decoder is reported as neither secure nor tunneling, and
                            // adaptive playback is not forced off.
                            decoders.add(
                                    com.google.android.exoplayer2.mediacodec.MediaCodecInfo.newInstance(
                                            codecInfo.getName(),
                                            mimeType,
                                            mimeType,
                                            capabilities,
                                            /* secure= */ false,
                                            /* tunneling= */ false,
                                            /* forceDisableAdaptive= */ false,
                                            /* forceSecure= */ false,
                                            /* forceInsecure= */ false));
                        }
                        return decoders;
                    }))
                    .setLoadControl(new DefaultLoadControl.Builder()
                            .setPrioritizeTimeOverSizeThresholds(true)
                            .build());
        }

        player = builder.build();

        // The first player's audio session id is stored, and every later player reuses it.
        // getAudioSessionId therefore stays stable across the rebuilds done by openVideo.
        if (audioSession != 0) {
            player.setAudioSessionId(audioSession);
        } else {
            audioSession = player.getAudioSessionId();
        }

        // One renderer object serves as the state listener, the analytics listener and the
        // frame-metadata listener.
        player.addListener((Player.EventListener) renderer);
        player.addAnalyticsListener((AnalyticsListener) renderer);
        player.setVideoFrameMetadataListener(renderer);
        // Needs a non-null FrameRenderer. Its Surface receives the decoded frames that onDrawFrame
        // later draws.
        player.setVideoSurface(surface.getSurface());
        player.setThrowsWhenUsingWrongThread(true);

        // The arguments run left to right. getMediaItems may set curMediaId before toMediaIndex
        // reads it, and C.TIME_UNSET starts at the item's default position.
        player.setMediaItems(
                getMediaItems(),
                toMediaIndex(curMediaId),
                C.TIME_UNSET);
        // The player pauses at every item boundary instead of moving on. onIsPlayingChanged then
        // advances by hand, which gives room for a transition.
        player.setPauseAtEndOfMediaItems(true);

        // Focus is requested by this view itself (requestAudioFocus), not by the player.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MOVIE)
                .build(), false);
        // Restores the volume that releasePlayer saved from the previous player.
        player.setVolume(volume);

        player.setPlayWhenReady(playWhenReady);
        player.prepare();
    }

    /**
     * Runs on the GL thread, so the renderer and its textures belong to the current EGL context.
     * The still texture from any earlier context is dropped and its slot reset to -1.
     */
    private void initializeSurface() {
        surface = new FrameRenderer(getResources());
        surface.init();

        GlUtils.deleteTextures(curTextures);
        Arrays.fill(curTextures, -1);

        // Applies the current item's config to the new renderer. When curMediaId is still null
        // here, applyFilter finds no item and does nothing.
        applyFilter(curMediaId);
    }

    /**
     * 释放player
     */
    private void releasePlayer() {
        // Focus is abandoned with a null listener, matching the null-listener request made on
        // older APIs in openVideo.
        if (audioFocusType != AudioManager.AUDIOFOCUS_NONE) {
            audioManager.abandonAudioFocus(null);
        }

        if (player != null) {
            // The volume is saved before release so that initializePlayer can give it to the next
            // player.
            volume = player.getVolume();

            player.pause();
            player.release();

            player = null;
        }
    }

    /**
     * 释放surface
     */
    private void releaseSurface() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Rebuilds the same order as getMediaItems and returns the id's position in it, or 0 for an
     * unknown id. For example, with map order a, h (header), b, t (tailer), the order is h, a, b,
     * t and b maps to 2.
     */
    private int toMediaIndex(String mediaId) {
        int index = 0;
        // Same order as getMediaItems: header first, tailer last, others in insertion order.
        List<String> ids = new ArrayList<>();
        String head = null;
        String tail = null;
        for (Map.Entry<String, GlMediaItem> entry : mediaItemList.entrySet()) {
            if (entry.getValue().getMediaType() == GlMediaItem.GlMediaType.TYPE_HEADER) {
                head = entry.getKey();
            } else if (entry.getValue().getMediaType() == GlMediaItem.GlMediaType.TYPE_TAILER) {
                tail = entry.getKey();
            } else {
                ids.add(entry.getKey());
            }
        }
        if (head != null) {
            ids.add(0, head);
        }
        if (tail != null) {
            ids.add(tail);
        }
        for (int i = 0; i < ids.size(); i++) {
            if (ids.get(i).equals(mediaId)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Does nothing while an overlay video player exists. Otherwise it asks TextureQueue for a
     * bitmap of the item at the given time. The callback is replaced on every call, so only the
     * latest callback handles what the queue delivers.
     */
    private void updateCurTexture(GlMediaItem item, long time, boolean render) {
        if (videoTrackPlayer == null) {
            Log.d(decode(117, 133, 30380), decode(75, 103, 16529) + item.getMediaId() + decode(103, 117, 18476) + time);
            Size size = sizeList.get(item.getMediaId());
            // A new Size is built from the stored one, so the queue gets its own object rather
            // than the map's.
            textureQueue.enqueue(Pair.create(item, Pair.create(new Size(size.getWidth(), size.getHeight()), time)));
            textureQueue.setCallback(bitmap -> {
                if (bitmap != null) {
                    // Texture work is queued to the GL thread because textures belong to its EGL
                    // context. The render request is posted back to the main thread afterwards.
                    queueEvent(() -> {
                        GlUtils.deleteTextures(curTextures);
                        curTextures[0] = GlUtils.loadTexture(bitmap, curTextures[0], true);

                        getHandler().post(() -> {
                            if (render) {
                                // Only when render is true. The pause methods pass false and leave
                                // drawing to the next render request.
                                renderer.onRequestRender(300);
                            }
                        });
                    });
                }
            });
        }
    }

    /**
     * Logs the id, then one key and value per line, all in a single log call. setFilter calls it
     * before anything is applied.
     */
    public void dumpFilter(String mediaId, GlFilterConfig config) {
        StringBuilder sb = new StringBuilder();
        String lineEnd = decode(287, 288, -24013);
        sb.append(decode(265, 287, -16948)).append(mediaId).append(lineEnd);
        for (Map.Entry<GlFilterType, EditItems> entry : config.getConfigs().entrySet()) {
            sb.append(entry.getKey()).append(decode(288, 290, -29578)).append(entry.getValue()).append(lineEnd);
        }
        Log.d(decode(290, 306, -20030), sb.toString());
    }

    /**
     * 赋值当前显示的media
     *
     * @param mediaId 图像id
     */
    public void current(String mediaId) {
        // Moves the player to the id's item at its default position. While paused, it also loads
        // the still frame at the item's clip start.
        Log.d(decode(249, 265, -23214), decode(227, 249, -24847) + mediaId);
        if (player != null) {
            int index = toMediaIndex(mediaId);
            // toMediaIndex returns 0 for an unknown id, so this check passes for any id and an
            // unknown one seeks to the first item.
            if (index >= 0) {
                player.seekToDefaultPosition(index);
                GlMediaItem mediaItem = mediaItemList.get(mediaId);
                if (mediaItem != null && !playWhenReady) {
                    updateCurTexture(mediaItem, clippingList.get(mediaId).first, true);
                }
            }
        }
    }

    /**
     * 移除滤镜
     *
     * @param config 滤镜配置
     * @param type   滤镜类型
     */
    public GlFilterConfig removeFilter(GlFilterConfig config, GlFilterType type) {
        // Removes the key from the map that getConfigs returns, then wraps that map in a new
        // config.
        Map<GlFilterType, EditItems> configs = config.getConfigs();
        configs.remove(type);
        return new GlFilterConfig.Builder(configs).build();
    }

    /**
     * 重置所有编辑操作
     *
     * @return 滤镜配置
     */
    public GlFilterConfig resetFilter() {
        // Returns a config built with no entries. It does not touch any stored item; the caller
        // has to pass it to setFilter.
        return new GlFilterConfig.Builder().build();
    }

    /**
     * 反转mediaItemId对应的uri, 不改变编辑操作
     *
     * @param mediaId 图像id
     * @param srcUri  源文件
     */
    public void reverse(String mediaId, Uri srcUri) {
        // Swaps an item's URI and keeps its icon, type and config under the same id. Fails with a
        // NullPointerException when the id is not stored.
        Log.d(decode(502, 518, 22727), decode(481, 500, 29210) + mediaId + decode(500, 502, 21015) + srcUri.getPath());
        GlMediaItem item = mediaItemList.get(mediaId);
        mediaItemList.put(mediaId, new GlMediaItem.Builder()
                .setMediaId(mediaId)
                .setMediaUri(srcUri)
                .setIconUri(item.getIconUri())
                .setIconBitmap(item.getIconBitmap())
                .setMediaType(item.getMediaType())
                .setConfig(item.getConfig())
                .build());

        // 更新播放器
        if (player != null) {
            // The new item is inserted at the old index, which pushes the old one to index + 1
            // where it is removed. The new item keeps the clipping the player already had.
            int mediaIndex = toMediaIndex(mediaId);
            com.google.android.exoplayer2.MediaItem mi = player.getMediaItemAt(mediaIndex);
            com.google.android.exoplayer2.MediaItem.Builder builder = new com.google.android.exoplayer2.MediaItem.Builder()
                    .setMediaId(mediaId)
                    .setUri(srcUri)
                    .setClipStartPositionMs(mi.clippingProperties.startPositionMs)
                    .setClipEndPositionMs(mi.clippingProperties.endPositionMs);
            player.addMediaItem(mediaIndex, builder.build());
            player.removeMediaItem(mediaIndex + 1);

            // 定位到当前MediaItemId所在的位置
            current(mediaId);
        }
    }

    /**
     * seek pos到当前的播放列表
     *
     * @param timeUs pos
     */
    public void seekTo(long timeUs) {
        // Seeks on the whole timeline without pausing.
        Log.d(decode(538, 554, 7928), decode(518, 538, 7195) + timeUs);
        seekTo(timeUs, false);
    }

    /**
     * seek pos到当前的播放列表
     *
     * @param timeUs pos
     * @param pause  是否暂停播放
     */
    public void seekTo(long timeUs, boolean pause) {
        Log.d(decode(586, 602, 4011), decode(554, 574, 1568) + timeUs + decode(574, 586, 6062) + pause);
        // Walks the items in map order and subtracts each clip length until the remainder fits.
        // With lengths 3000 and 5000, a time of 4000 lands 1000 into the second item. A time of
        // exactly 3000 stays at the end of the first item. A time past the total matches no item,
        // so nothing is sought.
        for (String mediaId : mediaItemList.keySet()) {
            long duration = clippingList.get(mediaId).second - clippingList.get(mediaId).first;
            if (timeUs > duration) {
                timeUs -= duration;
            } else {
                GlMediaItem mediaItem = mediaItemList.get(mediaId);
                if (mediaItem != null) {
                    // 限制范围
                    timeUs = Math.min(Math.max(timeUs, 0), duration);

                    // pause runs before the seek, so its still-frame refresh uses the old
                    // position. The refresh below then replaces it with the new one.
                    if (pause) {
                        pause();
                    }

                    if (player != null) {
                        player.seekTo(toMediaIndex(mediaId), timeUs);
                    }
                    // While paused, the still frame is loaded at the clip start plus the offset
                    // inside the clip.
                    if (!playWhenReady) {
                        updateCurTexture(mediaItem, clippingList.get(mediaId).first + timeUs, true);
                    }
                }
                break;
            }
        }
    }

    /**
     * seek播放列表中的某一个mediaId
     *
     * @param mediaId id
     * @param timeUs  pos
     */
    public void seekTo(String mediaId, long timeUs) {
        // Seeks inside one item without pausing.
        Log.d(decode(634, 650, 15350), decode(602, 622, 1229) + timeUs + decode(622, 634, 7676) + mediaId);
        seekTo(mediaId, timeUs, false);
    }

    /**
     * seek播放列表中的某一个mediaId
     *
     * @param mediaId id
     * @param timeUs  pos
     * @param pause   是否暂停播放
     */
    public void seekTo(String mediaId, long timeUs, boolean pause) {
        Log.d(decode(694, 710, 1134), decode(650, 670, 15866) + timeUs + decode(670, 682, 1902) + mediaId
                + decode(682, 694, 3788) + pause);
        // Unknown ids are ignored. The time is clamped to the clip length: with a length of 5000,
        // 7000 becomes 5000 and -20 becomes 0.
        GlMediaItem mediaItem = mediaItemList.get(mediaId);
        if (mediaItem != null) {
            // 限制范围
            timeUs = Math.min(Math.max(timeUs, 0),
                    clippingList.get(mediaId).second - clippingList.get(mediaId).first);

            if (pause) {
                pause();
            }

            if (player != null) {
                player.seekTo(toMediaIndex(mediaId), timeUs);
            }
            if (!playWhenReady) {
                updateCurTexture(mediaItem, clippingList.get(mediaId).first + timeUs, true);
            }
        }
    }

    /**
     * 赋值当前GlEffectList
     *
     * @param mediaId id
     * @param config  滤镜配置
     */
    public void setFilter(String mediaId, GlFilterConfig config) {
        // Holds the view's monitor, the same one openVideo's GL and main-thread steps and suspend
        // use, so a player rebuild cannot run in the middle of a config change.
        synchronized (GlMergeVideoView.this) {
            dumpFilter(mediaId, config);
            GlMediaItem mediaItem = mediaItemList.get(mediaId);
            if (mediaItem != null) {
                Map<GlFilterType, EditItems> configs = config.getConfigs();
                if (configs != null) {
                    // When the clip changes, clippingList is updated and the player is reopened so
                    // the new clipping properties reach ExoPlayer.
                    if (configs.containsKey(EDITOR_CLIP)) {
                        TimeRange timeRange = (TimeRange) configs.get(EDITOR_CLIP);

                        String mimeType = MediaUtils.getMimeType(getContext(), mediaItem.getMediaUri());
                        long duration = 0;
                        // For a MIME prefix from the table the duration is fixed at 10000;
                        // otherwise it is read from the media.
                        if (mimeType.startsWith(decode(775, 781, 11272))) {
                            duration = 10000;
                        } else {
                            duration = MediaUtils.getDuration(getContext(), mediaItem.getMediaUri());
                        }

                        // The stored pair is replaced only when the clamped bounds differ from it.
                        // The new end is held between 100 and the duration, so an end of 50 is
                        // stored as min(100, duration).
                        if (Math.max(timeRange.getStartMs(), 0) != clippingList.get(mediaId).first ||
                                Math.min(timeRange.getEndMs(), duration) != clippingList.get(mediaId).second) {
                            clippingList.put(mediaId, Pair.create(
                                    Math.max(timeRange.getStartMs(), 0),
                                    Math.min(Math.max(timeRange.getEndMs(), 100), duration)));
                            // For a MIME prefix from the table, the cached video is re-rendered at
                            // the new clip length before the player reopens. The calling thread
                            // blocks until the render ends.
                            if (mimeType.startsWith(decode(781, 787, 11847))) {
                                // All three ending callbacks go through onCompleted, so failure or
                                // cancellation also wakes the waiting thread.
                                GlFilterListener listener = new GlFilterListener() {
                                    @Override
                                    public void onFailed(Exception exception) {
                                        onCompleted();
                                    }

                                    @Override
                                    public void onCompleted() {
                                        synchronized (mediaKit) {
                                            mediaKit.notifyAll();
                                        }
                                    }

                                    @Override
                                    public void onCanceled() {
                                        onCompleted();
                                    }

                                    @Override
                                    public void onProgress(double progress) {
                                    }
                                };
                                mediaKit.addRenderListener(listener);
                                // Blocks the calling thread until the listener's onCompleted,
                                // onFailed or onCanceled calls notifyAll.
                                synchronized (mediaKit) {
                                    mediaKit.image2Video(mediaItem.getMediaUri(),
                                            cacheDir + File.separator + mediaItem.getMediaId() + decode(787, 791, 12922),
                                            clippingList.get(mediaId).second - clippingList.get(mediaId).first
                                    );
                                    try {
                                        // image2Video is called while this thread holds the
                                        // monitor, and wait releases it. A notifyAll from another
                                        // thread can therefore only run once this thread is
                                        // waiting. An interrupt ends the wait early, and the code
                                        // goes on.
                                        mediaKit.wait();
                                    } catch (InterruptedException ignored) {
                                    }
                                }
                                // The listener is removed after the wait, so later renders do not
                                // notify this monitor.
                                mediaKit.removeRenderListener(listener);
                            }
                            // Keeps the existing renderer and rebuilds only the player, so the new
                            // clip bounds take effect.
                            openVideo(false);
                        }
                    } else {
                        // With no clip in the new config, the bounds go back to the full length and
                        // the player is reopened when they change.
                        String mimeType = MediaUtils.getMimeType(getContext(), mediaItem.getMediaUri());
                        // With no clip in the config, the full length is 2000 for a MIME prefix
                        // from the table, or the media duration otherwise.
                        long duration = mimeType.startsWith(decode(133, 139, 27252)) ? 2000
                                : MediaUtils.getDuration(getContext(), mediaItem.getMediaUri());
                        if (clippingList.get(mediaId).first != 0 || clippingList.get(mediaId).second != duration) {
                            clippingList.put(mediaId, Pair.create(0L, duration));
                            openVideo(false);
                        }
                    }

                    // The stored item is rebuilt with the new config, keeping its type and icon.
                    mediaItemList.put(mediaId, new GlMediaItem.Builder()
                            .setMediaId(mediaId)
                            .setMediaUri(mediaItem.getMediaUri())
                            .setIconUri(mediaItem.getIconUri())
                            .setIconBitmap(mediaItem.getIconBitmap())
                            .setMediaType(mediaItem.getMediaType())
                            .setConfig(config)
                            .build());

                    // Only the current item changes the screen at once. Any transition in progress
                    // is cancelled, then the config and layout are applied.
                    if (mediaId.equals(curMediaId)) {
                        valueAnimator.cancel();
                        applyFilter(mediaId);

                        layoutAspect();
                    }

                    // 更新当前显示图像
                    Size size = sizeList.get(mediaId);
                    // Enqueued for every item, current or not, with a copy of its size and the
                    // smallest stored aspect ratio.
                    onceQueue.enqueue(Pair.create(mediaItemList.get(mediaId),
                            Pair.create(new Size(size.getWidth(), size.getHeight()),
                                    minAspect())));
                    // Posted to the main thread, where onRequestRender waits up to 300 ms for the
                    // GL thread to draw.
                    getHandler().post(() -> renderer.onRequestRender(300));
                }
            }
        }
    }

    /**
     * 赋值mediaSource
     *
     * @param mediaItem 添加的图片/视频
     */
    public void setMediaSource(GlMediaItem mediaItem) {
        // Clears all maps and the player's list first. curMediaId is not cleared, so a new list
        // containing the old id keeps it as current.
        clearMediaSource();
        addMediaSource(mediaItem);
    }

    /**
     * 赋值mediaSource
     *
     * @param mediaItems 添加的图片/视频列表
     */
    public void setMediaSource(List<GlMediaItem> mediaItems) {
        clearMediaSource();
        addMediaSource(mediaItems);
    }

    /**
     * 添加mediaSource
     *
     * @param mediaItem 添加的图片/视频
     */
    public void addMediaSource(GlMediaItem mediaItem) {
        // Wraps the single item in a list so both paths share the same measuring code.
        addMediaSource(Collections.singletonList(mediaItem));
    }

    /**
     * 添加mediaSource
     *
     * @param mediaItems 添加的图片/视频列表
     */
    public void addMediaSource(List<GlMediaItem> mediaItems) {
        // Measures each item, registers it in the four maps, and then either refreshes the
        // player's list or opens the player for the first time. Items that cannot be measured are
        // skipped with no error.
        List<GlMediaItem> items = new ArrayList<>();

        // Integer.MAX_VALUE means no canvas has been seen. Any canvas ratio in the new items
        // lowers it, and the smallest one wins.
        float aspectRatio = (float) Integer.MAX_VALUE;
        for (GlMediaItem mediaItem : mediaItems) {
            Size size = null;
            // Items on the bitmap branch keep this 2000 ms length, which is also the length of the
            // video rendered for them.
            long duration = 2000;
            String mimeType = MediaUtils.getMimeType(getContext(), mediaItem.getMediaUri());
            // For a MIME prefix from the table, the file is decoded as a bitmap, and the item is
            // skipped when decoding fails. The size comes from the bitmap, and the item is
            // rendered into a cached video while the caller blocks.
            if (mimeType.startsWith(decode(133, 139, 27252))) {
                Bitmap bitmap = BitmapFactory.decodeFile(mediaItem.getMediaUri().getPath());
                if (bitmap == null) {
                    continue;
                }
                size = new Size(bitmap.getWidth(), bitmap.getHeight());

                GlFilterListener listener = new GlFilterListener() {
                    @Override
                    public void onFailed(Exception exception) {
                        onCompleted();
                    }

                    @Override
                    public void onCompleted() {
                        synchronized (mediaKit) {
                            mediaKit.notifyAll();
                        }
                    }

                    @Override
                    public void onCanceled() {
                        onCompleted();
                    }

                    @Override
                    public void onProgress(double progress) {
                    }
                };
                mediaKit.addRenderListener(listener);
                synchronized (mediaKit) {
                    mediaKit.image2Video(mediaItem.getMediaUri(),
                            cacheDir + File.separator + mediaItem.getMediaId() + decode(139, 143, 25050),
                            duration
                    );
                    try {
                        mediaKit.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                mediaKit.removeRenderListener(listener);
            } else {
                // Video size is swapped for 90 or 270 degree metadata rotation, so a 1920x1080
                // stream with rotation 90 is stored as 1080x1920.
                size = MediaUtils.getSize(getContext(), mediaItem.getMediaUri());
                int rotation = MediaUtils.getRotation(getContext(), mediaItem.getMediaUri());
                if (rotation == 90 || rotation == 270) {
                    size = new Size(size.getHeight(), size.getWidth());
                }

                duration = MediaUtils.getDuration(getContext(), mediaItem.getMediaUri());
            }
            if (size == null) {
                Log.e(decode(177, 193, 30558), decode(143, 177, 30570) + mediaItem.getMediaUri());
                continue;
            }

            // Base ratio, then adjusted by crop, rotate and canvas in the same order applyFilter
            // uses.
            float ratio = 1f * size.getWidth() / size.getHeight();

            GlFilterConfig config = mediaItem.getConfig();
            long sc = 0;
            long ec = duration;
            if (config != null) {
                Map<GlFilterType, EditItems> configs = config.getConfigs();
                if (configs.containsKey(EDITOR_CROP)) {
                    IntQuad intQuad = (IntQuad) configs.get(EDITOR_CROP);
                    ratio = 1f * intQuad.getWidth() / intQuad.getHeight();
                }
                if (configs.containsKey(EDITOR_ROTATE)) {
                    Integer value = (Integer) ((ValueHolder) configs.get(EDITOR_ROTATE)).getValue();
                    if (value == 90 || value == 270) {
                        ratio = 1f / ratio;
                    }
                }
                if (configs.containsKey(EDITOR_CANVAS)) {
                    ratio = (Float) ((ValueHolder) configs.get(EDITOR_CANVAS)).getValue();
                    if (aspectRatio > ratio) {
                        aspectRatio = ratio;
                    }
                }

                // Clip start is held at 0 or more and the end at the duration or less. With no
                // clip entry the pair is (0, duration).
                if (configs.containsKey(EDITOR_CLIP)) {
                    TimeRange timeRange = (TimeRange) configs.get(EDITOR_CLIP);
                    sc = Math.max(timeRange.getStartMs(), 0);
                    ec = Math.min(timeRange.getEndMs(), duration);
                }
            }
            items.add(mediaItem);

            // All four maps are written together. Other methods read clippingList and sizeList for
            // any id found in mediaItemList.
            mediaItemList.put(mediaItem.getMediaId(), mediaItem);
            clippingList.put(mediaItem.getMediaId(), Pair.create(sc, ec));
            sizeList.put(mediaItem.getMediaId(), size);
            aspectList.put(mediaItem.getMediaId(), ratio);
        }
        // A canvas in any new item sets every stored ratio, including those of items added
        // earlier, to the smallest canvas ratio.
        if (aspectRatio < (float) Integer.MAX_VALUE) {
            for (String mediaId : aspectList.keySet()) {
                aspectList.put(mediaId, aspectRatio);
            }
        }

        layoutAspect();

        // The local variable is reused to hold the smallest stored ratio, which goes with each
        // item's first-frame request.
        aspectRatio = minAspect();
        for (GlMediaItem mi : items) {
            // 显示首帧渲染
            Size size = sizeList.get(mi.getMediaId());
            if (size != null) {
                // FrameQueue receives the item, a copy of its size and the shared ratio for every
                // newly added item.
                frameQueue.enqueue(Pair.create(mi, Pair.create(new Size(size.getWidth(), size.getHeight()), aspectRatio)));
            }
        }

        // A live player gets the whole rebuilt list. Without one, openVideo builds it, or returns
        // at once if the GL surface does not exist yet; onSurfaceCreated then opens it later.
        if (player != null) {
            player.setMediaItems(
                    getMediaItems()
            );
        } else {
            openVideo();
        }
    }

    /**
     * 清除mediaSource
     */
    public void clearMediaSource() {
        // Clears the maps and the player's list but leaves curMediaId and the track players as
        // they are.
        Log.d(decode(211, 227, 11295), decode(193, 211, 16111) + mediaItemList.keySet());
        mediaItemList.clear();
        clippingList.clear();
        sizeList.clear();
        aspectList.clear();

        if (player != null) {
            player.clearMediaItems();
        }
    }

    /**
     * 移除mediaSource
     *
     * @param mediaId 移除的图片/视频
     */
    public void removeMediaSource(String mediaId) {
        // Delegates to the list form.
        removeMediaSource(Collections.singletonList(mediaId));
    }

    /**
     * 移除mediaSource
     *
     * @param mediaIds 移除的图片/视频列表
     */
    public void removeMediaSource(List<String> mediaIds) {
        // Each index is computed before its own removal, so it matches the player's list at that
        // moment. Removing an item shifts the later indices, which is why the index is worked out
        // again for each id.
        Log.d(decode(426, 442, 11056), decode(407, 426, 12204) + mediaItemList.keySet());

        String cid = curMediaId;
        for (int i = 0; i < mediaIds.size(); i++) {
            if (mediaItemList.containsKey(mediaIds.get(i))) {
                int mi = toMediaIndex(mediaIds.get(i));
                mediaItemList.remove(mediaIds.get(i));
                clippingList.remove(mediaIds.get(i));
                sizeList.remove(mediaIds.get(i));
                aspectList.remove(mediaIds.get(i));
                if (player != null) {
                    player.removeMediaItem(mi);
                }
            }
        }

        // 更新播放器
        if (Objects.equals(cid, curMediaId)) {
            if (curMediaId != null) {
                current(curMediaId);
            }
        }
    }

    /**
     * 移动mediaSource
     *
     * @param fromIndex 移动之前的索引
     * @param toIndex   移动之后的索引
     */
    public void move(int fromIndex, int toIndex) {
        // Works only while a player exists. The map is rebuilt in the new order, and the player
        // gets the same move, so both orders stay in step.
        if (player != null) {
            // 改变mediaItems
            List<String> mediaIds = new ArrayList<>(mediaItemList.keySet());

            LinkedHashMap<String, GlMediaItem> mediaItems = new LinkedHashMap<>();
            // Only toIndex is clamped to the list range. fromIndex must already be valid.
            if (toIndex < 0) {
                toIndex = 0;
            } else if (toIndex >= mediaIds.size()) {
                toIndex = mediaIds.size() - 1;
            }
            for (int i = 0; i < mediaIds.size(); i++) {
                // With ids a, b, c, d, moving 0 to 2 gives b, c, a, d: a is skipped at 0 and
                // written after c. Moving 3 to 1 gives a, d, b, c: d is written just before b.
                if (toIndex < fromIndex) {
                    if (i == toIndex) {
                        mediaItems.put(mediaIds.get(fromIndex), mediaItemList.get(mediaIds.get(fromIndex)));
                    }
                    if (i != fromIndex) {
                        mediaItems.put(mediaIds.get(i), mediaItemList.get(mediaIds.get(i)));
                    }
                } else {
                    if (i != fromIndex) {
                        mediaItems.put(mediaIds.get(i), mediaItemList.get(mediaIds.get(i)));
                    }
                    if (i == toIndex) {
                        mediaItems.put(mediaIds.get(fromIndex), mediaItemList.get(mediaIds.get(fromIndex)));
                    }
                }
            }
            mediaItemList.clear();
            mediaItemList.putAll(mediaItems);

            player.moveMediaItem(fromIndex, toIndex);
        }
    }

    /**
     * 获取当前显示图像
     *
     * @return 当前图像
     */
    public String getCurrentMediaItem() {
        // Returns an empty string when there is no player or no current item.
        if (player != null) {
            com.google.android.exoplayer2.MediaItem item = player.getCurrentMediaItem();
            return item != null ? item.mediaId : "";
        }
        return "";
    }

    /**
     * 获取当前显示图像的索引
     *
     * @return 当前索引
     */
    public int getCurrentMediaIndex() {
        // Player window index, or 0 with no player, which is the same value as the first item.
        if (player != null) {
            return player.getCurrentWindowIndex();
        }
        return 0;
    }

    /**
     * 获取当前播放状态
     *
     * @return 播放状态
     */
    public boolean isPlaying() {
        // Returns the view's own flag, which start and pause set. It can differ from the player's
        // state while the player is buffering.
        Log.d(decode(317, 333, 7150), decode(306, 317, 4583) + playWhenReady);
        return playWhenReady;
    }

    /**
     * 获取当前播放的位置
     *
     * @param mediaId id
     * @return 播放进度
     */
    public long getCurrentPosition(String mediaId) {
        // Nonzero only for the current id while a player exists. The player's position is passed
        // through the timescale mapping.
        if (player != null && mediaId.equals(curMediaId)) {
            return scalePresentationTimeMs(mediaId, player.getCurrentPosition());
        }
        return 0;
    }

    /**
     * 获取当前播放的总进度
     *
     * @return 播放进度
     */
    public long getCurrentPosition() {
        long currentPosition = 0;
        if (player != null) {
            // Adds the scaled lengths of the items before the current one in map order, then the
            // scaled position inside the current one. The sum is capped at getDuration.
            for (String mediaId : mediaItemList.keySet()) {
                if (mediaId.equals(curMediaId)) {
                    currentPosition += scalePresentationTimeMs(mediaId, player.getCurrentPosition());
                    break;
                } else {
                    currentPosition += scalePresentationTimeMs(mediaId,
                            clippingList.get(mediaId).second - clippingList.get(mediaId).first) -
                            scalePresentationTimeMs(mediaId, 0);
                }
            }
            // 不超过总时长
            return Math.min(currentPosition, getDuration());
        }
        return currentPosition;
    }

    /**
     * 获取mediaItem的播放总时长
     *
     * @param mediaId id
     * @return 时长
     */
    public long getDuration(String mediaId) {
        // Scaled length of one clip. scale(length) minus scale(0) cancels the clip start that the
        // mapping adds when a timescale is present.
        if (clippingList.containsKey(mediaId)) {
            return scalePresentationTimeMs(mediaId,
                    clippingList.get(mediaId).second - clippingList.get(mediaId).first) -
                    scalePresentationTimeMs(mediaId, 0);
        }
        return 0;
    }

    /**
     * 获取所有播放时长
     *
     * @return total 时长
     */
    public long getDuration() {
        long duration = 0;
        // Sum of the scaled clip lengths of every stored item in map order.
        for (String mediaId : mediaItemList.keySet()) {
            duration += scalePresentationTimeMs(mediaId,
                    clippingList.get(mediaId).second - clippingList.get(mediaId).first) -
                    scalePresentationTimeMs(mediaId, 0);
        }
        return duration;
    }

    /**
     * 按变速配置换算播放时间
     *
     * @param mediaId id
     * @param timeMs  时间
     * @return 换算后的时间
     */
    public long scalePresentationTimeMs(String mediaId, long timeMs) {
        // With a timescale, the time is shifted by the clip start, and each segment, clamped to
        // the clip, adds its length divided by its scale. With clip (0, 10000) and a segment
        // [2000, 4000] at scale 2, time 3000 gives 1000 / 2 = 500. A time outside every segment
        // returns the shifted time unchanged.
        GlMediaItem mediaItem = mediaItemList.get(mediaId);
        if (mediaItem != null) {
            GlFilterConfig config = mediaItem.getConfig();
            if (config != null) {
                Map<GlFilterType, EditItems> filterMap = config.getConfigs();

                if (filterMap.containsKey(GlFilterType.EDITOR_TIMESCALE)) {
                    ScaleTrack track = (ScaleTrack) filterMap.get(GlFilterType.EDITOR_TIMESCALE);
                    timeMs += clippingList.get(mediaId).first;
                    long scaled = 0;
                    for (ScaleItem scaleItem : track.getItems()) {
                        long start = Math.min(Math.max(scaleItem.getStartPositionMs(), clippingList.get(mediaId).first),
                                clippingList.get(mediaId).second);
                        long end = Math.min(scaleItem.getEndPositionMs() < 0 ? clippingList.get(mediaId).second
                                : scaleItem.getEndPositionMs(), clippingList.get(mediaId).second);
                        long offset = timeMs - start;
                        if (timeMs >= start && timeMs <= end) {
                            return (long) (scaled + offset / scaleItem.getTimeScale());
                        }
                        scaled = (long) (scaled + (end - start) / scaleItem.getTimeScale());
                    }
                }
            }
        }
        return timeMs;
    }

    /**
     * 获取当前视频播放速度
     *
     * @param mediaId id
     * @param timeUs  时间戳
     * @return 播放速度
     */
    public float getSpeed(String mediaId, long timeUs) {
        // The time is in microseconds, and each segment's millisecond bounds are multiplied by
        // 1000. A negative end leaves the segment open-ended, and the first segment that matches
        // wins. With [2000, 4000) at scale 2, 2500000 gives 2; no match gives 1.
        GlMediaItem mediaItem = mediaItemList.get(mediaId);
        if (mediaItem != null) {
            GlFilterConfig config = mediaItem.getConfig();
            if (config != null) {
                Map<GlFilterType, EditItems> filterMap = config.getConfigs();

                if (filterMap.containsKey(GlFilterType.EDITOR_TIMESCALE)) {
                    ScaleTrack track = (ScaleTrack) filterMap.get(GlFilterType.EDITOR_TIMESCALE);

                    for (ScaleItem scaleItem : track.getItems()) {
                        if (timeUs >= (scaleItem.getStartPositionMs() * 1000) &&
                                (timeUs < (scaleItem.getEndPositionMs() * 1000) ||
                                        scaleItem.getEndPositionMs() < 0)) {
                            return scaleItem.getTimeScale();
                        }
                    }
                }
            }
        }
        return 1;
    }

    /**
     * 返回图像的宽度
     *
     * @param mediaId id
     * @return 宽
     */
    public int getWidth(String mediaId) {
        // Overload of View.getWidth keyed by media id. Returns -1 for an unknown id or a null
        // size.
        if (sizeList.containsKey(mediaId)) {
            Size size = sizeList.get(mediaId);
            return (size != null) ? size.getWidth() : -1;
        }
        return -1;
    }

    /**
     * 返回图像的高度
     *
     * @param mediaId id
     * @return 高
     */
    public int getHeight(String mediaId) {
        // Returns -1 for an unknown id or a null size, like getWidth(mediaId).
        if (sizeList.containsKey(mediaId)) {
            Size size = sizeList.get(mediaId);
            return (size != null) ? size.getHeight() : -1;
        }
        return -1;
    }

    /**
     * 返回sessionId
     *
     * @return AudioTrack会话id
     */
    public int getAudioSessionId() {
        // Before any player has been built, this returns AUDIO_SESSION_ID_GENERATE instead of a
        // real session.
        if (audioSession != 0) {
            return audioSession;
        }
        return AudioManager.AUDIO_SESSION_ID_GENERATE;
    }

    /**
     * 获取播放列表中的图像个数
     *
     * @return 数量
     */
    public int getMediaItemCount() {
        // Counts the player's list, which can differ from the map size, and returns 0 with no
        // player.
        if (player != null) {
            return player.getMediaItemCount();
        }
        return 0;
    }

    /**
     * 设置播放状态
     *
     * @param cid 播放的id
     */
    public void start(String cid) {
        // Single-item mode: playMediaList is false, so onMediaItemTransition sends the player back
        // to cid instead of following the playlist. It seeks only when cid differs from the
        // current id.
        Log.d(decode(861, 877, -15453), decode(836, 861, -11436) + cid);
        playMediaList = false;
        if (player != null) {
            if (!Objects.equals(cid, curMediaId)) {
                curMediaId = cid;
                player.seekToDefaultPosition(toMediaIndex(cid));
            }
            player.setVolume(volume);
            player.play();
        }
        // The flag is set before tuneSpeed so that the speed loop sees playback as running and
        // schedules itself again.
        playWhenReady = true;
        tuneSpeed();
    }

    public void start() {
        Log.d(decode(820, 836, -12416), decode(791, 820, -11687) + curMediaId);
        // List mode: item transitions move curMediaId along the playlist.
        playMediaList = true;
        if (player != null) {
            player.setVolume(volume);
            player.play();
        }
        playWhenReady = true;
        tuneSpeed();
    }

    /**
     * Pauses and loads the still frame at the current position plus the clip start. The texture is
     * drawn by the next render request, not by this call.
     */
    public void pause(String cid) {
        Log.d(decode(391, 407, 15699), decode(374, 391, 9558) + cid);
        playMediaList = false;
        if (player != null) {
            player.pause();
            updateCurTexture(mediaItemList.get(cid),
                    player.getCurrentPosition() + clippingList.get(cid).first, false);
        }
        playWhenReady = false;
    }

    /**
     * Same as pause(cid) for the current id, but it switches back to list mode.
     */
    public void pause() {
        Log.d(decode(358, 374, 11320), decode(333, 358, 12156) + curMediaId);
        playMediaList = true;
        if (player != null) {
            player.pause();
            updateCurTexture(mediaItemList.get(curMediaId),
                    player.getCurrentPosition() + clippingList.get(curMediaId).first,
                    false);
        }
        playWhenReady = false;
    }

    /**
     * 停止播放
     */
    public void stopPlayback() {
        // The player is released on the calling thread and the renderer on the GL thread. Both
        // track players are released too, and the flag is cleared so the next draw takes the
        // still-frame path.
        Log.d(decode(877, 893, 8326), decode(893, 906, 791));
        if (player != null) {
            releasePlayer();
            queueEvent(this::releaseSurface);
        }
        if (audioTrackPlayer != null) {
            audioTrackPlayer.release();
            audioTrackPlayer = null;
        }
        if (videoTrackPlayer != null) {
            videoTrackPlayer.release();
            videoTrackPlayer = null;
        }
        playWhenReady = false;
    }

    /**
     * 挂起
     */
    public void suspend() {
        // Releases the player and the renderer but keeps the maps and the track players. resume
        // rebuilds the first two.
        Log.d(decode(906, 922, -32137), decode(922, 946, -20850));
        synchronized (GlMergeVideoView.this) {
            if (player != null) {
                // 已经创建
                releasePlayer();
                queueEvent(this::releaseSurface);
            }
        }
    }

    /**
     * 恢复
     */
    public void resume() {
        Log.d(decode(442, 458, -13214), decode(458, 481, -12855));
        // Reopens with a fresh renderer. It has no effect until the GL surface exists and at least
        // one item is stored.
        openVideo();
    }

    /**
     * 打开播放器
     */
    public void openVideo() {
        openVideo(true);
    }

    /**
     * 打开播放器
     */
    public void openVideo(boolean reinitialize) {
        // Both preconditions are needed: initializePlayer reads the first stored id, and it needs
        // the FrameRenderer that only the GL thread can create.
        if (mediaItemList.size() == 0 || !surfaceCreated) {
            // Wait until surface was already created
            return;
        }

        // Focus is requested on every open. From API 26 a request with media attributes is used;
        // earlier APIs use the stream form with no listener.
        if (audioFocusType != AudioManager.AUDIOFOCUS_NONE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(audioFocusType)
                        .setAudioAttributes(new android.media.AudioAttributes.Builder()
                                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE)
                                .build())
                        .build();

                // Request audio focus for playback
                audioManager.requestAudioFocus(focusRequest);
            } else {
                // Request audio focus for playback
                audioManager.requestAudioFocus(
                        null,
                        AudioManager.STREAM_MUSIC,
                        audioFocusType);
            }
        }

        // The renderer is rebuilt on the GL thread first, then the player on the main thread. This
        // order ensures the FrameRenderer's Surface exists when the player is given it.
        queueEvent(() -> {
            synchronized (GlMergeVideoView.this) {
                if (reinitialize) {
                    releaseSurface();

                    initializeSurface();
                }

                // The view's monitor is taken again on the main thread, so setFilter and suspend
                // cannot interleave with releasing and rebuilding the player.
                getHandler().post(() -> {
                    synchronized (GlMergeVideoView.this) {
                        releasePlayer();
                        initializePlayer();
                    }
                });
            }
        });
    }

    /**
     * 设置音量
     *
     * @param volume    音量
     */
    public void setVolume(float volume) {
        // Also stored for later players. While an AudioOutput is playing, onIsPlayingChanged holds
        // the player at 0 and restores this value on pause.
        if (player != null) {
            player.setVolume(volume);
        }
        this.volume = volume;
    }

    /**
     * 设置播放速率
     *
     * @param rate    比率
     */
    public void setSpeed(float rate) {
        // Changes only the live player and is not stored. tuneSpeed overwrites it every interval
        // while playing.
        if (player != null) {
            PlaybackParameters parameters = new PlaybackParameters(rate);
            player.setPlaybackParameters(parameters);
        }
    }

    /**
     * 设置画面比例
     *
     * @param ratio    比率
     */
    public void setAspectRatio(float ratio) {
        // Re-layout is requested only when the ratio actually changes. onMeasure reads the field.
        Log.d(decode(734, 750, -6662), decode(710, 730, -4254) + aspectRatio + decode(730, 734, -3909) + ratio);
        if (this.aspectRatio != ratio) {
            this.aspectRatio = ratio;
            requestLayout();
        }
    }

    /**
     * 获取图像最小宽高比
     *
     * @return 宽高比
     */
    public float minAspect() {
        // Returns Integer.MAX_VALUE when no item is stored. In onMeasure that turns a 1080-pixel
        // width into a height of (int) (1080 / 2147483647) = 0.
        float ratio = (float) Integer.MAX_VALUE;
        for (float value : aspectList.values()) {
            if (ratio > value) {
                ratio = value;
            }
        }
        return ratio;
    }

    /**
     * 按最小宽高比设置画面比例
     */
    public void layoutAspect() {
        setAspectRatio(minAspect());
    }

    /**
     * 按mediaId的宽高比设置画面比例
     *
     * @param mediaId id
     */
    public void layoutAspect(String mediaId) {
        // Unknown ids leave the current layout as it is.
        if (aspectList.containsKey(mediaId)) {
            setAspectRatio(aspectList.get(mediaId));
        }
    }

    /**
     * 申请音频焦点
     *
     * @param type 焦点类型
     */
    public void setAudioFocusRequest(int type) {
        // Any value other than the five focus constants throws IllegalArgumentException with the
        // value in the message. A valid type takes effect at the next openVideo or releasePlayer.
        if (type != AudioManager.AUDIOFOCUS_NONE &&
                type != AudioManager.AUDIOFOCUS_GAIN &&
                type != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT &&
                type != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK &&
                type != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE) {
            throw new IllegalArgumentException(decode(750, 775, 1263) + type);
        } else {
            this.audioFocusType = type;
        }
    }

    /**
     * 播放结束的监听器
     *
     * @param listener 监听器
     */
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    /**
     * 加载的监听器
     *
     * @param listener 监听器
     */
    public void setOnLoadedListener(OnLoadedListener listener) {
        onLoadedListener = listener;
    }

    /**
     * player准备完毕的监听器
     *
     * @param listener 监听器
     */
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    /**
     * player异常的监听器
     *
     * @param listener 监听器
     */
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A ratio of 0 keeps the parent's measurement. The constructor starts at 0, so nothing
        // changes until setAspectRatio is called with a nonzero value.
        if (aspectRatio != 0) {
            float surfaceWidth = getMeasuredWidth();
            float surfaceHeight = getMeasuredHeight();

            // The relative difference between the target ratio and the measured one. For 1080x1920
            // (0.5625) and a target of 1.0, diff = 0.778, so the height becomes 1080. For a target
            // of 0.5, diff = -0.111, so the width becomes 960. Differences within 1% keep the
            // first measurement.
            float diff = aspectRatio / (surfaceWidth / surfaceHeight) - 1;
            if (Math.abs(diff) > 0.01f) {
                if (diff > 0) {
                    heightMeasureSpec = (int) (surfaceWidth / aspectRatio);
                } else {
                    widthMeasureSpec = (int) (surfaceHeight * aspectRatio);
                }
                super.onMeasure(MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.EXACTLY));
            }
        }
    }

    /**
     * The player and its audio focus go with the view when its screen closes.
     */
    @Override
    protected void onDetachedFromWindow() {
        // Everything stopPlayback releases goes away when the view leaves the window; the media
        // maps are kept.
        stopPlayback();
        super.onDetachedFromWindow();
    }

    /**
     * GLSurfaceView.onResume restarts the GL thread. resume then reopens the player, or waits for
     * onSurfaceCreated when the surface is not ready.
     */
    public void onStart() {
        super.onResume();
        resume();
    }

    /**
     * After GLSurfaceView.onPause, surfaceCreated is cleared, so openVideo waits for the next
     * onSurfaceCreated before building anything.
     */
    public void onStop() {
        super.onPause();
        surfaceCreated = false;
        suspend();
    }

    /**
     * 渲染器, 同时处理播放器和帧回调
     */
    public class VideoDecoderRenderer
            implements GLSurfaceView.Renderer, Player.EventListener, AnalyticsListener, VideoFrameMetadataListener {
        // 编码后的字符串常量
        private static short[] encodedStrings = {27149, 27148, 27179, 27153, 27186, 27150, 27139, 27163, 27147, 27148, 27141, 27169,
                27146, 27139, 27148, 27141, 27143, 27142, 27224, 27202, 31623, 31660, 31629, 31653, 31666, 31655, 31653,
                31638, 31657, 31652, 31653, 31663, 31638, 31657, 31653, 31671, 25477, 25548, 25560, 25547, 25543, 25551,
                25589, 25545, 25547, 25545, 25538, 25551, 25477, 25548, 25560, 25547, 25543, 25551, 25589, 29203, 29220,
                29225, 29229, 29224, 29282, 29222, 29244, 29227, 24756, 24735, 24714, 24706, 24711, 24773, 24705, 24731,
                24716, 12776, 12739, 12770, 12746, 12765, 12744, 12746, 12793, 12742, 12747, 12746, 12736, 12793, 12742,
                12746, 12760, 14494, 14495, 14524, 14484, 14485, 14488, 14480, 14520, 14469, 14484, 14492, 14501, 14467,
                14480, 14495, 14466, 14488, 14469, 14488, 14494, 14495, 14545, 14487, 14467, 14494, 14492, 14545, 8587,
                8671, 8644, 8587, -31410, -31409, -31375, -31411, -31424, -31400, -31421, -31424, -31422, -31414,
                -31374, -31403, -31424, -31403, -31420, -31390, -31415, -31424, -31409, -31418, -31420, -31419, -31461,
                -31487, -28436, -28473, -28442, -28466, -28455, -28468, -28466, -28419, -28478, -28465, -28466, -28476,
                -28419, -28478, -28466, -28452, 21996, 21969, 21958, 22009, 21957, 21960, 21968, 21963, 21960, 21962,
                21954, 21996, 21969, 21962, 21964, 21977, 21981, 21952, 21958, 21959, 21893, 21897, 21964, 21979, 21979,
                21958, 21979, 21907, 21897, 27430, 27434, 32734, 32757, 32724, 32764, 32747, 32766, 32764, 32719, 32752,
                32765, 32764, 32758, 32719, 32752, 32764, 32750, 28725, 28680, 28703, 28752, 28672, 28700, 28689, 28681,
                28693, 28674, 28752, 28674, 28693, 28702, 28692, 28693, 28674, 28752, 28693, 28674, 28674, 28703, 28674,
                28752, 28703, 28674, 28752, 28677, 28702, 28693, 28680, 28672, 28693, 28691, 28676, 28693, 28692, 28752,
                28693, 28674, 28674, 28703, 28674, 28764, 28752, 28674, 28693, 28703, 28672, 28693, 28702, 28752, 28678,
                28697, 28692, 28693, 28703, 28753, -11280, -11279, -11313, -11280, -11284, -11274, -11285, -11274,
                -11280, -11279, -11301, -11274, -11284, -11268, -11280, -11279, -11285, -11274, -11279, -11286, -11274,
                -11285, -11290, -11355, -11329, -1741, -1729, -14647, -14622, -14653, -14613, -14596, -14615, -14613,
                -14632, -14617, -14614, -14613, -14623, -14632, -14617, -14613, -14599, -31981, -31982, -31953, -31991,
                -31986, -31974, -31971, -31969, -31975, -31937, -31980, -31971, -31982, -31973, -31975, -31976, -31930,
                -31908, -25312, -25300, -27732, -27769, -27738, -27762, -27751, -27764, -27762, -27715, -27774, -27761,
                -27762, -27772, -27715, -27774, -27762, -27748, -26557, -26558, -26502, -26555, -26552, -26551, -26557,
                -26497, -26555, -26538, -26551, -26513, -26556, -26547, -26558, -26549, -26551, -26552, -26602, -26612,
                -32237, -32225, -25658, -25619, -25652, -25628, -25613, -25626, -25628, -25641, -25624, -25627, -25628,
                -25618, -25641, -25624, -25628, -25610};
        /**
         * Both the handshake flag and the monitor. A producer calls requestRender, sets the flag
         * and waits. onDrawFrame draws only when the flag is set, then clears it and calls
         * notifyAll. Setting the flag under the same lock means a draw cannot see it false between
         * the two steps.
         */
        private final AtomicBoolean frameAvailable = new AtomicBoolean();
        /**
         * Set when the current item changes. The next decoded-frame callback only records its
         * timestamp and does not request a render.
         */
        private boolean skipFirstFrame = false;
        /**
         * Set by onVideoSizeChanged, including the direct call from getMediaItem. onSurfaceChanged
         * sends its render requests only when it is non-null.
         */
        private Size videoSize;
        /**
         * Passed to the renderer at the start of every draw.
         */
        private Size surfaceSize;

        /**
         * The paths a transition reads an item's first frame from, as the incoming item
         * (textureFrom) and as the outgoing one (textureTo); FrameQueue writes both.
         */
        public static String[] framePaths(Context context, String mediaId) {
            // Path 0 and path 1 are built from the same separator and suffixes that
            // onIsPlayingChanged uses for the incoming and outgoing frames. Changing either place
            // alone would break transitions.
            String cachePath = String.valueOf(context.getExternalCacheDir());
            String separator = decode(36, 55, 25514);
            return new String[]{cachePath + separator + mediaId + decode(55, 64, 29260),
                    context.getExternalCacheDir() + separator + mediaId + decode(64, 73, 24811)};
        }

        // 解码字符串常量
        private static String decode(int start, int end, int key) {
            // This inner table and decode hide the outer ones, so every decode call inside the
            // renderer reads this table.
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                chars[i] = (char) (encodedStrings[start + i] ^ key);
            }
            return new String(chars);
        }

        /**
         * Switches to paused list mode at the start of the item and loads its still frame at the
         * clip start.
         */
        private void seekToDefaultPosition(String mediaId) {
            // media list转移到单个media, 非播放状态
            playWhenReady = false;
            playMediaList = true;
            player.setVolume(volume);
            player.seekToDefaultPosition(toMediaIndex(mediaId));
            player.setPlayWhenReady(playWhenReady);

            if (mediaItemList.containsKey(mediaId)) {
                updateCurTexture(mediaItemList.get(mediaId), clippingList.get(mediaId).first, true);
            }
        }

        /**
         * Map a texture id to a layout id, and a layout id to the PreviewView drawn over this view
         * for that texture.
         */
        private Map<Integer, Integer> texList = new HashMap<>();
        private Map<Integer, PreviewView> layerList = new HashMap<>();

        /**
         * 为纹理添加对应的View
         *
         * @param texId    纹理id
         * @param layoutId PreviewView id
         */
        public void addOesTex(int texId, int layoutId) {
            // Runs on the main thread. Each texture id is added only once. The layer is sized to
            // this view, centred, and added to the parent, which must be a ViewGroup. It reads
            // videoTrackPlayer, which must be non-null when the post runs.
            getHandler().post(() -> {
                // 不重复添加
                if (!texList.containsKey(texId)) {
                    PreviewView layer = new PreviewView(getContext(),
                            videoTrackPlayer, videoTrackPlayer.getRenderTarget());

                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            getWidth(), getHeight());
                    layoutParams.gravity = Gravity.CENTER;

                    ((ViewGroup) getParent()).addView(layer, layoutParams);
                    layer.setOption(texId, 0);

                    layerList.put(layoutId, layer);
                    texList.put(texId, layoutId);
                }
            });
        }

        /**
         * 删除纹理对应的View
         *
         * @param texId   纹理id
         */
        public void removeOesTex(int texId) {
            // Does nothing for an unknown texture. Otherwise it detaches the layer, removes the
            // texture from it, releases it and drops both map entries.
            getHandler().post(() -> {
                Integer layoutId = texList.get(texId);
                if (layoutId != null) {
                    PreviewView layer = layerList.get(layoutId);

                    ((ViewGroup) getParent()).removeView(layer);
                    layer.removeOption(texId);
                    layer.release();

                    layerList.remove(texList.get(texId));
                    texList.remove(texId);
                }
            });
        }

        /**
         * 混合纹理对应的View
         *
         * @param texId   纹理id
         */
        public void mixOesTex(int texId) {
            // Asks the texture's layer for a new frame. Texture ids that are unknown or have no
            // layer are ignored.
            Integer id = texList.get(texId);
            if (id != null) {
                PreviewView layer = layerList.get(id);
                if (layer != null) {
                    layer.requestFrame(texId);
                }
            }
        }

        /**
         * Blocks the caller until onDrawFrame notifies or the timeout passes, whichever comes
         * first. A timeout of 0 would wait with no limit, as Object.wait(0) does. With no renderer
         * it returns at once. An interrupt is rethrown as a RuntimeException.
         */
        public void onRequestRender(int timeout) {
            synchronized (frameAvailable) {
                if (surface != null) {
                    requestRender();
                    frameAvailable.set(true);
                    try {
                        // Don't check return value
                        frameAvailable.wait(timeout);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        // --------------------------------------------
        // 视频渲染处理类
        // --------------------------------------------

        @Override
        public void onVideoSizeChanged(EventTime eventTime, int width, int height,
                                       int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            Log.d(decode(366, 382, -25727), decode(344, 364, -26580) + width + decode(364, 366, -32193) + height);
            // Only the width and height are kept. The call from getMediaItem passes a null
            // EventTime, so this method must not read it.
            videoSize = new Size(width, height);
        }

        /**
         * @param gl GL
         */
        @Override
        public void onDrawFrame(GL10 gl) {
            synchronized (frameAvailable) {
                // Draw order: while paused with a still texture, the still texture; during a
                // transition, the outgoing frame in slot 1; with an overlay player, its composed
                // frame; otherwise the decoded frame, if there is one.
                if (frameAvailable.get() && surface != null) {
                    surface.setSurfaceSize(surfaceSize);

                    if (!playWhenReady && curTextures[0] != -1) {
                        surface.drawTexture(curTextures[0], true, true, true, curPresentationTimeUs);
                    } else {
                        if (valueAnimator != null && valueAnimator.isStarted()) {
                            surface.drawTexture(textures[1], false, false, false, curPresentationTimeUs);
                        } else {
                            if (videoTrackPlayer != null) {
                                videoTrackPlayer.drawFrame(surface);
                            } else if (surface.hasFrame()) {
                                surface.drawFrame(curPresentationTimeUs);
                            }
                        }
                    }

                    // The flag is cleared and waiters are woken in every branch, including when
                    // nothing was drawn, so the producers' waits end early.
                    frameAvailable.set(false);
                    frameAvailable.notifyAll();
                }
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            Log.d(decode(328, 344, -27669), decode(308, 326, -31876) + width + decode(326, 328, -25332) + height);
            // Three render requests, each waiting up to 300 ms, are posted to the main thread so
            // the new size is drawn promptly.
            surfaceSize = new Size(width, height);

            if (videoSize != null) {
                getHandler().post(() -> {
                    for (int i = 0; i < 3; i++) {
                        onRequestRender(300);
                    }
                });
            }
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Runs on the GL thread. Setting the flag first lets openVideo pass its check, and
            // openVideo then requests focus and queues the full rebuild.
            surfaceCreated = true;

            openVideo();
        }

        // --------------------------------------------
        // 视频状态处理类
        // --------------------------------------------

        /**
         * 播放状态变化后的回调
         *
         * @param playbackState 播放状态
         */
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Log.d(decode(144, 160, -28501), decode(120, 144, -31455) + playbackState);

            // On READY the view's flag is applied to the player again, and the prepared listener
            // fires.
            if (playbackState == Player.STATE_READY) {
                player.setPlayWhenReady(playWhenReady);

                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(GlMergeVideoView.this);
                }
            } else if (playbackState == Player.STATE_ENDED) {
                // The player reports ENDED only after the last item. List mode goes back to the
                // first stored item. Single-item mode restarts the current id, or the first item
                // when the current id is gone. Both paused.
                if (playMediaList) {
                    if (mediaItemList.size() > 0) {
                        curMediaId = new ArrayList<>(mediaItemList.keySet()).get(0);

                        applyFilter(curMediaId);
                        seekToDefaultPosition(curMediaId);
                    } else {
                        playWhenReady = false;
                        playMediaList = true;
                    }
                } else {
                    if (mediaItemList.containsKey(curMediaId)) {
                        seekToDefaultPosition(curMediaId);

                        applyFilter(curMediaId);
                    } else {
                        if (mediaItemList.size() > 0) {
                            curMediaId = new ArrayList<>(mediaItemList.keySet()).get(0);
                            seekToDefaultPosition(curMediaId);

                            applyFilter(curMediaId);
                        }
                    }
                }

                // Fires on every ENDED, even when the list is empty.
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(GlMergeVideoView.this);
                }
            }
        }

        /**
         * 播放错误的回调
         *
         * @param error 播放错误
         */
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            String errorString = decode(160, 189, 21929) + error.type + decode(189, 191, 27402) + error.getMessage();
            String tag = decode(191, 207, 32665);
            Log.w(tag, errorString);

            // Renderer and unexpected errors are logged and followed by a full reopen. Other error
            // types reach the listener with their type, and the player is left as it is.
            if (error.type == ExoPlaybackException.TYPE_RENDERER
                    || error.type == ExoPlaybackException.TYPE_UNEXPECTED) {
                Log.w(tag, decode(207, 265, 28784));

                openVideo();
            } else {
                if (onErrorListener != null) {
                    onErrorListener.onError(GlMergeVideoView.this, error.type);
                }
            }
        }

        /**
         * positionDiscontinuity变化的回调
         *
         * @param reason 发生位置不连续的类型
         */
        @Override
        public void onPositionDiscontinuity(EventTime eventTime, int reason) {
            Log.d(decode(292, 308, -14706), decode(265, 290, -11361) + eventTime.currentPlaybackPositionMs
                    + decode(290, 292, -1761) + reason);
            // Both track players are moved to the player's position in milliseconds after every
            // seek or item change.
            if (audioTrackPlayer != null) {
                audioTrackPlayer.seekTo(eventTime.currentPlaybackPositionMs);
            }
            if (videoTrackPlayer != null) {
                videoTrackPlayer.seekTo(eventTime.currentPlaybackPositionMs);
            }
        }

        /**
         * mediaItem变化的回调
         *
         * @param mediaItem mediaItem
         * @param reason    mediaItem变化原因
         */
        @Override
        public void onMediaItemTransition(com.google.android.exoplayer2.MediaItem mediaItem, int reason) {
            Log.d(decode(73, 89, 12719), decode(89, 116, 14577) + curMediaId + decode(116, 120, 8619)
                    + (mediaItem != null ? mediaItem.mediaId : null));
            // Holds the frame lock so that a draw cannot run halfway through switching the current
            // id and its config.
            synchronized (frameAvailable) {
                if (mediaItem != null) {
                    // In list mode curMediaId follows the player. In single-item mode the player
                    // is sent back to curMediaId and paused.
                    if (playMediaList) {
                        // 播放列表, 移动指针
                        curMediaId = mediaItem.mediaId;
                    } else {
                        // 显示单帧, 复位指针
                        seekToDefaultPosition(curMediaId);
                    }
                    skipFirstFrame = true;
                    applyFilter(curMediaId);
                } else {
                    // A null item means the list changed under the player. The view returns to the
                    // first stored item, or clears curMediaId when nothing is left.
                    if (mediaItemList.size() > 0) {
                        curMediaId = new ArrayList<>(mediaItemList.keySet()).get(0);
                        seekToDefaultPosition(curMediaId);

                        skipFirstFrame = true;
                        applyFilter(curMediaId);
                    } else {
                        curMediaId = null;
                    }
                }
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Log.d(decode(20, 36, 31680), decode(0, 20, 27234) + isPlaying);

            // The local name hides the outer player field. While an AudioOutput plays, the main
            // player is muted, because that output already mixes the item's own audio as its
            // primary track.
            if (player != null) {
                AudioOutput player = audioTrackPlayer;
                if (isPlaying) {
                    if (player != null) {
                        // 静音
                        GlMergeVideoView.this.player.setVolume(0);
                        player.play();
                    }
                    if (videoTrackPlayer != null) {
                        videoTrackPlayer.play();
                    }
                } else {
                    if (player != null) {
                        // 取消静音
                        GlMergeVideoView.this.player.setVolume(volume);
                        player.pause();
                    }
                    if (videoTrackPlayer != null) {
                        videoTrackPlayer.pause();
                    }
                }
            }

            // 处理mediaId播放完成后, 播放到下一个Item
            if (!isPlaying && player != null && player.getCurrentPosition() > 0) {
                if (player.getCurrentPosition() >= player.getDuration()) {
                    if (player.getCurrentWindowIndex() + 1 < player.getMediaItemCount()) {
                        // 可推进, 重置位置
                        GlMediaItem curItem = mediaItemList.get(curMediaId);
                        if (curItem != null) {
                            // The next index is clamped to 0 or more, so an unset next index (-1)
                            // would move to the first item.
                            int nextWindowIndex = Math.max(player.getNextWindowIndex(), 0);
                            // The outgoing item's config decides whether a transition plays.
                            ResourceProvider provider = new ResourceProvider(getResources(), curItem.getConfig());
                            if (provider.hasTransition()) {
                                // Old listeners are removed so that only this transition's end and
                                // cancel handlers run.
                                valueAnimator.removeAllListeners();
                                valueAnimator.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        queueEvent(() -> GlUtils.deleteTextures(textures));
                                        skipFirstFrame = true;
                                        if (player != null && nextWindowIndex < player.getMediaItemCount()) {
                                            applyFilter(player.getMediaItemAt(nextWindowIndex).mediaId);

                                            player.seekToDefaultPosition(nextWindowIndex);
                                            player.setPlayWhenReady(playWhenReady);
                                        }
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {
                                        // A cancel, for example the one setFilter issues, frees
                                        // the textures and restores the play flag without seeking,
                                        // so the player stays where it was.
                                        queueEvent(() -> GlUtils.deleteTextures(textures));
                                        if (player != null) {
                                            player.setPlayWhenReady(playWhenReady);
                                        }
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {

                                    }
                                });
                                valueAnimator.removeAllUpdateListeners();
                                // Each animation frame requests a draw and waits up to 300 ms on
                                // the main thread, which keeps the animation in step with the GL
                                // thread.
                                valueAnimator.addUpdateListener(animation -> {
                                    synchronized (frameAvailable) {
                                        requestRender();
                                        frameAvailable.set(true);
                                        try {
                                            // Don't check return value
                                            frameAvailable.wait(300);
                                        } catch (InterruptedException e) {
                                            throw new RuntimeException(e);
                                        }
                                    }
                                });

                                // The incoming frame is read from framePaths(id)[0] of the next
                                // item and the outgoing frame from framePaths(id)[1] of the
                                // current one.
                                String cachePath = String.valueOf(getContext().getExternalCacheDir());
                                String separator = decode(36, 55, 25514);
                                // Both frames are read back from the first-frame images that
                                // FrameQueue writes (framePaths), named after the media ids. A
                                // missing file gives a null bitmap, and that texture slot then
                                // stays -1.
                                Bitmap textureFrom = BitmapFactory.decodeFile(cachePath
                                        + separator + player.getMediaItemAt(nextWindowIndex).mediaId + decode(55, 64, 29260));
                                Bitmap textureTo = BitmapFactory.decodeFile(getContext().getExternalCacheDir()
                                        + separator + curMediaId + decode(64, 73, 24811));
                                // Textures are loaded on the GL thread, and the animator is then
                                // started from the main thread's handler, where its callbacks run.
                                queueEvent(() -> {
                                    if (textureFrom != null) {
                                        textures[0] = GlUtils.loadTexture(textureFrom, -1, true);
                                    }
                                    if (textureTo != null) {
                                        textures[1] = GlUtils.loadTexture(textureTo, -1, true);
                                    }
                                    getHandler().post(() -> valueAnimator.start());
                                });
                            } else {
                                // With no transition, the next item's config is applied at once
                                // and the player moves there.
                                skipFirstFrame = true;
                                applyFilter(player.getMediaItemAt(nextWindowIndex).mediaId);

                                // 加载首帧
                                if (player != null) {
                                    player.seekToDefaultPosition(nextWindowIndex);
                                    player.setPlayWhenReady(playWhenReady);
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onLoadCompleted(EventTime eventTime,
                                    LoadEventInfo loadEventInfo,
                                    MediaLoadData mediaLoadData) {
            // Forwards ExoPlayer's load task id to the listener, if one is set.
            if (onLoadedListener != null) {
                onLoadedListener.onLoadCompleted(GlMergeVideoView.this, loadEventInfo.loadTaskId);
            }
        }

        @Override
        public void onLoadStarted(EventTime eventTime,
                                  LoadEventInfo loadEventInfo,
                                  MediaLoadData mediaLoadData) {
            // Same forwarding at the start of a load.
            if (onLoadedListener != null) {
                onLoadedListener.onLoadStarted(GlMergeVideoView.this, loadEventInfo.loadTaskId);
            }
        }

        // --------------------------------------------
        // 视频帧处理类
        // --------------------------------------------

        @Override
        public void onVideoFrameAboutToBeRendered(long presentationTimeUs,
                                                  long releaseTimeNs,
                                                  Format format,
                                                  MediaFormat mediaFormat) {
            // Called on the playback thread for every frame. With an overlay player, the thread
            // sleeps for the gap between the frame's timestamp and the overlay's position: 1200000
            // against 1150000 sleeps 50 ms, which holds the main decoder back.
            if (videoTrackPlayer != null) {
                long position = videoTrackPlayer.getPositionUs();
                if (presentationTimeUs > position) {
                    try {
                        Thread.sleep((presentationTimeUs - position) / 1000);
                    } catch (InterruptedException ignored) {
                    }
                }
            } else {
                // Without an overlay, the timestamp is recorded for the draw. After an item change
                // the first frame is skipped once. A render is requested only while playing, with
                // a 100 ms wait.
                synchronized (frameAvailable) {
                    curPresentationTimeUs = presentationTimeUs;
                    if (skipFirstFrame) {
                        skipFirstFrame = false;
                        return;
                    }
                    if (playWhenReady) {
                        onRequestRender(100);
                    }
                }
            }
        }
    }

    /**
     * Called with the load task id that ExoPlayer reports for each load.
     */
    public interface OnLoadedListener {
        void onLoadStarted(GlMergeVideoView view, long taskId);

        void onLoadCompleted(GlMergeVideoView view, long taskId);
    }

    /**
     * Called after each ENDED state, once the view has moved back to a start item.
     */
    public interface OnCompletionListener {
        void onCompletion(GlMergeVideoView view);
    }

    /**
     * Called each time the player reaches READY, which can happen again after seeks and rebuilds.
     */
    public interface OnPreparedListener {
        void onPrepared(GlMergeVideoView view);
    }

    /**
     * Called only for error types that do not trigger an automatic reopen, with the ExoPlayer
     * error type.
     */
    public interface OnErrorListener {
        void onError(GlMergeVideoView view, int type);
    }

    /**
     * Base interval in ms for the speed checks in tuneSpeed.
     */
    public static final int DEFAULT_MIN_UPDATE_INTERVAL_MS = 200;

    /**
     * The same Runnable is reposted each time, so it can be removed with removeCallbacks.
     */
    private Runnable tuneSpeedAction;

    /**
     * 按当前播放位置调整播放速度
     */
    public void tuneSpeed() {
        // Converts the player position plus the clip start to microseconds, looks up the speed for
        // that time and applies it. While playing it runs again after 200 / speed ms, so speed 2
        // gives 100 ms and 0.5 gives 400 ms. When paused it sets speed 1 and stops scheduling.
        // With no player it does nothing.
        if (player != null) {
            String mediaId = curMediaId;
            long time = (player.getCurrentPosition() + clippingList.get(mediaId).first) * 1000; // to presentationTimeUs
            float speed = getSpeed(mediaId, time);

            if (playWhenReady) {
                setSpeed(speed);

                long delayMs = (long) (DEFAULT_MIN_UPDATE_INTERVAL_MS / speed);
                postDelayed(tuneSpeedAction, delayMs);
            } else {
                setSpeed(1);
            }
        }
    }
}
