/*
 * Exports a list of clips to one video file. It opens a muxer on a content Uri (API 26+) or on a
 * file path, builds the video format, starts the transcoding pipeline, and places an EglCore
 * window surface over the pipeline's input surface. A FrameRenderer and ExportLayers draw each
 * frame into that surface, using the first clip's settings at first and switching them through the
 * frame listener on each clip change. runTranscoder3 blocks for the whole run; afterwards the
 * muxer is finished, and the finally block releases every resource whether the run succeeded,
 * failed or was cancelled.
 */
package com.dalnolin.mediakit.encoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Size;

import com.dalnolin.mediakit.gl2.MediaUtils;
import com.dalnolin.mediakit.log.Logger2;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class VideoExporter extends BaseTask {

	/**
	 * Character table read by decodeString; each call site picks its own slice and key.
	 */
	private static short[] encoded = {3595, 3623, 3645, 3620, 3628, 3688, 3622, 3623, 3644, 3688, 3643, 3616, 3645, 3644,
            3628, 3623, 3647, 3622, 3688, 3621, 3629, 3628, 3617, 3625, 3597, 3632, 3644, 3642, 3625, 3627, 3644, 3623,
            3642, 3684, 3688, 3627, 3623, 3628, 3629, 3627, 3643, 3688, 3625, 3622, 3628, 3688, 3621, 3629, 3628, 3617,
            3625, 3589, 3645, 3632, 3629, 3642, 3688, 3640, 3617, 3640, 3629, 3620, 3617, 3622, 3629, 3686, 1159, 1210,
            1278, 1161, 1189, 1198, 1199, 1193, 1167, 1188, 1197, 1187, 1188, 1199, 9078, 9075, 9072, 9160, 9180, 9167,
            9155, 9163, 9091, 9180, 9167, 9178, 9163};

	public Context context;
	public final Logger2 logger;
	public ProgressListener progressListener;
	public FrameRenderer renderer;
	/**
	 * Created in the constructor; stop() cancels it, and isFinished reports that cancellation.
	 */
	public Transcoder3 pipeline;
	public EglCore eglCore;
	public MediaPipeline audioSource;
	public MuxerWrapper muxer;
	public MediaFormat outputFormat;
	public ExportLayers layers;

	// Decodes an XOR-masked string from the table.
	private static String decodeString(int start, int end, int key) {
		// Each char is encoded[start + index] XORed with key, over [start, end).
		char[] chars = new char[end - start];
		for (int index = 0; index < end - start; index++) {
			chars[index] = (char) (encoded[start + index] ^ key);
		}
		return new String(chars);
	}

	public VideoExporter(Context context, Logger2 logger) {
		this.context = context;
		this.logger = logger;
		// audioSource is passed to the Transcoder3 constructor, so it must exist first; the
		// finally block stops it after the pipeline has been released.
		audioSource = new MediaPipeline(context, logger);
		pipeline = new Transcoder3(context, audioSource, logger);
	}

	private void notifyProgress(double progress) {
		if (progressListener != null) progressListener.onProgress(progress);
	}

	@Override
	public void stop() {
		if (pipeline != null) pipeline.cancel();
	}

	@Override
	public void setProgressListener(ProgressListener listener) {
		this.progressListener = listener;
	}

	@Override
	public void exportVideo(List<Clip> clipList,
				Uri outputUri,
				String outputPath,
				CodecSpec codecSpec,
				Size outputSize,
				int fps,
				EGLContext eglContext)
			throws IOException {
		// Declared outside the try block so that finally can close it if any later step throws.
		ParcelFileDescriptor outputDescriptor = null;
		try {
			// On API 26 and newer with a Uri, output goes through a file descriptor from the
			// content resolver; in every other case outputPath is used, so it must then be
			// non-null.
			if (Build.VERSION.SDK_INT >= 26 && outputUri != null) {
				outputDescriptor = context.getContentResolver()
									.openFileDescriptor(outputUri, decodeString(80, 83, 8964));
				MediaMuxer muxer = new MediaMuxer(outputDescriptor.getFileDescriptor(), 0);
				this.muxer = new MuxerWrapper(muxer, logger);
			} else {
				// Delete if exists
				File outputFile = new File(outputPath);
				// Any existing file at outputPath is removed before the muxer opens it.
				if (outputFile.exists()) outputFile.delete();
				MediaMuxer muxer = new MediaMuxer(outputPath, 0);
				this.muxer = new MuxerWrapper(muxer, logger);
			}
			String codecMime = codecSpec.getMimeType();
			outputFormat = MediaUtils.createVideoFormat(codecMime, fps, outputSize);
			// Only on API level 21 is this extra integer key set to 30, and this happens before
			// the pipeline is configured with the format.
			if (Build.VERSION.SDK_INT == 21) outputFormat.setInteger(decodeString(83, 93, 9134), 30);
			// The pipeline must be configured and started here, before getInputSurface is read for
			// the EglCore.
			pipeline.configureAndStart(muxer, outputFormat);
			eglCore = new EglCore(pipeline.getInputSurface(), eglContext);
			// The context must be current on this thread before FrameRenderer.init and every later
			// draw call.
			eglCore.makeCurrent();
			renderer = new FrameRenderer(context.getResources(), logger);
			renderer.init();
			// clipList must hold at least one clip; the first clip's settings are applied here,
			// and each later clip's settings arrive through onClipChanged.
			renderer.setFilter(clipList.get(0).getFilter());
			renderer.setRotation(clipList.get(0).getRotation());
			renderer.setScaleType(clipList.get(0).getScaleType());
			renderer.setCropRect(clipList.get(0).getCropRect());
			renderer.setBackground(clipList.get(0).getBackground());
			if (clipList.get(0).getOverlay() != null) renderer.setOverlay((Bitmap) clipList.get(0).getOverlay().first, (Integer) clipList.get(0).getOverlay().second);
			else renderer.setOverlay(null, -1);
			renderer.setTransition(clipList.get(0).getTransition());
			renderer.setFlip(clipList.get(0).getFlip());
			renderer.setColorAdjustment(clipList.get(0).getColorAdjustment());
			renderer.setSpeed(clipList.get(0).getSpeed());
			renderer.setOutputSize(outputSize);
			// Overlay videos and texts are drawn over the frames of their clip.
			layers = new ExportLayers(context, eglCore, outputSize);
			layers.open(clipList.get(0));
			pipeline.startRenderer(clipList, renderer.getTextureId(), eglCore.getContext());
			pipeline.setFrameListener(new Frames.FrameListener() {
			@Override
			public void onClipChanged(Clip currentClip, Clip nextClip) {
					// prepareTransition is called while the current clip's settings are still in
					// place, before the next clip's settings replace them.
					renderer.prepareTransition();
						renderer.setFilter(nextClip.getFilter());
						renderer.setRotation(nextClip.getRotation());
						renderer.setScaleType(nextClip.getScaleType());
						renderer.setCropRect(nextClip.getCropRect());
						renderer.setBackground(nextClip.getBackground());
					if (nextClip.getOverlay() != null) renderer.setOverlay((Bitmap) nextClip.getOverlay().first, (Integer) nextClip.getOverlay().second);
					else renderer.setOverlay(null, -1);
						renderer.setTransition(nextClip.getTransition());
						renderer.setFlip(nextClip.getFlip());
						renderer.setColorAdjustment(nextClip.getColorAdjustment());
						renderer.setSpeed(nextClip.getSpeed());
					layers.open(nextClip);
				}

				@Override
				public void onFrameAvailable(int clipIndex, long timeUs) {
						// Order for each output frame: draw the clip, draw the layers at the
						// matching source time, set the timestamp, then swap. timeUs is in
						// microseconds and times 1000 gives nanoseconds, for example 33,333
						// becomes 33,333,000.
						renderer.drawFrame(clipIndex, false, false, false, timeUs);
						layers.draw(pipeline.videoRenderer.sourceUs(timeUs));
						eglCore.setPresentationTime(timeUs * 1000L);
						eglCore.swapBuffers();
				}

				@Override
				public void onFrameRepeated(int clipIndex, long timeUs) {
						// Redraws the clip's last frame without new decoded input, then stamps it
						// with the new time, so the encoder receives a repeated frame.
						renderer.redrawFrame(clipIndex);
						layers.draw(pipeline.videoRenderer.sourceUs(timeUs));
						eglCore.setPresentationTime(timeUs * 1000L);
						eglCore.swapBuffers();
				}

				@Override
				public void onSourceTexture(int textureId) {
						renderer.setSourceTexture(textureId);
				}

				@Override
				public void onVideoSizeChanged(int width, int height) {
						renderer.setVideoSize(width, height);
				}

				@Override
				public void onTransitionFrame(long timeUs) {
						// A transition frame is drawn and submitted only when prepareTransition
						// returns true.
						if (renderer.prepareTransition()) {
								renderer.drawTransition(timeUs);
								eglCore.setPresentationTime(timeUs * 1000L);
								eglCore.swapBuffers();
						}
				}

				@Override
				public void onFlush() {
						pipeline.flushCodec();
				}
			});
			// Pipeline progress is forwarded to progressListener, which may be null and is checked
			// on every call.
			pipeline.setProgressListener(progress -> notifyProgress(progress));
			// Blocks until the transcode finishes or is cancelled; the muxer is released only
			// after this returns.
			pipeline.runTranscoder3();
			// A cancelled run is released too; its muxer may hold too little to finish, and that
			// is no failure of the export.
			try {
				muxer.release();
			} catch (RuntimeException e) {
				if (!pipeline.isCancelled()) throw e;
			}
			// Cleared so that the finally block does not release the muxer a second time.
			muxer = null;
			if (outputDescriptor != null) outputDescriptor.close();
			// Cleared after closing so that the finally block does not close it again.
			outputDescriptor = null;
		} finally {
			// Releases in this order: layers, EglCore (which also releases the pipeline's input
			// surface), renderer, pipeline, audio source, then the muxer if it is still set. A
			// RuntimeException here is logged instead of thrown, so it does not hide an exception
			// from the try block, but the steps after it in this block are skipped.
			try {
				if (layers != null) {
					layers.release();
					layers = null;
				}
				if (eglCore != null) {
					eglCore.release();
					eglCore = null;
				}
				if (renderer != null) {
					renderer.release();
					renderer = null;
				}
				if (pipeline != null) pipeline.release();
				if (audioSource != null) audioSource.stop();
				if (muxer != null) {
					muxer.release();
					muxer = null;
				}
			} catch (RuntimeException e) {
				logger.error(decodeString(66, 80, 1226), decodeString(0, 66, 3656), e);
			}
			// Reached with a descriptor only when the try block did not get to its own close;
			// errors from close are ignored.
			if (outputDescriptor != null) {
				try {
					outputDescriptor.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	@Override
	public boolean isFinished() {
		return pipeline == null || pipeline.isCancelled();
	}

}
