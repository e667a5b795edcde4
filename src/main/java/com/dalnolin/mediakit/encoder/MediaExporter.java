/*
 * MediaExporter runs five kinds of export on the media items it is given: remux, transcode to a
 * normalised size, picture-to-video, multi-clip composition and trim transcode. Each public *Async
 * method starts the matching private worker on its own single-thread executor, so the caller is
 * not blocked. The workers share the state set by the fluent setters (context, items, output Uri
 * or path, codec spec, listener). They hold the instance lock while they run and keep the running
 * task in currentTask so cancel() can reach it. A finished run reports onCompleted or onCanceled,
 * and any exception reports onFailed through handleFailure. Every worker except the composition
 * uses only the first item; the composition builds one Clip per item and derives a single output
 * size and bitrate from all of them.
 */
package com.dalnolin.mediakit.encoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.util.Pair;
import android.util.Range;
import android.util.Size;

import com.dalnolin.mediakit.audio.AudioTrack2;
import com.dalnolin.mediakit.base.EditItems;
import com.dalnolin.mediakit.base.ResourceProvider;
import com.dalnolin.mediakit.decoder.DataSource;
import com.dalnolin.mediakit.log.DefaultLogger;
import com.dalnolin.mediakit.log.Logger2;
import com.dalnolin.mediakit.gl2.MediaUtils;
import com.dalnolin.mediakit.task.CodecProfileMap;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.render.gl.GlMediaItem;
import com.dalnolin.mediakit.render.models.MediaItem;
import com.dalnolin.mediakit.render.models.MosaicItem;
import com.dalnolin.mediakit.render.models.ScaleItem;
import com.dalnolin.mediakit.render.models.TextItem;
import com.dalnolin.mediakit.source.ProgressCallback;
import com.dalnolin.mediakit.source.UriSource;
import com.dalnolin.mediakit.text.TextConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_BACKGROUND;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_CANVAS;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_CLIP;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_COLOR;
import static com.dalnolin.mediakit.render.filter.GlFilterType.EDITOR_COMPRESS;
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

/**
 * The setters and cancel() take no lock, so cancel() can reach the running task while a worker
 * holds the instance lock. It also means fields changed during an export may be read mid-run by
 * that worker.
 */
public class MediaExporter {
    /**
     * Character table read only through decodeString. Each message is a slice given by a start
     * index, an exclusive end index and a key, so changing or shifting an entry alters every
     * message whose range covers it.
     */
    private static short[] ENCODED = {520, 564, 565, 559, 636, 568, 569, 554, 565, 575, 569, 560, 636, 575, 573, 562, 562,
            563, 552, 636, 575, 563, 568, 569, 575, 636, 555, 565, 552, 564, 636, 552, 564, 573, 552, 636, 559, 569,
            552, 552, 565, 562, 571, 626, 636, 543, 564, 569, 575, 567, 636, 555, 565, 568, 552, 564, 624, 636, 564,
            569, 565, 571, 564, 552, 624, 636, 574, 565, 552, 558, 573, 552, 569, 636, 573, 562, 568, 636, 554, 565,
            568, 569, 563, 636, 570, 563, 558, 561, 573, 552, 626, 1570, 1561, 1558, 1557, 1563, 1554, 1623, 1539, 1560,
            1623, 1556, 1560, 1562, 1543, 1560, 1540, 1554, 1623, 1539, 1567, 1554, 1623, 1554, 1561, 1552, 1566, 1561,
            1554, 8993, 8966, 8984, 8989, 8988, 9032, 8986, 8973, 8987, 8967, 8964, 8989, 8988, 8961, 8967, 8966, 9032,
            9045, 9032, 2486, 2542, 2486, 5336, 5332, 3337, 3379, 3378, 3382, 3379, 3378, 3430, 3380, 3363, 3381, 3369,
            3370, 3379, 3378, 3375, 3369, 3368, 3430, 3451, 3430, 5581, 5525, 5581, 6203, 6199, 4145, 4109, 4108, 4118,
            4165, 4097, 4096, 4115, 4108, 4102, 4096, 4105, 4165, 4102, 4100, 4107, 4107, 4106, 4113, 4165, 4102, 4106,
            4097, 4096, 4102, 4165, 4114, 4108, 4113, 4109, 4165, 4113, 4109, 4100, 4113, 4165, 4118, 4096, 4113, 4113,
            4108, 4107, 4098, 4171, 4165, 4134, 4109, 4096, 4102, 4110, 4165, 4114, 4108, 4097, 4113, 4109, 4169, 4165,
            4109, 4096, 4108, 4098, 4109, 4113, 4169, 4165, 4103, 4108, 4113, 4119, 4100, 4113, 4096, 4165, 4100, 4107,
            4097, 4165, 4115, 4108, 4097, 4096, 4106, 4165, 4099, 4106, 4119, 4104, 4100, 4113, 4171, 3981, 4022, 4025,
            4026, 4020, 4029, 4088, 4012, 4023, 4088, 4027, 4023, 4021, 4008, 4023, 4011, 4029, 4088, 4012, 4016, 4029,
            4088, 4029, 4022, 4031, 4017, 4022, 4029, 2598, 2586, 2587, 2561, 2642, 2582, 2583, 2564, 2587, 2577, 2583,
            2590, 2642, 2577, 2579, 2588, 2588, 2589, 2566, 2642, 2577, 2589, 2582, 2583, 2577, 2642, 2565, 2587, 2566,
            2586, 2642, 2566, 2586, 2579, 2566, 2642, 2561, 2583, 2566, 2566, 2587, 2588, 2581, 2652, 2642, 2609, 2586,
            2583, 2577, 2585, 2642, 2565, 2587, 2582, 2566, 2586, 2654, 2642, 2586, 2583, 2587, 2581, 2586, 2566, 2654,
            2642, 2576, 2587, 2566, 2560, 2579, 2566, 2583, 2642, 2579, 2588, 2582, 2642, 2564, 2587, 2582, 2583, 2589,
            2642, 2580, 2589, 2560, 2591, 2579, 2566, 2652, 1620, 1647, 1632, 1635, 1645, 1636, 1569, 1653, 1646, 1569,
            1634, 1646, 1644, 1649, 1646, 1650, 1636, 1569, 1653, 1641, 1636, 1569, 1636, 1647, 1638, 1640, 1647, 1636,
            7973, 8035, 8039, 8043, 8045, 8047, 7992, 8060, 8035, 8046, 8047, 8037, 2889, 2893, 2881, 2887, 2885, 2831,
            3445, 3441, 3453, 3451, 3449, 3379, 1502, 1437, 1408, 1476, 299, 303, 291, 293, 295, 365, 6858, 6793, 6804,
            6864, 7073, 7077, 7081, 7087, 7085, 7143, 266, 329, 340, 272, 4360, 4364, 4352, 4358, 4356, 4430, 3558,
            3546, 3520, 3527, 3542, 3536, 3477, 3539, 3548, 3545, 3536, 3477, 3521, 3532, 3525, 3536, 3477, 3520, 3547,
            3526, 3520, 3525, 3525, 3546, 3527, 3521, 3536, 3537, 3476, 2361, 2334, 2304, 2309, 2308, 2384, 2306, 2325,
            2307, 2335, 2332, 2309, 2308, 2329, 2335, 2334, 2384, 2381, 2384, 9735, 9823, 9735, 3056, 3068, 6101, 6127,
            6126, 6122, 6127, 6126, 6074, 6120, 6143, 6121, 6133, 6134, 6127, 6126, 6131, 6133, 6132, 6074, 6055, 6074,
            6600, 6544, 6600, 7934, 7922, 6770, 6734, 6735, 6741, 6662, 6722, 6723, 6736, 6735, 6725, 6723, 6730, 6662,
            6725, 6727, 6728, 6728, 6729, 6738, 6662, 6725, 6729, 6722, 6723, 6725, 6662, 6737, 6735, 6738, 6734, 6662,
            6738, 6734, 6727, 6738, 6662, 6741, 6723, 6738, 6738, 6735, 6728, 6721, 6664, 6662, 6757, 6734, 6723, 6725,
            6733, 6662, 6737, 6735, 6722, 6738, 6734, 6666, 6662, 6734, 6723, 6735, 6721, 6734, 6738, 6666, 6662, 6724,
            6735, 6738, 6740, 6727, 6738, 6723, 6662, 6727, 6728, 6722, 6662, 6736, 6735, 6722, 6723, 6729, 6662, 6720,
            6729, 6740, 6731, 6727, 6738, 6664, 7809, 7866, 7861, 7862, 7864, 7857, 7924, 7840, 7867, 7924, 7863, 7867,
            7865, 7844, 7867, 7847, 7857, 7924, 7840, 7868, 7857, 7924, 7857, 7866, 7859, 7869, 7866, 7857, 2513, 2541,
            2540, 2550, 2469, 2529, 2528, 2547, 2540, 2534, 2528, 2537, 2469, 2534, 2532, 2539, 2539, 2538, 2545, 2469,
            2534, 2538, 2529, 2528, 2534, 2469, 2546, 2540, 2545, 2541, 2469, 2545, 2541, 2532, 2545, 2469, 2550, 2528,
            2545, 2545, 2540, 2539, 2530, 2475, 2469, 2502, 2541, 2528, 2534, 2542, 2469, 2546, 2540, 2529, 2545, 2541,
            2473, 2469, 2541, 2528, 2540, 2530, 2541, 2545, 2473, 2469, 2535, 2540, 2545, 2551, 2532, 2545, 2528, 2469,
            2532, 2539, 2529, 2469, 2547, 2540, 2529, 2528, 2538, 2469, 2531, 2538, 2551, 2536, 2532, 2545, 2475, 7267,
            7256, 7255, 7252, 7258, 7251, 7190, 7234, 7257, 7190, 7253, 7257, 7259, 7238, 7257, 7237, 7251, 7190, 7234,
            7262, 7251, 7190, 7251, 7256, 7249, 7263, 7256, 7251, 5399};
    /**
     * Used as the tag for every logger call here. Static initialisers run in textual order and
     * this one comes after ENCODED, so the table is already filled when the last slice is read.
     */
    public static String LOG_TAG = decodeString(776, 777, 5503);

