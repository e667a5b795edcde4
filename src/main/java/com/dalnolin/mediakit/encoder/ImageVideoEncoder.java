/*
 * Turns one still image, decoded from a file path, into an MPEG-4 video that shows that image for
 * a requested duration. export opens a MediaMuxer, builds the video format and calls
 * configureEncoder, which creates a MediaCodec whose input surface becomes an EGL window that a
 * FrameRenderer draws into. export then queues presentation timestamps and runs encodeLoop.
 * encodeLoop repeatedly calls step: drainEncoder writes ready output to the muxer, and
 * feedInputFrame draws the bitmap at the next queued time, or ends input once the queue is empty.
 * The cancelled flag, which cancel sets, stops the loop early.
 */
package com.dalnolin.mediakit.encoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.opengl.EGL14;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Size;

import com.dalnolin.mediakit.log.Logger2;
import com.dalnolin.mediakit.gl2.CodecUtils;
import com.dalnolin.mediakit.gl2.GlUtils;
import com.dalnolin.mediakit.gl2.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Map;

public class ImageVideoEncoder extends BaseTask {
   public final Logger2 errorReporter;
   public final Context context;
   public Bitmap bitmap;
   public Size size;
   public MediaFormat outputFormat;
   public MediaCodec encoder;
   public EglCore eglWindow;
   public FrameRenderer renderer;
   public volatile boolean cancelled; // 取消标志，由外部流程异步写入
   /**
    * Reused for every dequeued output buffer; drainEncoder reads its flags, size and time after
    * each dequeue.
    */
   public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
   /**
    * Presentation times in microseconds still to be drawn, filled in order by export and consumed
    * from the front by feedInputFrame; once empty, input ends.
    */
   public LinkedList<Long> pendingTimestamps = new LinkedList<>();
   public long lastPresentationTimeUs;
   /**
    * Texture handle returned by GlUtils.loadTexture and passed back into it on every frame; -1
    * before the first load.
    */
   public int lastFrameIndex = -1;
   public long durationUs; // 视频总时长（微秒）
   public MuxerWrapper muxerWrapper;
   /**
    * Set by drainEncoder when the end-of-stream buffer arrives; encodeLoop stops on it.
    */
   public boolean encoderDone;
   public ProgressListener progressListener;
   /**
    * Set once end of input has been signalled, so the encoder is told only once.
    */
   public boolean inputDone;

   public ImageVideoEncoder(Context context, Uri uri, Logger2 errorReporter) {
      this.context = context;
      this.errorReporter = errorReporter;
      // The bitmap is decoded once here and uploaded again as a texture for every frame.
      bitmap = BitmapFactory.decodeFile(uri.getPath());
      size = new Size(bitmap.getWidth(), bitmap.getHeight());
   }


   @Override
   public void cancel() {
      cancelled = true;
   }

