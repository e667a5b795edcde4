/*
 * Runs a transcode by pairing a GL video renderer, which draws into a surface encoder's input
 * surface, with an audio pipeline, and reports progress. The calls must come in order:
 * configureAndStart creates and starts the encoder and the pipeline's audio encoder, then
 * startRenderer builds the renderer on the encoder's input surface, then runTranscoder3 runs.
 * runTranscoder3 starts one thread that pumps the pipeline and one that drains encoder output. The
 * calling thread then feeds and drains the renderer and reports progress until cancel or until
 * every part reports finished. The volatile cancelled flag is read by all three loops, and
 * drainCodecOutput and release share the instance lock.
 */
package com.dalnolin.mediakit.encoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.dalnolin.mediakit.gl2.MediaUtils;
import com.dalnolin.mediakit.logging.Logger2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Transcoder3 {

    public interface ProgressListener { void onProgress(double progress); }

    public final Context context;
    public final MediaPipeline pipeline;
    public final Logger2 logger;
    public volatile boolean cancelled = false;

    public Frames videoRenderer;
    public SurfaceEncoder encoder;
    public MuxerWrapper muxerWrapper;
    public ProgressListener progressListener;

    public Transcoder3(Context context, MediaPipeline pipeline, Logger2 logger) {
        this.context  = context;
        this.pipeline = pipeline;
        this.logger  = logger;
    }

    // ── Setup ─────────────────────────────────────────────────────────────────

    /** Create encoder, configure it with the given format, start the pipeline's audio encoder. */
    public void configureAndStart(MuxerWrapper wrapper, MediaFormat fmt) {
        // Both size keys are decoded up front because the last-resort path reads and rewrites them
        // on the caller's format.
        String heightKey = decode(0, 6, 4852);
        String widthKey = decode(6, 11, 4831);
        // pumpCodec later reads the second track index from this muxerWrapper before it drains
        // anything.
        muxerWrapper = wrapper;
		encoder = new SurfaceEncoder(wrapper, logger);
        try {
            encoder.configure(fmt);
            encoder.start();
        } catch (MediaCodec.CodecException ex) {
            // Encoder rejected the format: retry with a copy that leaves out two keys.
            MediaFormat fallback = copyFormat(fmt);
            // When the copy fails, the first error is rethrown.
            if (fallback != null) {
                try {
                    // Each retry first releases the failed encoder, then configures the same
                    // SurfaceEncoder object again.
                    encoder.release();
                    encoder.configure(fallback);
                    encoder.start();
                } catch (MediaCodec.CodecException ex2) {
                    // Last resort: clamp the size and retry with the original format
                    String type = fmt.getString(decode(29, 33, 7282));
                    int w = fmt.getInteger(widthKey);
                    int h = fmt.getInteger(heightKey);
                    // When the format has no value under that key, the size is clamped for
                    // CodecSpec.DEFAULT's type. The clamped width and height overwrite the
                    // caller's format in place.
                    Size cap = MediaUtils.clampSize(type == null ? CodecSpec.DEFAULT.getType() : type, w, h);
                    fmt.setInteger(widthKey, cap.getWidth());
                    fmt.setInteger(heightKey, cap.getHeight());
                    encoder.release();
                    encoder.configure(fmt);
                    encoder.start();
                }
            } else {
                // Without a copy there is nothing else to try, so the first CodecException
                // propagates and the audio encoder is not started.
                throw ex;
            }
        }
        // Audio encoding starts only after the video encoder has started, on the same muxer
        // wrapper, with 1.0f and false.
        if (pipeline != null) {
            pipeline.startEncoder(wrapper, 1.0f, false);
        }
    }

    /**
     * Copy the int/float/long/string entries of a MediaFormat via reflection, leaving out two keys.
     * Returns null when reflection fails.
     */
    @SuppressWarnings("unchecked")
    private static MediaFormat copyFormat(MediaFormat src) {
        try {
            Method m = MediaFormat.class.getDeclaredMethod(decode(11, 17, 8748));
            m.setAccessible(true);
            Map<String, Object> map = (Map<String, Object>) m.invoke(src);
            MediaFormat dst = new MediaFormat();
            // A null map gives an empty format rather than null, so configureAndStart still
            // retries with it.
            if (map == null) return dst;
            // Only Integer, Float, Long and String values are copied. Entries of any other type
            // are dropped, along with the two excluded keys.
            for (String k : map.keySet()) {
                if (k.equals(decode(17, 24, 8453))) continue;
                String excludedKey = decode(24, 29, 1142);
                if (k.equals(excludedKey)) continue;
                Object v = map.get(k);
                if (v instanceof Integer) dst.setInteger(k, (Integer) v);
                else if (v instanceof Float) dst.setFloat(k, (Float) v);
                else if (v instanceof Long) dst.setLong(k, (Long) v);
                else if (v instanceof String) dst.setString(k, (String) v);
            }
            return dst;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Null makes configureAndStart rethrow its original exception.
            return null;
        }
    }

    public void setProgressListener(ProgressListener l) { this.progressListener = l; }
    /**
     * Does nothing if startRenderer has not run yet, because the listener only reaches an existing
     * renderer.
     */
    public void setFrameListener(Frames.FrameListener l) {
        if (videoRenderer != null) videoRenderer.setFrameListener(l);
    }

    /**
     * Start video GL renderer on the encoder's input surface and audio in the pipeline.
     */
    public void startRenderer(List<Clip> clips, Surface encoderInputSurface,
                              EGLContext eglContext) {
        videoRenderer = new Frames(context, clips, logger);
        videoRenderer.setup(encoderInputSurface, eglContext);
        videoRenderer.start();
        if (pipeline != null) {
            pipeline.startAudio(clips);
        }
    }

    /**
     * Feeds the renderer while feedInput returns 1, so any other result stops feeding after that
     * call. Then it drains until drainOutput returns 0. Returns true when any call did work. An
     * IllegalStateException from either goes to handleError instead of propagating.
     */
    public boolean drainRenderer() {
        boolean did = false;
        if (videoRenderer != null) {
            try {
                int r;
                do { r = videoRenderer.feedInput(); if (r != 0) did = true; } while (r == 1);
                while (videoRenderer.drainOutput() != 0) did = true;
            } catch (IllegalStateException e) { videoRenderer.handleError(); }
        }
        return did;
    }

    /**
     * Drains until the encoder returns 0. Because this shares the instance lock with release, the
     * encoder cannot be released in the middle of a drain.
     */
    public synchronized boolean drainCodecOutput() {
        boolean did = false;
        while (encoder != null && encoder.drain() != 0) did = true;
        return did;
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public Surface getInputSurface() { return encoder != null ? encoder.getInputSurface() : null; }
    /**
     * Prefers the encoder's last presentation time whenever an encoder exists, then the renderer's
     * position, else 0.
     */
    public long getPosition() {
        if (encoder != null) return encoder.getLastPresentationTimeUs();
        if (videoRenderer != null) return videoRenderer.getPositionUs();
        return 0;
    }
    public boolean isCancelled() { return cancelled; }
    /**
     * A part that was never created, or was released and set to null, counts as finished, so with
     * no parts this returns true.
     */
    public boolean isFinished() {
		boolean e, r, p;
		e = encoder == null || encoder.isEndOfStream();
		r = videoRenderer == null || videoRenderer.isFinished();
		p = pipeline == null || pipeline.isFinished();
		return e && r && p;
	}
    public void cancel() { cancelled = true; }

    /**
     * Only the encoder and renderer are released; the pipeline is not touched here.
     */
    public synchronized void release() {
        if (encoder       != null) {encoder.release();   encoder = null; }
		if (videoRenderer != null) {
			videoRenderer.release();
			videoRenderer = null;
		}
    }

    // ── Main loop ─────────────────────────────────────────────────────────────

    public void runTranscoder3() {
        // Emit indeterminate (-1) upfront when duration is unknown.
        boolean unknownDuration = videoRenderer.getDurationUs() <= 0;
        // startRenderer must have run first, since videoRenderer is dereferenced here without a
        // null check.
        if (unknownDuration && progressListener != null)
            progressListener.onProgress(-1);

		// Calling shutdown right after execute lets each submitted loop run to its end while the
		// executor takes no more tasks. Neither executor is awaited, so this method can return
		// while they still run.
		ExecutorService feederExecutor = Executors.newSingleThreadExecutor();
		feederExecutor.execute(this::pumpFeeder);
		feederExecutor.shutdown();
		ExecutorService codecExecutor = Executors.newSingleThreadExecutor();
		codecExecutor.execute(this::pumpCodec);
		codecExecutor.shutdown();

		long passCount = 0;
		// Spins without sleeping until cancel, or until encoder, renderer and pipeline all report
		// finished.
		while (!cancelled && !isFinished()) {
			if (!videoRenderer.isFinished())
				drainRenderer();

			// Report progress every tenth pass when the duration is known
			passCount++;
			// From here on pipeline may be null.
			if (videoRenderer.getDurationUs() <= 0 || passCount % 10 != 0)
				continue;
			String s = decode(33, 43, 9204) + videoRenderer.getDurationUs() + decode(43, 52, 683)
					+ getPosition() + decode(52, 61, 8833) + (pipeline != null ? pipeline.getPositionUs() : 0);
			Log.d(decode(61, 71, 8836), s);
			boolean finished = isFinished();
			// Progress is the mean of the renderer side and the pipeline side, each capped at 1.0.
			// For example, with a duration of 10,000,000 µs, a position of 4,000,000 and a
			// pipeline position of 6,000,000, the parts are 0.4 and 0.6, so 0.5 is reported. A
			// missing or finished pipeline counts as 1.0.
			double pProgress = 1.0;
			double rProgress = finished ? 1.0 : Math.min(1.0, (double) getPosition() / videoRenderer.getDurationUs());
			if (pipeline != null && !pipeline.isFinished()) {
				pProgress = Math.min(1.0, (double) pipeline.getPositionUs() / videoRenderer.getDurationUs());
			}
			double p = (rProgress + pProgress) / 2d;
			if (progressListener != null) {
				progressListener.onProgress(p);
			}
		}
    }

	/**
	 * Asks the encoder to end its stream; pumpCodec and isFinished keep waiting until the encoder
	 * reports end of stream.
	 */
	public void flushCodec() {
		if (encoder != null) {
			encoder.signalEndOfStream();
		}
	}
	/**
	 * Runs on the feeder thread and calls pumpAll back to back until cancel or until the pipeline
	 * finishes. With no pipeline it returns at once.
	 */
	private void pumpFeeder() {
		while (!cancelled && pipeline != null && !pipeline.isFinished()) {
			pipeline.pumpAll();
		}
	}
	private void pumpCodec() {
		while (!cancelled && encoder != null && !encoder.isEndOfStream()) {
			// Encoder output is not drained until muxerWrapper reports a second track index of
			// zero or more, and until then this loop spins. configureAndStart must have set
			// muxerWrapper first.
			if (muxerWrapper.getSecondTrackIndex() >= 0) {
				drainCodecOutput();
			}
		}
	}

	/**
	 * Entries are turned into strings only through decode below, each range with its own key.
	 */
	private static short[] encodedStrings = new short[]{ 4764, 4753, 4765, 4755, 4764, 4736, 4776, 4790, 4795, 4779,
		4791, 8779, 8777, 8792, 8801, 8781, 8796, 8565, 8567, 8554, 8547, 8556, 8553, 8544, 1050,
		1043, 1024, 1043, 1050, 7199, 7195, 7199, 7191, 9136, 9089, 9094, 9109, 9088, 9117,
		9115, 9114, 9166, 9172, 647, 651, 733, 706, 719, 718, 708, 657, 651, 8877, 8865, 8928,
		8948, 8933, 8936, 8942, 8891, 8865, 8914, 8941, 8928, 8929, 8939, 8903, 8939, 8928, 8929,
		8935 };

	/**
	 * Builds a string from the entries from start up to, but not including, last, each XORed with
	 * key; last must not be below start.
	 */
	private static String decode(int start, int last, int key) {
		char[] decoder = new char[last - start];
		for (int i = 0; i < last - start; i++) {
	    	decoder[i] = (char) (encodedStrings[start + i] ^ key);
		}
	    return new String(decoder);
	}
}