    /**
     * setOutputPath and setOutputUri each null the other, so after either setter only one output
     * target is set. Both fields are still passed to every task, which gets null for the unused
     * one.
     */
    public Uri outputUri;
    public String outputPath;
    public Context context;
    public ExportListener listener;
    public Logger2 logger;
    /**
     * Lets cancel() reach the task a worker is blocked in. A worker sets it to null after a
     * completed or canceled run.
     */
    public BaseTask currentTask;
    /**
     * Passed to VideoExporter.exportVideo by the composition worker. A null value is first
     * replaced with EGL14.EGL_NO_CONTEXT.
     */
    public EGLContext eglContext;

    /**
     * Its describe() string is logged with each size and is passed to MediaUtils.computeSize to
     * adjust the composition's output size. The spec itself goes to every encoding task.
     */
    public CodecSpec spec = CodecSpec.DEFAULT;

    /**
     * Owned by this exporter. setSources empties it and copies the caller's elements in, so later
     * changes to the caller's list do not reach an export.
     */
    public List<GlMediaItem> mediaItems = new ArrayList<>();

    /**
     * Only handleFailure reads this, shutting it down after a failure is reported. runAsync
     * creates its own executors and does not use it.
     */
    public ExecutorService executor;

    /**
     * Handed to each UriSource the workers create, so source-side progress reaches
     * listener.onProgress through notifyComposeProgress. The method reference is bound once, when
     * the object is built.
     */
    public ProgressCallback progressCallback = this::notifyComposeProgress;