   public final void configureEncoder(MediaFormat outputMediaFormat) throws IOException {
      // The three format keys are decoded from the shared table; mimeKey selects the encoder type,
      // while widthKey and heightKey are read only on the last fallback.
      String heightKey = decodeString(0, 6, 8078);
      String widthKey = decodeString(6, 11, 6354);
      String mimeKey = decodeString(11, 15, 8436);
      try {
         // First attempt uses the caller's format as given; the input surface is created after
         // configure and before start, as MediaCodec requires.
         encoder = MediaCodec.createEncoderByType(outputMediaFormat.getString(mimeKey));
         encoder.configure(outputMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
         attachInputSurface();
         encoder.start();
      } catch (MediaCodec.CodecException e) {
         try {
            // On failure, the format's backing map is read through a non-public method, called by
            // reflection and named by a decoded string, so its entries can be copied into a fresh
            // format.
            Method mapGetter = MediaFormat.class.getDeclaredMethod(decodeString(15, 21, 9105));
            mapGetter.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) mapGetter.invoke(outputMediaFormat);

            MediaFormat newFormat = new MediaFormat();
            if (map != null) {
               for (String key : map.keySet()) {
                  // Two keys are left out of the copy, and any value that is not an Integer,
                  // Float, Long or String is dropped too.
                  if (key.equals(decodeString(21, 28, 4321))) {
                     continue;
                  }
                  if (!key.equals(decodeString(28, 33, 6756))) {
                     Object value = map.get(key);
                     if (value instanceof Integer) {
                        newFormat.setInteger(key, (Integer) value);
                     } else if (value instanceof Float) {
                        newFormat.setFloat(key, (Float) value);
                     } else if (value instanceof Long) {
                        newFormat.setLong(key, (Long) value);
                     } else if (value instanceof String) {
                        newFormat.setString(key, (String) value);
                     }
                  }
               }
            }
            // 先尝试
            try {
               // The failed codec is released before a new one is created for the retry.
               if (encoder != null) {
                  encoder.release();
                  encoder = null;
               }
               encoder = MediaCodec.createEncoderByType(outputMediaFormat.getString(mimeKey));
               encoder.configure(newFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
               attachInputSurface();
               encoder.start();
            } catch (MediaCodec.CodecException innerException) {
               // Last attempt: width and height are aligned by MediaUtils.alignSize for the mime
               // type, or for the default spec's type when the format has none, and written back
               // into the caller's format; a CodecException here propagates.
               String codecMimeType = outputMediaFormat.getString(mimeKey);
               int outputWidth = outputMediaFormat.getInteger(widthKey);
               int outputHeight = outputMediaFormat.getInteger(heightKey);
               if (codecMimeType == null)
                  codecMimeType = CodecSpec.DEFAULT.getMimeType();

               // 调整尺寸后重新尝试
               Size alignSize = MediaUtils.alignSize(codecMimeType, outputWidth, outputHeight);
               outputMediaFormat.setInteger(widthKey, alignSize.getWidth());
               outputMediaFormat.setInteger(heightKey, alignSize.getHeight());
               if (encoder != null) {
                  encoder.release();
                  encoder = null;
               }

               encoder = MediaCodec.createEncoderByType(outputMediaFormat.getString(mimeKey));
               encoder.configure(outputMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
               attachInputSurface();
               encoder.start();
            }
         } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            // If the map cannot be read, the original codec error is rethrown with the reflection
            // failure attached as suppressed.
            e.addSuppressed(ex);
            throw e;
         }
      }
   }

   /** The encoder's input surface as the EGL window the renderer draws into; every configure path needs it. */
   private void attachInputSurface() {
      // The GL context is made current before the renderer is created and set up, since its GL
      // calls need one.
      eglWindow = new EglCore(encoder.createInputSurface(), EGL14.EGL_NO_CONTEXT);
      eglWindow.makeCurrent();
      renderer = new FrameRenderer(context.getResources(), errorReporter);
      renderer.setup();
      renderer.setInputSize(size);
      renderer.setOutputSize(size);
      renderer.setEnabled(true);
   }

   @Override
   public void export(Uri outputFileUri, String exportPath, CodecSpec codecSpec, long durationMs) throws IOException {
      ParcelFileDescriptor pfd = null;
      try {
         // Without a path on API 26 and later, the muxer writes to a descriptor opened on the
         // content URI; otherwise any existing file at exportPath is deleted first.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && exportPath == null) {
            pfd = context.getContentResolver().openFileDescriptor(outputFileUri, decodeString(97, 100, 7773));
            muxerWrapper = new MuxerWrapper(new MediaMuxer(pfd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), errorReporter);
         } else {
            File outputFile = new File(exportPath);
            if (outputFile.exists()) {
               outputFile.delete();
            }
            muxerWrapper = new MuxerWrapper(new MediaMuxer(exportPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), errorReporter);
         }
         // Bit rate is computed from the bitmap size, which also sets the frame size.
         MediaFormat outputMediaFormat = MediaUtils.createVideoFormat(codecSpec.getMimeType(), MediaUtils.computeBitRate(size.getWidth(), size.getHeight()), size);
         if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            // Only on API 21, an extra integer entry keyed by a table string is set to 30.
            outputMediaFormat.setInteger(decodeString(100, 110, 1381), 30);
         }
         // 配置编码器
         configureEncoder(outputMediaFormat);
         this.durationUs = durationMs * 1000;

         // 根据时长生成帧时间戳
         int framesToEncode = (int) (this.durationUs / 1000000L);
         for (int i = 0; i < Math.max(framesToEncode, 2); i++) {
            long timestamp = i * (this.durationUs / Math.max(framesToEncode, 1));
            pendingTimestamps.addLast(timestamp);
         }
         encodeLoop();
         // Releasing here and nulling the fields keeps finally from releasing them again, so
         // finally only releases them on the failure path.
         muxerWrapper.release();
         muxerWrapper = null;
         if (pfd != null) {
            pfd.close();
            pfd = null;
         }
      } finally {
         // Release errors are logged, not thrown, so the descriptor below is still closed.
         try {
            if (encoder != null) {
               encoder.release();
               encoder = null;
            }
            if (muxerWrapper != null) {
               muxerWrapper.release();
               muxerWrapper = null;
            }
         } catch (RuntimeException e) {
            errorReporter.logError(decodeString(83, 97, 4143), decodeString(33, 83, 8688), e);
         }
         if (pfd != null) {
            try {
               pfd.close();
            } catch (IOException ignore) {
            }
         }
      }
   }

   @Override
   public void setProgressListener(ProgressListener listener) {
      this.progressListener = listener;
   }

   @Override
   public boolean isCancelled() {
      return cancelled;
   }

   private static short[] encodedStrings = {8166, 8171, 8167, 8169, 8166, 8186, 6309, 6331, 6326, 6310, 6330, 8345, 8349, 8345, 8337, 9206, 9204, 9189,
         9180, 9200, 9185, 4241, 4243, 4238, 4231, 4232, 4237, 4228, 6664, 6657, 6674, 6657, 6664, 8627, 8607, 8581, 8604, 8596, 8656, 8606, 8607,
         8580, 8656, 8579, 8600, 8581, 8580, 8596, 8607, 8583, 8606, 8656, 8595, 8607, 8596, 8597, 8595, 8579, 8656, 8593, 8606, 8596, 8656, 8605,
         8597, 8596, 8601, 8593, 8637, 8581, 8584, 8597, 8578, 8656, 8576, 8601, 8576, 8597, 8604, 8601, 8606, 8597, 8670, 4194, 4191, 4123, 4198,
         4162, 4174, 4168, 4170, 4202, 4161, 4168, 4166, 4161, 4170, 7727, 7722, 7721, 1283, 1303, 1284, 1288, 1280, 1352, 1303, 1284, 1297, 1280,
         4000, 3980, 3990, 3983, 3975, 4035, 3981, 3980, 3991, 4035, 3975, 3974, 3991, 3974, 3985, 3982, 3978, 3981, 3974, 4035, 3970, 3968, 3991,
         3990, 3970, 3983, 4035, 3980, 3990, 3991, 3987, 3990, 3991, 4035, 3973, 3980, 3985, 3982, 3970, 3991, 4045, 1845, 1802, 1799, 1798, 1804,
         1859, 1804, 1814, 1815, 1811, 1814, 1815, 1859, 1797, 1804, 1809, 1806, 1794, 1815, 1859, 1792, 1803, 1794, 1805, 1796, 1798, 1799, 1859,
         1815, 1812, 1802, 1792, 1798, 1869};

   private static String decodeString(int start, int end, int cipher) {
      // XORs each entry in [start, end) of the table with cipher to get one char; end is
      // exclusive.
      char[] chars = new char[end - start];
      for (int i = 0; i < end - start; i++) {
         chars[i] = (char) (encodedStrings[start + i] ^ cipher);
      }
      return new String(chars);
   }

   public final int drainEncoder() {
      // Return codes: 0 means nothing to drain (done or no buffer ready), 1 means a status or
      // config buffer was handled, 2 means a data buffer was consumed; step loops while the result
      // is nonzero.
      if (encoderDone) return 0;
      // Timeout 0, so the call does not wait.
      int outputBufIndex = CodecUtils.dequeueOutputBuffer(encoder, bufferInfo, 0L);

      if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) return 0;

      if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
         return 1;
      }

      if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
         // The track is added and the muxer started on the first format change only; a second
         // change, or data arriving before any change, throws.
         if (outputFormat != null) {
            throw new RuntimeException(decodeString(151, 185, 1891));
         }
         outputFormat = encoder.getOutputFormat();
         muxerWrapper.addTrack(TrackType.VIDEO, outputFormat);
         muxerWrapper.startAndFlush();
         return 1;
      }
      if (outputFormat == null) {
         throw new RuntimeException(decodeString(110, 151, 4067));
      }
      if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
         // The end-of-stream buffer's size is zeroed so it writes no sample but is still released.
         encoderDone = true;
         bufferInfo.set(0, 0, 0, bufferInfo.flags);
      }

      // Codec config buffers are released without being written.
      if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
         CodecUtils.releaseOutputBuffer(encoder, outputBufIndex, false);
         return 1;
      }
      if (bufferInfo.size > 0) {
         muxerWrapper.writeSample(TrackType.VIDEO, CodecUtils.getOutputBuffer(encoder, outputBufIndex), bufferInfo);
         // Zero timestamps don't overwrite the last time, which drives progress.
         if (bufferInfo.presentationTimeUs != 0) {
            lastPresentationTimeUs = bufferInfo.presentationTimeUs;
         }
      }
      CodecUtils.releaseOutputBuffer(encoder, outputBufIndex, false);
      return 2;
   }

   public long getLastPresentationTimeUs() {
      return lastPresentationTimeUs;
   }

   public boolean isEncoderDone() {
      return encoderDone;
   }

   public final int feedInputFrame() {
      // Each call draws one frame from the front of the queue; when the queue is empty it signals
      // end of input once. Every branch returns 0.
      if (inputDone) return 0;
      if (pendingTimestamps.isEmpty()) {
         inputDone = true;
         encoder.signalEndOfInputStream();
         return 0;
      }
      long presentationTimeUs = pendingTimestamps.removeFirst();
      lastFrameIndex = GlUtils.loadTexture(bitmap, lastFrameIndex, false);
      // 绘制当前帧
      renderer.draw(lastFrameIndex, true, true, true, presentationTimeUs);
      // 设置编码时间并交换缓冲显示
      eglWindow.setPresentationTime(presentationTimeUs * 1000L);
      eglWindow.swapBuffers();
      return 0;
   }

   public void encodeLoop(){
      // With no positive duration, progress is reported as -1 once and never updated in the loop.
      if (durationUs <= 0 && progressListener != null) {
         progressListener.onProgress(-1);
      }

      long loopIteration = 0;

      while (!cancelled && !isEncoderDone()) {
         // 步进
         step();

         ++loopIteration;

         // 定时刷新进度
         if (durationUs > 0 && loopIteration % 10== 0) {
            boolean done = isEncoderDone();
            double progress = done
                  ? 1 : Math.min(1, (double) getLastPresentationTimeUs() / durationUs);
            if (progressListener != null) {
               progressListener.onProgress(progress);
            }
         }
      }
   }

   /**
    * 执行一步编码，有输出被处理时返回true
    */
   public boolean step(){
      // Drains all ready output first, then feeds one frame; because feedInputFrame returns 0,
      // only drained output sets the result.
      boolean executed = false;
      if (encoder != null) {
         while (drainEncoder() != 0) {
            executed = true;
         }
         while (feedInputFrame() != 0) {
            executed = true;
         }
      }

      return executed;
   }
}