    // Decodes an XOR-masked string from ENCODED.
    private static String decodeString(int start, int end, int key) {
        // end is exclusive, so a call with 138 and 141 gives a three-character string. A start
        // past end throws NegativeArraySizeException, and a range past the table throws
        // ArrayIndexOutOfBoundsException.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            // The short is widened to int and XORed with the key, and the cast keeps the low 16
            // bits as the char.
            chars[index] = (char) (ENCODED[start + index] ^ key);
        }
        return new String(chars);
    }

    /**
     * Uses DefaultLogger so every worker has a logger without the caller supplying one.
     */
    public MediaExporter() {
        this(new DefaultLogger());
    }

    /**
     * A null logger is allowed here, because each worker replaces a null logger with a
     * DefaultLogger under the lock before it logs anything.
     */
    public MediaExporter(Logger2 logger) {
        this.logger = logger;
    }

    /**
     * The listener field is read on each call, so a listener set after an export starts still
     * receives later progress. With no listener, progress is dropped.
     */
    private void notifyComposeProgress(double progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    /**
     * Blocks the executor thread until CodecProfileMap.remux() returns. It passes the first item's
     * URI together with the argument uri, and the output path set on this exporter. The instance
     * lock serialises it with every other worker on this object.
     */
    private void remux(final Uri uri) {
        synchronized (this) {
            if (logger == null) {
                logger = new DefaultLogger();
            }

            try {
                if (mediaItems.size() > 0) {
                    GlMediaItem mediaItem = mediaItems.get(0);
                    // Stored before the blocking call, so cancel() on another thread can reach the
                    // task while remux() runs.
                    currentTask = new CodecProfileMap(mediaItem.getMediaUri(),uri);
                    currentTask.setProgressListener(this::notifyRemuxProgress);
                    currentTask.setOutputPath(outputPath);
                    ((CodecProfileMap) currentTask).remux();
                    // A canceled task still returns normally, so isCancelled() is what decides
                    // between onCanceled and onCompleted. With no listener, nothing is reported.
                    if (this.listener != null) {
                        if (currentTask.isCancelled()) {
                            this.listener.onCanceled();
                        } else {
                            this.listener.onCompleted();
                        }
                    }
                    currentTask = null;
                }
            } catch (Exception e) {
                // A MediaCodec.CodecException gets its own log message. The return only skips the
                // generic message, so either path calls handleFailure exactly once.
                if (e instanceof MediaCodec.CodecException) {
                    this.logger.error(LOG_TAG, decodeString(0, 91, 604), e);
                    handleFailure(e);
                    return;
                }

                this.logger.error(LOG_TAG, decodeString(91, 119, 1655), e);
                handleFailure(e);
            }
        }
    }

    /**
     * Reads the first item's video size and normalises it with MediaUtils. It then transcodes to
     * that size, with a bitrate estimated from the normalised dimensions.
     */
    private void exportAtSize() {
        synchronized (this) {
            if (logger == null) {
                logger = new DefaultLogger();
            }

            try {
                if (mediaItems.size() > 0) {
                    GlMediaItem mediaItem = mediaItems.get(0);
                    // The UriSource is built with this exporter's progress callback. Only its URI
                    // is used below, to read the video size.
                    UriSource source = new UriSource(mediaItem.getMediaUri(), this.context,
                            this.logger, this.progressCallback);

                    Size size = MediaUtils.getVideoSize(this.context, source.getUri());
                    // When the size cannot be read, nothing is transcoded and no listener callback
                    // fires. The same holds for an empty item list.
                    if (size != null) {
                        logger.info(LOG_TAG, decodeString(119, 138, 9064) + size.getWidth() + decodeString(138, 141, 2454) + size.getHeight() + decodeString(141, 143, 5364) + this.spec.describe());
                        // The normalised size replaces the original and feeds both the transcode
                        // size and estimateBitrate. The two log lines show the size before and
                        // after normalising.
                        size = MediaUtils.normalizeSize(size);
                        logger.info(LOG_TAG, decodeString(143, 163, 3398) + size.getWidth() + decodeString(163, 166, 5613) + size.getHeight() + decodeString(166, 168, 6167) + this.spec.describe());

                        // Set before transcode so a cancel() from another thread reaches the
                        // running Transcoder.
                        currentTask = new Transcoder(context, mediaItem.getMediaUri(), logger);
                        currentTask.setProgressListener(this::notifyCompressProgress);

                        ((Transcoder)currentTask).transcode(outputUri, outputPath, spec, size,
                                MediaUtils.estimateBitrate(size.getWidth(), size.getHeight()));
                        if (this.listener != null) {
                            if (currentTask.isCancelled()) {
                                this.listener.onCanceled();
                            } else {
                                this.listener.onCompleted();
                            }
                        }
                        currentTask = null;
                    }
                }
            } catch (Exception e) {
                if (e instanceof MediaCodec.CodecException) {
                    this.logger.error(LOG_TAG, decodeString(168, 259, 4197), e);
                    handleFailure(e);
                    return;
                }

                this.logger.error(LOG_TAG, decodeString(259, 287, 4056), e);
                handleFailure(e);
            }
        }
    }

    private void notifyCompressProgress(double progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    private void exportImageVideo(long durationMs) {
        synchronized (this) {
            if (logger == null) {
                logger = new DefaultLogger();
            }

            try {
                // Only the first item is used: its picture is written to the configured output as
                // a video of the given length. With an empty list, no callback fires.
                if (mediaItems.size() > 0) {
                    GlMediaItem mediaItem = mediaItems.get(0);
                    // durationMs is passed through unchanged. The composition worker calls the
                    // same encoder with 2000 for its two-second pictures.
                    currentTask = new ImageVideoEncoder(context, mediaItem.getMediaUri(), logger);
                    currentTask.setProgressListener(this::notifyFrameProgress);

                    ((ImageVideoEncoder)currentTask).export(outputUri, outputPath, spec, durationMs);
                    if (this.listener != null) {
                        if (currentTask.isCancelled()) {
                            this.listener.onCanceled();
                        } else {
                            this.listener.onCompleted();
                        }
                    }
                    currentTask = null;
                }
            } catch (Exception e) {
                if (e instanceof MediaCodec.CodecException) {
                    this.logger.error(LOG_TAG, decodeString(287, 378, 2674), e);
                    handleFailure(e);
                    return;
                }

                this.logger.error(LOG_TAG, decodeString(378, 406, 1537), e);
                handleFailure(e);
            }
        }
    }

    /**
     * Turns every item into a Clip, in list order, and combines their sizes into one output size.
     * It then runs a single VideoExporter over all the clips on this executor thread.
     */
    private void exportComposition() {
        synchronized (this) {
            if (logger == null) {
                logger = new DefaultLogger();
            }

            // Created before the try, so cancel() can reach it while the clips are still being
            // prepared, not only during exportVideo.
            currentTask = new VideoExporter(context, logger);
            currentTask.setProgressListener(this::notifyComposeProgress);
            // Collects every extractor opened in the loop so the catch block can release all of
            // them if any later step throws.
            List<MediaExtractor> openedExtractors = new ArrayList<>();

            try {
                List<Clip> clips = new ArrayList<>();
                // -1 means no item carried a compress setting. The last item that has one sets the
                // bitrate, and a negative value at the end falls back to estimateBitrate on the
                // output size.
                int bitRateOfCompress = -1;
                // Running size carried between items. It is reassigned to each item's final size
                // at the end of the loop, so after the loop it holds the last item's size.
                Size maxSize = null;
                // Integer.MAX_VALUE marks that no item had a canvas value. Otherwise it keeps the
                // smallest canvas value seen across the items.
                float scale = Integer.MAX_VALUE;
                // Built by string concatenation of the external cache directory and a suffix. It
                // names the folder holding the cached videos made from pictures.
                File cacheDir = new File(context.getExternalCacheDir() + decodeString(406, 418, 7946));

                String mimeType;
                long duration;
                Size size;
                for (GlMediaItem mediaItem : mediaItems) {
                    UriSource source = new UriSource(mediaItem.getMediaUri(), this.context,
                            this.logger, this.progressCallback);
                    mimeType = MediaUtils.getMimeType(context, source.getUri());
                    // Items whose MIME type has this prefix are decoded as a Bitmap. They get a
                    // fixed two-second clip backed by a cached video instead of the source file.
                    if (mimeType.startsWith(decodeString(418, 424, 2848))) {
                        Bitmap bitmap = BitmapFactory.decodeFile(source.getUri().getPath());
                        // The duration is in microseconds: 2 * 1000 * 1000 = 2,000,000 µs, which
                        // is 2 s. The size comes from the decoded bitmap's pixel dimensions.
                        size = new Size(bitmap.getWidth(), bitmap.getHeight());
                        duration = 2 * 1000 * 1000;
                        // The clip reads the picture's one-frame-a-second video from the cache; it is
                        // made here when the preview has not made it yet.
                        File cached = new File(cacheDir, mediaItem.getMediaId() + decodeString(430, 434, 1520));
                        if (!cached.exists()) {
                            cacheDir.mkdirs();
                            // The duration is converted back to milliseconds here, 2,000,000 /
                            // 1000 = 2000 ms, because the encoder's export takes milliseconds.
                            new ImageVideoEncoder(context, source.getUri(), logger).export(null, cached.getPath(), spec, duration / 1000);
                        }
                    } else {
                        // For video, the stored size is swapped when the container reports a 90 or
                        // 270 degree rotation. For example, 1920x1080 with rotation 90 becomes
                        // 1080x1920, so later aspect comparisons use the displayed shape.
                        size = MediaUtils.getVideoSize(context, source.getUri());

                        int rotation = MediaUtils.getRotation(context, source.getUri());
                        if (rotation == 90 || rotation == 270) {
                            size = new Size(size.getHeight(), size.getWidth());
                        }
                        // The duration is read in milliseconds and multiplied by 1000L, so every
                        // time value in this loop is in microseconds.
                        duration = MediaUtils.getDurationMs(context, source.getUri()) * 1000L;
                    }

                    // The first item seeds maxSize. After that, ratio is the width-to-height ratio
                    // of the previous item's final size, as captured before this item can replace
                    // it.
                    if (maxSize == null) {
                        maxSize = size;
                    }
                    float ratio = maxSize.getWidth() * 1f / maxSize.getHeight();
                    float r = size.getWidth() * 1f / size.getHeight();
                    // A narrower item, one with a smaller width-to-height ratio, takes over
                    // maxSize. For example, with maxSize 1920x1080 (ratio 1.78) an item of
                    // 1080x1920 (ratio 0.56) replaces it.
                    if (r < ratio) {
                        maxSize = size;
                    }

                    // The raw map is keyed by GlFilterType, and each value is cast to the
                    // EditItems type its key implies. A value of another type throws
                    // ClassCastException, which ends in the generic failure path.
                    GlFilterConfig glFilterConfig = mediaItem.getConfig();
                    Map filterConfigs = glFilterConfig.getConfigs();
                    Clip.Builder builder = new Clip.Builder();

                    // Two independent extractors are opened for the same input because a
                    // MediaExtractor has a single read position. The builder takes one as its main
                    // extractor and the other as the video extractor. Items matching this MIME
                    // prefix read from a cached file named by media id under cacheDir instead of
                    // the source URI.
                    MediaExtractor extractor1 = new MediaExtractor();
                    // Registered before setDataSource, so an extractor whose source fails to open
                    // is still released by the catch block.
                    openedExtractors.add(extractor1);
                    extractor1.setDataSource(context, mimeType.startsWith(decodeString(424, 430, 3356)) ? Uri.parse(cacheDir + File.separator + mediaItem.getMediaId() + decodeString(430, 434, 1520)) : source.getUri(), null);
                    MediaExtractor extractor2 = new MediaExtractor();
                    openedExtractors.add(extractor2);
                    extractor2.setDataSource(context, mimeType.startsWith(decodeString(434, 440, 322)) ? Uri.parse(cacheDir + File.separator + mediaItem.getMediaId() + decodeString(440, 444, 6884)) : source.getUri(), null);

                    // The same choice as the extractors: picture items use the cached file named
                    // by media id, and other items use the source URI.
                    builder.setMediaId(mediaItem.getMediaId());
                    builder.setUri(mimeType.startsWith(decodeString(444, 450, 7112)) ? Uri.parse(cacheDir + File.separator + mediaItem.getMediaId() + decodeString(450, 454, 292)) : source.getUri());
                    builder.setExtractor(extractor1);
                    builder.setVideoExtractor(extractor2);
                    builder.setResourceProvider(new ResourceProvider(context.getResources(), glFilterConfig));
                    builder.setSize(size);
                    builder.setDurationUs(duration);
                    // Picture items get a frame rate of 1.0, which matches the one-frame-a-second
                    // cached video. Other items take the frame rate read from their source.
                    if (mimeType.startsWith(decodeString(454, 460, 4449))) {
                        builder.setFrameRate(1.0f);
                    } else {
                        builder.setFrameRate(MediaUtils.getFrameRate(context, source.getUri()));
                    }
                    builder.setOutputDir(context.getExternalCacheDir().getPath());

                    EditItems.IntTriple outputSize;

                    // The first two ints give the compressed size and the third gives the bitrate.
                    // With two or more items, the compressed size is kept only when it is narrower
                    // than ratio; otherwise maxSize is used. For example, with ratio 0.5625 a
                    // compressed size of 1280x720 (1.78) falls back to maxSize.
                    if (filterConfigs.containsKey(EDITOR_COMPRESS)) {
                        outputSize = (EditItems.IntTriple) filterConfigs.get(EDITOR_COMPRESS);
                        size = new Size(outputSize.getFirst(), outputSize.getSecond());
                        if (mediaItems.size() >= 2) {
                            if (!(size.getWidth() * 1f / size.getHeight() < ratio)) {
                                size = maxSize;
                            }
                        }
                        bitRateOfCompress = outputSize.getThird();
                    } else {
                        // Without a compress setting, every item starts from the running maxSize,
                        // not from its own size.
                        size = maxSize;
                    }

                    // A single item always takes its crop size. With several items, the crop is
                    // used only when its width-to-height ratio is below ratio, matching the
                    // narrower-wins rule.
                    if (filterConfigs.containsKey(EDITOR_CROP)) {
                        EditItems.IntQuad quad = (EditItems.IntQuad) filterConfigs.get(EDITOR_CROP);

                        Size outputSize1 = new Size(quad.getWidth(), quad.getHeight());
                        if (mediaItems.size() >= 2) {
                            if (outputSize1.getWidth() * 1f / outputSize1.getHeight() < ratio) {
                                size = outputSize1;
                            }
                        } else {
                            size = outputSize1;
                        }
                    }

                    if (filterConfigs.containsKey(EDITOR_CANVAS)) {
                        EditItems.ValueHolder canvas = (EditItems.ValueHolder) filterConfigs.get(EDITOR_CANVAS);
                        // The smallest canvas value among the items wins, and it decides the
                        // output aspect after the loop.
                        if ((float)canvas.getValue() < scale) {
                            scale = (float)canvas.getValue();
                        }
                    }

                    // The background bitmap is paired with its index from the holder and passed to
                    // the builder as one value.
                    if (filterConfigs.containsKey(EDITOR_BACKGROUND)) {
                        EditItems.TextureBitmap bitmapHolder = (EditItems.TextureBitmap) filterConfigs.get(EDITOR_BACKGROUND);
                        builder.setBackground(Pair.create(bitmapHolder.getBitmap(), bitmapHolder.getIndex()));
                    }

                    if (filterConfigs.containsKey(EDITOR_DECORATION)) {
                        EditItems.BitmapHolder decorationHolder = (EditItems.BitmapHolder) filterConfigs.get(EDITOR_DECORATION);
                        builder.setDecoration(decorationHolder.getBitmap());
                    }

                    // Without a trim setting the clip covers the whole source, from 0 to duration.
                    // The later track ranges are clamped into this window.
                    long startUs = 0;
                    long endUs = duration;

                    if (filterConfigs.containsKey(EDITOR_CLIP)) {
                        EditItems.TimeRange timeRange = (EditItems.TimeRange) filterConfigs.get(EDITOR_CLIP);
                        // The start is clamped to at least 0 and the end to at most duration. With
                        // a 10 s source and a range of 2000..15000 ms, this gives
                        // 2,000,000..10,000,000 µs and a clip duration of 8,000,000 µs.
                        startUs = Math.max(timeRange.getStartMs() * 1000L, 0L);
                        endUs = Math.min(timeRange.getEndMs() * 1000L, duration);

                        builder.setTrimRange(startUs, endUs);
                        builder.setDurationUs(endUs - startUs);
                    } else {
                        // Even without a trim setting the full range is set explicitly, so the
                        // builder always has a trim range.
                        builder.setTrimRange(0L, endUs);
                    }

                    if (filterConfigs.containsKey(EDITOR_ROTATE)) {
                        EditItems.ValueHolder rotateHolder = (EditItems.ValueHolder) filterConfigs.get(EDITOR_ROTATE);
                        int rotate = (int) rotateHolder.getValue();
                        builder.setRotation(rotate);
                        // A quarter turn swaps the output size. With several items, the swap
                        // happens only if the swapped shape (height over width) is narrower than
                        // ratio; a single item always swaps.
                        if (rotate == 90 || rotate == 270) {
                            if (mediaItems.size() >= 2) {
                                if (size.getHeight() * 1f / size.getWidth() < ratio) {
                                    size = new Size(size.getHeight(), size.getWidth());
                                }
                            } else {
                                size = new Size(size.getHeight(), size.getWidth());
                            }
                        }
                    }

                    if (filterConfigs.containsKey(EDITOR_MOSAIC)) {
                        EditItems.MosaicTrack mosaicTrack = (EditItems.MosaicTrack) filterConfigs.get(EDITOR_MOSAIC);
                        List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> mosaics = new ArrayList<>();
                        for (MosaicItem item : mosaicTrack.getItems()) {
                            GlFilterType type = item.getType();
                            List<Path> paths = item.getPaths();

                            // Mosaic times are in milliseconds and converted to µs. The start is
                            // clamped into the trimmed window [startUs, endUs], and a negative end
                            // position means the end of the window.
                            long startTimeUs = item.getStartPositionMs() * 1000L;
                            Long startUsTmp = Math.min(Math.max(startTimeUs, startUs), endUs);
                            long endTimeUs = item.getEndPositionMs() < 0 ? endUs : item.getEndPositionMs() * 1000L;

                            // Range.create throws IllegalArgumentException if the clamped end
                            // falls below the clamped start, and the catch reports that as a
                            // failure. For example, a mosaic at 3000..9000 ms on a 2..8 s clip
                            // gets the range 3,000,000..8,000,000 µs.
                            mosaics.add(Pair.create(
                                    type,
                                    Pair.create(paths,
                                            Range.create(startUsTmp, Math.min(endTimeUs, endUs)))));
                        }
                        builder.setMosaics(mosaics);
                    }

                    if (filterConfigs.containsKey(EDITOR_COLOR)) {
                        EditItems.ColorAdjust colorAdjust = (EditItems.ColorAdjust) filterConfigs.get(EDITOR_COLOR);
                        builder.setColorAdjust(colorAdjust.getX(), colorAdjust.getY(), colorAdjust.getWidth(), colorAdjust.getHeight(),
                                colorAdjust.getRotation(), colorAdjust.getAlpha(), colorAdjust.getBrightness(),
                                colorAdjust.getContrast(), colorAdjust.getSaturation());
                    } else {
                        // When the setting is absent, every color-adjust argument is zero, so the
                        // builder always receives a value.
                        builder.setColorAdjust(0, 0, 0, 0, 0, 0,
                                0, 0, 0);
                    }

                    if (filterConfigs.containsKey(EDITOR_TRANSFORM)) {
                        EditItems.Transform transform = (EditItems.Transform) filterConfigs.get(EDITOR_TRANSFORM);
                        builder.setTransform(transform.getScale(), transform.getRotation(), transform.getX(),
                                transform.getY(), transform.getAlpha());
                    } else {
                        // Likewise, a missing transform is sent as five zeros rather than left
                        // unset.
                        builder.setTransform(0, 0, 0, 0, 0);
                    }

                    // The audio list is built when either a music or a video track is present. Its
                    // first entry is the item's own audio over the trimmed window. That entry's
                    // volume comes from the music track's getDuration() value, else the video
                    // track's, else 1.
                    if (filterConfigs.containsKey(EDITOR_MUSIC) || filterConfigs.containsKey(EDITOR_VIDEO)) {
                        EditItems.MediaTrack musicTrack = (EditItems.MediaTrack) filterConfigs.get(EDITOR_MUSIC);
                        EditItems.MediaTrack videoTrack = (EditItems.MediaTrack) filterConfigs.get(EDITOR_VIDEO);
                        List<AudioTrack2> audioTracks = new ArrayList<>();
                        audioTracks.add(new AudioTrack2.AudioTrackBuilder()
                                        .setUri(mediaItem.getMediaUri())
                                        .setVolume(musicTrack != null ? musicTrack.getDuration(): videoTrack != null ? videoTrack.getDuration() : 1)
                                        .setFromVideo(true)
                                        .setSourceStartUs(startUs)
                                        .setSourceEndUs(endUs)
                                        .build());

                        List<MediaItem> tmp = new ArrayList<>();
                        // Music items come first, then video overlay items, so each video overlay
                        // also contributes an audio track in the same list.
                        tmp.addAll(musicTrack != null ? musicTrack.getItems() : Collections.emptyList());
                        tmp.addAll(videoTrack != null ? videoTrack.getItems() : Collections.emptyList());
                        for (MediaItem item : tmp) {
                            // The timeline placement is clamped into the trimmed window. For
                            // example, an item at 3000 ms with end -1 on a 2..8 s clip is placed
                            // at 3,000,000..8,000,000 µs.
                            long clipStartTimeUs = item.getStartPositionMs() * 1000L;
                            long clipEndTimeUs = item.getEndPositionMs() < 0 ? endUs : item.getEndPositionMs() * 1000L;
                            long timelineStartUs = Math.min(Math.max(clipStartTimeUs, startUs), endUs);
                            long timelineEndUs = Math.min(clipEndTimeUs, endUs);

                            // Reads each overlay's own duration from its URI. The source trim is
                            // clamped into [0, srcDurUs], so a trim start of -500 ms becomes 0,
                            // and a negative trim end means the full source.
                            long srcDurUs = MediaUtils.getDurationMs(context, item.getUri()) * 1000L;
                            long srcStartUs = item.getTrimStartMs() * 1000L;
                            srcStartUs = Math.max(srcStartUs, 0L);
                            srcStartUs = Math.min(srcStartUs, srcDurUs);

                            long srcEndUs = item.getTrimEndMs() < 0 ? srcDurUs : item.getTrimEndMs() * 1000L;
                            srcEndUs = Math.min(srcEndUs, srcDurUs);

                            audioTracks.add(new AudioTrack2.AudioTrackBuilder()
                                    .setUri(item.getUri())
                                    .setVolume(item.getVolume())
                                    .setLoop(item.isLoop())
                                    .setFromVideo(false)
                                    .setSourceStartUs(srcStartUs)
                                    .setSourceEndUs(srcEndUs)
                                    .setTimelineStartUs(timelineStartUs)
                                    .setTimelineEndUs(timelineEndUs)
                                    .build());
                        }
                        builder.setAudioTracks(audioTracks);
                    }

                    // The first data source is the item's own video over the trimmed window, and
                    // it is marked as coming from the video. Each overlay follows, with the same
                    // time clamping as the audio tracks.
                    if (filterConfigs.containsKey(EDITOR_VIDEO)) {
                        EditItems.MediaTrack videoTrack = (EditItems.MediaTrack) filterConfigs.get(EDITOR_VIDEO);
                        List<DataSource> videoTracks = new ArrayList<>();
                        videoTracks.add(new DataSource.Builder()
                                .setUri(mediaItem.getMediaUri())
                                .setFromVideo(true)
                                .setSourceStartUs(startUs)
                                .setSourceEndUs(endUs)
                                .build());
                        for (MediaItem item : videoTrack.getItems()) {
                            long clipStartTimeUs = item.getStartPositionMs() * 1000L;
                            long clipEndTimeUs = item.getEndPositionMs() < 0 ? endUs : item.getEndPositionMs() * 1000L;
                            long timelineStartUs = Math.min(Math.max(clipStartTimeUs, startUs), endUs);
                            long timelineEndUs = Math.min(clipEndTimeUs, endUs);

                            long srcDurUs = MediaUtils.getDurationMs(context, item.getUri()) * 1_000L;
                            long srcStartUs = item.getTrimStartMs() * 1000L;
                            srcStartUs = Math.max(srcStartUs, 0L);
                            srcStartUs = Math.min(srcStartUs, srcDurUs);

                            long srcEndUs = item.getTrimEndMs() < 0 ? srcDurUs : item.getTrimEndMs() * 1000L;
                            srcEndUs = Math.min(srcEndUs, srcDurUs);

                            // The first five transform entries are read as position, size and
                            // rotation ratios. An array shorter than five throws
                            // ArrayIndexOutOfBoundsException, which becomes a failure.
                            float ratioX = item.getTransform()[0];
                            float ratioY = item.getTransform()[1];
                            float ratioWidth = item.getTransform()[2];
                            float ratioHeight = item.getTransform()[3];
                            float ratioRotate = item.getTransform()[4];

                            videoTracks.add(new DataSource.Builder()
                                    .setUri(item.getUri())
                                    .setLoop(item.isLoop())
                                    .setFromVideo(false)
                                    .setSourceStartUs(srcStartUs)
                                    .setSourceEndUs(srcEndUs)
                                    .setTimelineStartUs(timelineStartUs)
                                    .setTimelineEndUs(timelineEndUs)
                                    .setTransform(ratioX, ratioY, ratioWidth, ratioHeight, ratioRotate)
                                    .build());
                        }
                        builder.setVideoTracks(videoTracks);
                    }

                    if (filterConfigs.containsKey(EDITOR_TEXT)) {
                        EditItems.TextTrack textTrack = (EditItems.TextTrack) filterConfigs.get(EDITOR_TEXT);
                        List<TextConfig> textTracks = new ArrayList<>();

                        // The first text entry stands for the clip itself: it uses the media URI,
                        // covers startUs..endUs and has its Y flag true. Each text item added
                        // below has that flag false.
                        textTracks.add(new TextConfig.TextConfigBuilder()
                                .setUri(mediaItem.getMediaUri())
                                .setExtraFlagY(true)
                                .setStartUs(startUs)
                                .setEndUs(endUs)
                                .build());

                        for (TextItem item : textTrack.getItems()) {
                            float ratioX = item.getTransform()[0];
                            float ratioY = item.getTransform()[1];
                            float ratioWidth = item.getTransform()[2];
                            float ratioHeight = item.getTransform()[3];
                            float ratioRotate = item.getTransform()[4];

                            // Text times use the same rule as the other tracks. The start is
                            // clamped into the window, and a negative end position means endUs.
                            long clipStartTimeUs = item.getStartPositionMs() * 1000L;
                            long clipEndTimeUs = item.getEndPositionMs() < 0 ? endUs : item.getEndPositionMs() * 1000L;
                            long timelineStartUs = Math.min(Math.max(clipStartTimeUs, startUs), endUs);
                            long timelineEndUs = Math.min(clipEndTimeUs, endUs);

                            // The item's loop flag is passed as the W flag, and the clamped
                            // timeline range becomes the text's start and end positions.
                            textTracks.add(new TextConfig.TextConfigBuilder()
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
                                    .setStartPositionUs(timelineStartUs)
                                    .setEndPositionUs(timelineEndUs)
                                    .setExtraFlagW(item.isLoop())
                                    .setTransform(ratioX, ratioY, ratioWidth, ratioHeight, ratioRotate)
                                    .setExtraFlagY(false)
                                    .build());
                        }
                        builder.setTextTracks(textTracks);
                    }

                    // The flip values are unboxed from Object to boolean. A null or non-Boolean
                    // value throws, which ends in the failure path.
                    if (filterConfigs.containsKey(EDITOR_FLIP_VERTICAL)) {
                        EditItems.ValueHolder flipVHolder = (EditItems.ValueHolder) filterConfigs.get(EDITOR_FLIP_VERTICAL);
                        builder.setFlipVertical((boolean)flipVHolder.getValue());
                    }
                    if (filterConfigs.containsKey(EDITOR_FLIP_HORIZONTAL)) {
                        EditItems.ValueHolder flipHHolder = (EditItems.ValueHolder) filterConfigs.get(EDITOR_FLIP_HORIZONTAL);
                        builder.setFlipHorizontal((boolean)flipHHolder.getValue());
                    }

                    if (filterConfigs.containsKey(EDITOR_TIMESCALE)) {
                        EditItems.ScaleTrack scaleTrack = (EditItems.ScaleTrack) filterConfigs.get(EDITOR_TIMESCALE);
                        List<Pair<Float, Range<Long>>> scales = new ArrayList<>();
                        for (ScaleItem item : scaleTrack.getItems()) {
                            // The speed is clamped to [0.125, 8], so 10 becomes 8 and 0.05 becomes
                            // 0.125. Each range is clamped into the trimmed window like the other
                            // tracks.
                            float timeScale = Math.min(Math.max(item.getTimeScale(), 0.125f), 8f);
                            long clipStartTimeUs = item.getStartPositionMs() * 1000L;
                            long clipEndTimeUs = item.getEndPositionMs() < 0 ? endUs : item.getEndPositionMs() * 1000L;
                            long timelineStartUs = Math.min(Math.max(clipStartTimeUs, startUs), endUs);
                            long timelineEndUs = Math.min(clipEndTimeUs, endUs);
                            scales.add(Pair.create(timeScale, Range.create(timelineStartUs, timelineEndUs)));
                        }
                        builder.setTimeScales(scales);
                    }

                    if (filterConfigs.containsKey(EDITOR_MUTE)) {
                        EditItems.ValueHolder muteHolder = (EditItems.ValueHolder) filterConfigs.get(EDITOR_MUTE);
                        builder.setMuted((boolean) muteHolder.getValue());
                    }

                    if (filterConfigs.containsKey(EDITOR_PITCH_CHANGE)) {
                        EditItems.ValueHolder pitchHolder = (EditItems.ValueHolder) filterConfigs.get(EDITOR_PITCH_CHANGE);
                        builder.setPitchChange((boolean) pitchHolder.getValue());
                    }

                    // A true value selects Clip.SCALE_FIT and false selects Clip.SCALE_FILL. With
                    // no setting, the builder's default is used.
                    if (filterConfigs.containsKey(EDITOR_FITMODE)) {
                        EditItems.ValueHolder fitHolder = (EditItems.ValueHolder) filterConfigs.get(EDITOR_FITMODE);
                        builder.setScaleType((boolean) fitHolder.getValue() ? Clip.SCALE_FIT : Clip.SCALE_FILL);
                    }

                    // Clips are added in item order, and that order is the one passed to
                    // exportVideo.
                    clips.add(builder.build());
                    // This item's final size becomes the base for the next item's ratio and for
                    // the fallback in the compress branch.
                    maxSize = size;
                }

                // Without any canvas value, the output is the last item's size. With a canvas
                // value, the size is derived from the smallest one.
                Size outSize = maxSize;
                if (scale < Integer.MAX_VALUE) {
                    // A scale above 1 fixes the width at 1920 and divides for the height. For
                    // example, 1.7778 gives 1920x1079, because the int cast truncates 1079.99.
                    if (scale > 1) {
                        Size target = new Size(1920, 1080);
                        outSize = new Size(target.getWidth(), (int)(target.getWidth() / scale));
                    } else {
                        // A scale of 1 or less fixes the height at 1920 and multiplies for the
                        // width. For example, 0.5625 gives 1080x1920, and 1 gives 1920x1920.
                        Size target = new Size(1080, 1920);
                        outSize = new Size((int)(target.getHeight() * scale), target.getHeight());
                    }
                }
                // An empty item list reaches here with maxSize null and no canvas value. It fails
                // with UnsupportedOperationException instead of exporting.
                if (outSize == null) {
                    handleFailure(new UnsupportedOperationException(decodeString(460, 489, 3509)));
                    return;
                }
                logger.info(LOG_TAG, decodeString(489, 508, 2416) + outSize.getWidth() + decodeString(508, 511, 9767) + outSize.getHeight() + decodeString(511, 513, 3036) + this.spec.describe());
                // The size is adjusted by MediaUtils.computeSize for the spec's description. The
                // log lines before and after show both values.
                outSize = MediaUtils.computeSize(spec.describe(), outSize.getWidth(), outSize.getHeight());
                logger.info(LOG_TAG, decodeString(513, 533, 6042) + outSize.getWidth() + decodeString(533, 536, 6632) + outSize.getHeight() + decodeString(536, 538, 7890) + this.spec.describe());

                if (eglContext == null) {
                    eglContext = EGL14.EGL_NO_CONTEXT;
                }
                ((VideoExporter)currentTask).exportVideo(clips, outputUri, outputPath, spec, outSize,
                        bitRateOfCompress < 0 ? MediaUtils.estimateBitrate(outSize.getWidth(), outSize.getHeight()) : bitRateOfCompress,
                        eglContext);
            } catch (Exception e) {
                // Extractors are released only on this failure path. On success they stay with the
                // clips passed to exportVideo.
                for (MediaExtractor extractor : openedExtractors) {
                    extractor.release();
                }
                if (e instanceof MediaCodec.CodecException) {
                    this.logger.error(LOG_TAG, decodeString(538, 629, 6694), e);
                    handleFailure(e);
                    return;
                }

                this.logger.error(LOG_TAG, decodeString(629, 657, 7892), e);
                handleFailure(e);
                return;
            }

            // Reached only when exportVideo returns without throwing. isCancelled() then chooses
            // between onCanceled and onCompleted.
            if (this.listener != null) {
                if (currentTask.isCancelled()) {
                    this.listener.onCanceled();
                } else {
                    this.listener.onCompleted();
                }
            }
            currentTask = null;
        }
    }

    private void notifyTrimProgress(double progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    /**
     * Runs Transcoder2 on the first item with only the output target. It follows the same lock,
     * cancel and callback pattern as the other single-item workers.
     */
    private void exportTrim() {
        synchronized (this) {
            if (logger == null) {
                logger = new DefaultLogger();
            }

            try {
                if (mediaItems.size() > 0) {
                    GlMediaItem mediaItem = mediaItems.get(0);
                    // Set before the blocking transcode so cancel() can reach it. An empty item
                    // list produces no callback.
                    currentTask = new Transcoder2(context, mediaItem.getMediaUri(), logger);
                    currentTask.setProgressListener(this::notifyTrimProgress);
                    ((Transcoder2)currentTask).transcode(outputUri, outputPath);
                    if (this.listener != null) {
                        if (currentTask.isCancelled()) {
                            this.listener.onCanceled();
                        } else {
                            this.listener.onCompleted();
                        }
                    }
                    currentTask = null;
                }
            } catch (Exception e) {
                if (e instanceof MediaCodec.CodecException) {
                    this.logger.error(LOG_TAG, decodeString(657, 748, 2437), e);
                    handleFailure(e);
                    return;
                }

                this.logger.error(LOG_TAG, decodeString(748, 776, 7222), e);
                handleFailure(e);
            }
        }
    }

    private void notifyRemuxProgress(double progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    private void notifyFrameProgress(double progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    /** Runs the task on a new single-thread executor, shut down so its thread ends with the task. */
    private static void runAsync(Runnable task) {
        // A fresh executor is created per call, so two async calls on one instance run on separate
        // threads. They then wait on the instance lock, and which one goes first is not fixed.
        ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
        taskExecutor.execute(task);
        taskExecutor.shutdown();
    }

    /**
     * Each call runs on a new single-thread executor, and the lock in exportImageVideo serializes it
     * with any other export on this instance.
     */
    public MediaExporter exportImageVideoAsync(long durationMs) {
        runAsync(() -> exportImageVideo(durationMs));
        return this;
    }

    /**
     * The context is kept for every later export. Items are replaced, not appended, because the
     * list is cleared first.
     */
    public MediaExporter setSources(final Context context, List<GlMediaItem> mediaItems) {
        this.context = context;
        this.mediaItems.clear();
        this.mediaItems.addAll(mediaItems);
        return this;
    }

    public MediaExporter setListener(ExportListener listener) {
        this.listener = listener;
        return this;
    }

    public MediaExporter setSpec(CodecSpec spec) {
        this.spec = spec;
        return this;
    }

    /**
     * Clears outputUri so the tasks see only the path.
     */
    public MediaExporter setOutputPath(String path) {
        outputUri = null;
        outputPath = path;
        return this;
    }

    /**
     * Reads currentTask without the lock. Before a task is stored or after it is cleared, the call
     * does nothing.
     */
    public void cancel() {
        if (currentTask != null) {
            currentTask.cancel();
        }
    }

    /**
     * Reports the failure first, then shuts down the executor field if a caller set one. It is
     * public, so it can be called from outside as well as by the workers.
     */
    public final void handleFailure(Exception exception) {
        if (listener != null) {
            listener.onFailed(exception);
        }

        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Clears outputPath so the tasks see only the Uri.
     */
    public MediaExporter setOutputUri(Uri uri) {
        outputUri = uri;
        outputPath = null;
        return this;
    }

    /**
     * The uri is captured by the lambda and read when the executor thread runs remux, not when
     * this method returns.
     */
    public MediaExporter remuxAsync(final Uri uri) {
        runAsync(() -> {
            remux(uri);
        });
        return this;
    }

    public MediaExporter exportAtSizeAsync() {
        runAsync(this::exportAtSize);
        return this;
    }

    public MediaExporter exportCompositionAsync() {
        runAsync(this::exportComposition);
        return this;
    }

    public MediaExporter exportTrimAsync() {
        runAsync(this::exportTrim);
        return this;
    }

    /**
     * onCompleted, onCanceled and onFailed are called on the executor thread that ran the worker,
     * not on the thread that called the async method.
     */
    public interface ExportListener {
        void onProgress(double progress);
        void onCompleted();
        void onCanceled();
        void onFailed(Exception exception);
    }

}
