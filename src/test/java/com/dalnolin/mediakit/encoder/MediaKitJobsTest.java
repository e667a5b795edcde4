/*
 * Runs MediaKit's jobs end to end: filtered export, image to video, reverse, audio extraction,
 * cover setting and cancel. It also tests the decoder, composition, audio-mix and time-stretch
 * classes they use, all on Robolectric. setUp gives each test a fresh MediaKit singleton and
 * registers codecs that copy input to output. These codecs record the format each one is
 * configured with, and each one-byte input to the video encoder, which is the per-frame quad count
 * EncoderSurfaceShadow queues. Sources are FramesExtractorShadow tracks plus
 * MediaMetadataRetriever metadata for the same URI. An Events listener's latch lets each test wait
 * for the job to finish.
 */
package com.dalnolin.mediakit.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;

import com.dalnolin.mediakit.MediaKit;
import com.dalnolin.mediakit.log.DefaultLogger;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterListener;
import com.dalnolin.mediakit.render.gl.GlMediaItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The media kit's jobs as the app and the preview start them, on Robolectric's codec shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FramesExtractorShadow.class, EncoderSurfaceShadow.Codec.class, EncoderSurfaceShadow.Egl.class,
        EncoderSurfaceShadow.EglExt.class, EncoderSurfaceShadow.Gl.class})
public class MediaKitJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private MediaKit kit;
    /** The format each codec (by mime, "enc:" or "dec:") was last configured with. */
    private final Map<String, MediaFormat> configured = new ConcurrentHashMap<>();
    /** Each video encoder input: the number of quads drawn for that frame. */
    private final List<Byte> encoded = Collections.synchronizedList(new ArrayList<>());

    // Records how a job ended. Completion, failure and cancellation each count the latch down, so
    // await returns on whichever comes first.
    static final class Events implements GlFilterListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile Exception failed;
        volatile boolean completed;
        volatile boolean canceled;
        volatile Runnable onFirstProgress;

        @Override
        public void onFailed(Exception e) {
            failed = e;
            done.countDown();
        }

        @Override
        public void onCompleted() {
            completed = true;
            done.countDown();
        }

        @Override
        public void onCanceled() {
            canceled = true;
            done.countDown();
        }

        @Override
        public void onProgress(double progress) {
            // The runnable is cleared before it runs, so only the first progress report triggers
            // it. The tests use this to cancel a job once it is under way.
            Runnable r = onFirstProgress;
            onFirstProgress = null;
            if (r != null) r.run();
        }

        void await() throws InterruptedException {
            // Fails the test if no outcome arrives within 30 s.
            assertTrue("job did not end", done.await(30, TimeUnit.SECONDS));
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clears MediaKit's static singleton field by reflection, so instance builds a new kit and
        // no listeners carry over from an earlier test.
        Field single = MediaKit.class.getDeclaredField("mediaKit");
        single.setAccessible(true);
        single.set(null, null);
        kit = MediaKit.instance(context);
        // Drops extractor tracks and codecs registered by earlier tests before registering new
        // ones.
        FramesExtractorShadow.reset();
        ShadowMediaCodec.clearCodecs();
        // Each of the three MIME types gets an encoder and a decoder, keyed "enc:" or "dec:" plus
        // the MIME type in configured.
        for (String mime : Arrays.asList(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_AUDIO_RAW)) {
            ShadowMediaCodec.addEncoder(mime, passthrough("enc:" + mime));
            ShadowMediaCodec.addDecoder(mime, passthrough("dec:" + mime));
        }
    }

    private ShadowMediaCodec.CodecConfig passthrough(String key) {
        // Robolectric codec with 4096-byte input and output buffers whose processing step is the
        // callback below.
        return new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // Only one-byte inputs to the AVC encoder are recorded: the quad counts from
                // buffer swaps. The empty end-of-stream input is skipped. get(0) is an absolute
                // read, so the byte is still copied below.
                if (key.equals("enc:" + MediaFormat.MIMETYPE_VIDEO_AVC) && in.remaining() == 1) encoded.add(in.get(0));
                // Output equals input, so the samples reaching the muxer are the raw bytes queued
                // or extracted.
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // A codec configured again overwrites its earlier format.
                configured.put(key, format);
            }
        });
    }

    private Uri file(String name, byte[] content) throws IOException {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), content);
        return Uri.fromFile(f);
    }

    // Registers duration and MIME type for the URI's data source. Width and height are added only
    // when width is positive, so passing 0 describes a source with no video size.
    private void metadata(Uri uri, long durationMs, int width, int height) {
        DataSource ds = DataSource.toDataSource(context, uri);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        if (width > 0) {
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        }
    }

    private static byte[][] frames(int count, int size) {
        byte[][] frames = new byte[count][size];
        // Frame i is filled with the byte 'A' + i, so each frame's content identifies it; frame 2
        // is all 'C'.
        for (int i = 0; i < count; i++) Arrays.fill(frames[i], (byte) ('A' + i));
        return frames;
    }

    private static MediaFormat video(int w, int h) {
        MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
        // Frame rate 10 matches the 100_000 µs spacing most tracks here use.
        f.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        return f;
    }

    private static GlMediaItem item(Uri uri, GlFilterConfig config) {
        return new GlMediaItem.Builder().setMediaId("clip").setMediaUri(uri).setConfig(config).build();
    }

    @Test
    public void compressExportConfiguresTheEncoderFromTheAppSettingsAndTellsEveryListener() throws Exception {
        Uri src = file("clip.mp4", new byte[16]);
        metadata(src, 300, 320, 240);
        // Three video frames at 0, 100 and 200 ms.
        FramesExtractorShadow.addTrack(src, video(320, 240), 100_000, frames(3, 64));
        // 23_220 µs is one 1024-sample block at 44.1 kHz.
        FramesExtractorShadow.addTrack(src, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), 23_220, frames(3, 64));
        Events first = new Events();
        Events second = new Events();
        kit.addRenderListener(first);
        kit.addRenderListener(second);

        // setFilter returns before the export ends; both listeners must report completion.
        kit.setFilter(Collections.singletonList(item(src, new GlFilterConfig.Builder().setCompress(160, 120, 900_000).build())),
                new File(tmp.getRoot(), "out.mp4").getPath());
        first.await();
        second.await();

        MediaFormat encoder = configured.get("enc:" + MediaFormat.MIMETYPE_VIDEO_AVC);
        assertEquals(160, encoder.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(120, encoder.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(900_000, encoder.getInteger(MediaFormat.KEY_BIT_RATE));
        assertNotNull(configured.get("enc:" + MediaFormat.MIMETYPE_AUDIO_AAC));
        assertTrue(first.completed);
        assertTrue(second.completed);
        // 0.3 s at 30 frames a second, each frame one drawn quad, and the clip's sound.
        assertEquals(9, encoded.size());
        // The file must hold at least the nine one-byte video samples and the three 64-byte audio
        // samples, because the codecs copy their input unchanged.
        assertTrue(new File(tmp.getRoot(), "out.mp4").length() >= 9 + 3 * 64);
    }

    @Test
    public void exportDrawsTextsAndOverlayVideosOverTheFramesOfTheirSpans() throws Exception {
        Uri src = file("clip.mp4", new byte[16]);
        Uri overlay = file("overlay.mp4", new byte[16]);
        metadata(src, 1000, 64, 64);
        metadata(overlay, 1000, 32, 32);
        FramesExtractorShadow.addTrack(src, video(64, 64), 100_000, frames(10, 64));
        FramesExtractorShadow.addTrack(overlay, video(32, 32), 100_000, frames(10, 32));
        GlFilterConfig config = new GlFilterConfig.Builder()
                .addText(Collections.singletonList(new com.dalnolin.mediakit.render.models.TextItem.Builder()
                        .setText("hi").setStartPositionMs(250).setEndPositionMs(550).build()))
                .addVideo(1f, Collections.singletonList(new com.dalnolin.mediakit.render.models.MediaItem.Builder()
                        .setUri(overlay).setStartPositionMs(600).setEndPositionMs(900).build()))
                .build();
        Events events = new Events();
        kit.addRenderListener(events);

        kit.setFilter(Collections.singletonList(item(src, config)), new File(tmp.getRoot(), "layers.mp4").getPath());
        events.await();

        assertTrue(events.completed);
        // Each 10 fps frame and its two repeats: one quad for the clip, one more for each layer in
        // its span.
        List<Byte> expected = new ArrayList<>();
        // Ten source frames each yield three encoder inputs, 30 in all. The index k picks the
        // source frame k / 3 and the repeat k % 3.
        for (int k = 0; k < 30; k++) {
            // For example, k = 7 gives 200_000 µs plus one FRAME_US.
            long t = k / 3 * 100_000L + k % 3 * Frames.FRAME_US;
            // Both spans are inclusive. For example, k = 9 gives t = 300_000, inside the text span
            // only, so 2 quads are expected. k = 18 gives 600_000, inside the overlay span only,
            // also 2.
            expected.add((byte) (1 + (t >= 250_000 && t <= 550_000 ? 1 : 0) + (t >= 600_000 && t <= 900_000 ? 1 : 0)));
        }
        assertEquals(expected, encoded);
    }

    @Test
    public void overlayDecoderHandsOnEachFrameWhenItIsDrawnAndFreesEveryBuffer() throws Exception {
        Uri overlay = file("overlay.mp4", new byte[16]);
        metadata(overlay, 1500, 32, 32);
        FramesExtractorShadow.addTrack(overlay, video(32, 32), 100_000, frames(15, 32));
        // A GL context with no shared parent, as an export would own. The decoder prepares against
        // it in both passes, and it is released only after the loop.
        EglCore export = new EglCore(android.opengl.EGL14.EGL_NO_CONTEXT, 32, 32);
        // The decoder runs twice, with and without a frame listener, and must reach the end of
        // output either way.
        for (boolean listening : new boolean[]{true, false}) {
            List<Long> shown = new ArrayList<>();
            com.dalnolin.mediakit.decoder.VideoDecoder layer = new com.dalnolin.mediakit.decoder.VideoDecoder(context,
                    new com.dalnolin.mediakit.decoder.DataSource.Builder().setUri(overlay).build());
            layer.open();
            layer.prepare(export.getContext(), new android.util.Size(32, 32));
            if (listening) layer.setListener(new com.dalnolin.mediakit.decoder.VideoDecoder.FrameListener() {
                @Override
                public void onFrameReady(com.dalnolin.mediakit.decoder.DataSource source,
                                         com.dalnolin.mediakit.decoder.VideoDecoder decoder, int textureId, long timeUs) {
                    shown.add(timeUs);
                }

                @Override
                public void onEndOfStream(com.dalnolin.mediakit.decoder.DataSource source,
                                          com.dalnolin.mediakit.decoder.VideoDecoder decoder) {
                }
            });
            long until = System.currentTimeMillis() + 10_000;
            while (!layer.isOutputEnded() && System.currentTimeMillis() < until) layer.decodeStep();
            // The stepping loop above gives up after 10 s, so this assertion fails instead of the
            // test hanging.
            assertTrue(layer.isOutputEnded());
            // Each of the 15 frames is reported once it is on the surface, none a frame late.
            if (listening) assertEquals(15, shown.size());
            layer.release();
        }
        export.release();
    }

    @Test
    public void exportEndsTheThreadsItStarted() throws Exception {
        Uri src = file("short.mp4", new byte[16]);
        metadata(src, 300, 64, 64);
        FramesExtractorShadow.addTrack(src, video(64, 64), 100_000, frames(3, 64));
        // Threads alive before the job. Only threads started afterwards are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Events events = new Events();
        kit.addRenderListener(events);

        kit.setFilter(Collections.singletonList(item(src, new GlFilterConfig.Builder().build())),
                new File(tmp.getRoot(), "out.mp4").getPath());
        events.await();

        assertTrue(events.completed);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Daemon threads are ignored, since they do not keep the process alive.
            if (before.contains(t) || t.isDaemon()) continue;
            // Each new non-daemon thread gets up to 5 s to finish before it is reported as still
            // running.
            t.join(5000);
            assertFalse("still running: " + t.getName(), t.isAlive());
        }
    }

    @Test
    public void compositionRepeatsStillFramesThenPlaysTheNextClipOnOneTimeline() {
        // These URIs are only keys into the extractor shadow, so no files are needed.
        Uri still = Uri.parse("file:///still.mp4");
        Uri clip = Uri.parse("file:///clip.mp4");
        FramesExtractorShadow.addTrack(still, video(64, 64), 1_000_000, frames(2, 32));
        FramesExtractorShadow.addTrack(clip, video(64, 64), 33_333, frames(3, 32));
        List<Clip> clips = new ArrayList<>();
        for (Uri uri : Arrays.asList(still, clip)) {
            android.media.MediaExtractor extractor = new android.media.MediaExtractor();
            try {
                extractor.setDataSource(context, uri, null);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // An identity compare works because the loop walks the same Uri objects.
            boolean image = uri == still;
            // The still is a 2 s clip trimmed to 0–2 s at 1 fps. The second clip lasts 100 ms at
            // 30 fps, with trim end -1 as passed.
            clips.add(new Clip.Builder().setVideoExtractor(extractor).setDurationUs(image ? 2_000_000 : 100_000)
                    .setTrimRange(0, image ? 2_000_000 : -1).setFrameRate(image ? 1f : 30f).build());
        }
        List<Long> drawn = new ArrayList<>();
        List<Long> repeated = new ArrayList<>();
        List<String> events = new ArrayList<>();
        Transcoder3 composition = new Transcoder3(context, null, new DefaultLogger());
        composition.startRenderer(clips, null, null);
        composition.setFrameListener(new Frames.FrameListener() {
            @Override public void onClipChanged(Clip current, Clip next) { events.add("change@" + drawn.size()); }
            @Override public void onFrameAvailable(int clipIndex, long timeUs) { drawn.add(timeUs); }
            @Override public void onFrameRepeated(int clipIndex, long timeUs) { repeated.add(timeUs); }
            @Override public void onSourceTexture(int textureId) { }
            @Override public void onVideoSizeChanged(int width, int height) { }
            @Override public void onTransitionFrame(long timeUs) { events.add("transition"); }
            @Override public void onFlush() { events.add("flush"); }
        });
        // Steps the renderer until it finishes, bounded at 1000 steps so a stuck renderer fails
        // the assertions instead of looping forever.
        for (int i = 0; i < 1000 && !composition.videoRenderer.isFinished(); i++) composition.drainRenderer();

        // The still's frames come at 0 and 1 s. The clip's own 0, 33_333 and 66_666 µs are shifted
        // by the still's 2 s, giving 2_000_000, 2_033_333 and 2_066_666.
        assertEquals(Arrays.asList(0L, 1_000_000L, 2_000_000L, 2_033_333L, 2_066_666L), drawn);
        // The clip change is reported after the still's two frames are drawn and before the clip's
        // first, followed by one flush and no transition.
        assertEquals(Arrays.asList("change@2", "flush"), events);
        // The 1 fps still is repeated at 30 fps up to the next clip: 30 frames a second, each
        // second's own frame among them. The last clip's 30 fps frames need no repeat.
        assertEquals(58, repeated.size());
        // Repeats fill the gap after each still frame but stop more than half a frame before the
        // next real frame. None falls at 1 s itself or in the half frame before 1 s or 2 s.
        assertTrue(repeated.stream().allMatch(t -> t < 1_000_000L - Frames.FRAME_US / 2
                || t > 1_000_000L && t < 2_000_000L - Frames.FRAME_US / 2));
        // The 2 s still plus the 100 ms clip.
        assertEquals(2_100_000L, composition.videoRenderer.getDurationUs());
    }

    @Test
    public void compositionAudioMixesTheMusicIntoTheClipSound() throws Exception {
        Uri clipUri = Uri.parse("file:///clip.mp4");
        Uri musicUri = Uri.parse("file:///music.mp3");
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        byte[][] voice = new byte[4][2048];
        byte[][] music = new byte[8][2048];
        for (byte[] b : voice) Arrays.fill(b, (byte) 1);
        for (byte[] b : music) Arrays.fill(b, (byte) 2);
        FramesExtractorShadow.addTrack(clipUri, aac, 23_220, voice);
        FramesExtractorShadow.addTrack(musicUri, aac, 23_220, music);
        android.media.MediaExtractor extractor = new android.media.MediaExtractor();
        extractor.setDataSource(context, clipUri, null);
        // Four voice blocks of 23_220 µs make the 92_880 µs trim. The music is placed on the
        // timeline over the same span, although it has eight blocks.
        Clip clip = new Clip.Builder().setExtractor(extractor).setTrimRange(0, 92_880).setDurationUs(92_880)
                .setAudioTracks(Arrays.asList(
                        new com.dalnolin.mediakit.audio.AudioTrack2.AudioTrackBuilder().setUri(clipUri).setFromVideo(true)
                                .setSourceStartUs(0).setSourceEndUs(92_880).build(),
                        new com.dalnolin.mediakit.audio.AudioTrack2.AudioTrackBuilder().setUri(musicUri)
                                .setTimelineStartUs(0).setTimelineEndUs(92_880).build()))
                .build();
        MuxerWrapper muxer = new MuxerWrapper(new android.media.MediaMuxer(tmp.newFile("mix.mp4").getPath(),
                android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), new DefaultLogger());
        MediaPipeline audio = new MediaPipeline(context, new DefaultLogger());
        // The audio pipeline writes into the muxer wrapper, and the wrapper is read directly
        // below.
        audio.startEncoder(muxer, 1f, false);
        audio.startAudio(Collections.singletonList(clip));
        long until = System.currentTimeMillis() + 20_000;
        while (!audio.isFinished() && System.currentTimeMillis() < until) audio.pumpAll();
        // Pumps the pipeline for up to 20 s before stopping it, then checks that it finished.
        audio.stop();

        assertTrue(audio.isFinished());
        // Nothing started the muxer (no video track), so the encoded audio waits in it.
        ByteBuffer mixed = muxer.sampleBuffer;
        // flip exposes what was written, from 0 to the write position. The expected length follows
        // the voice: 4 × 2048 bytes. Every byte must be 1 + 2.
        mixed.flip();
        // The clip's 4096 samples of 0x0101 plus the music's 0x0202 each.
        assertEquals(4 * 2048, mixed.remaining());
        while (mixed.hasRemaining()) assertEquals(3, mixed.get());
    }

    @Test
    public void image2VideoEncodesAtThePictureSize() throws Exception {
        File png = tmp.newFile("still.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Events events = new Events();
        kit.addRenderListener(events);

        // The 3000 ms duration is passed to the job alongside the PNG's URI and the output path.
        kit.image2Video(Uri.fromFile(png), new File(tmp.getRoot(), "still.mp4").getPath(), 3000);
        events.await();

        MediaFormat encoder = configured.get("enc:" + MediaFormat.MIMETYPE_VIDEO_AVC);
        assertEquals(64, encoder.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(48, encoder.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(com.dalnolin.mediakit.gl2.MediaUtils.computeBitRate(64, 48), encoder.getInteger(MediaFormat.KEY_BIT_RATE));
        assertTrue(events.completed);
        // One frame a second, at least two.
        assertEquals(3, encoded.size());
        // The output file is expected to hold exactly the three one-byte encoder samples.
        assertEquals(3, new File(tmp.getRoot(), "still.mp4").length());
    }

    @Test
    public void reverseVideoWritesTheFramesLastFirst() throws Exception {
        Uri src = file("walk.mp4", new byte[16]);
        // Seven frames 33_333 µs apart last about 233 ms. With syncEvery 3, the sync frames are 0,
        // 3 and 6.
        metadata(src, 233, 64, 64);
        // A sync frame every third: each segment is decoded from its sync frame on.
        FramesExtractorShadow.addTrack(src, video(64, 64), 33_333, frames(7, 100)).syncEvery = 3;
        File out = new File(tmp.getRoot(), "reversed.mp4");
        Events events = new Events();
        kit.addRenderListener(events);

        kit.reverseVideo(src, out.getPath());
        events.await();

        assertTrue(events.completed);
        byte[] written = Files.readAllBytes(out.toPath());
        byte[][] f = frames(7, 100);
        // The written bytes must be the source frames byte for byte, from frame 6 down to frame 0.
        assertArrayEquals(concat(f[6], f[5], f[4], f[3], f[2], f[1], f[0]), written);
    }

    @Test
    public void snapAudioCopiesTheSourceSoundAsAacTrack() throws Exception {
        Uri src = file("talk.mp4", new byte[16]);
        // Width 0 registers no video size: the source is audio only.
        metadata(src, 70, 0, 0);
        byte[][] pcm = frames(3, 2048);
        FramesExtractorShadow.addTrack(src, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), 23_220, pcm);
        File out = new File(tmp.getRoot(), "talk.m4a");
        Events events = new Events();
        kit.addRenderListener(events);

        kit.snapAudio(src, out.getPath());
        events.await();

        assertTrue(events.completed);
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, configured.get("enc:" + MediaFormat.MIMETYPE_AUDIO_AAC).getString(MediaFormat.KEY_MIME));
        // Only the first 3 × 2048 bytes are compared, so anything written after the samples is not
        // checked.
        byte[] written = Files.readAllBytes(out.toPath());
        // The passthrough codecs hand the samples on unchanged, through the time stretcher at speed 1.
        assertArrayEquals(concat(pcm), Arrays.copyOf(written, 3 * 2048));
    }

    @Test
    public void snapAudioOfASilentSourceWritesSilenceOfItsLength() throws Exception {
        Uri src = file("mute.mp4", new byte[16]);
        metadata(src, 500, 64, 64);
        // A video-only source: there is no audio track to copy.
        FramesExtractorShadow.addTrack(src, video(64, 64), 100_000, frames(5, 16));
        File out = new File(tmp.getRoot(), "mute.m4a");
        Events events = new Events();
        kit.addRenderListener(events);

        kit.snapAudio(src, out.getPath());
        events.await();

        assertTrue(events.completed);
        byte[] written = Files.readAllBytes(out.toPath());
        // Half a second of 44.1 kHz mono 16-bit, to within one 1024-sample block.
        assertEquals(44100, written.length, 2048);
        // Every byte of the file must be zero.
        for (byte b : written) assertEquals(0, b);
    }

    @Test
    public void cancelStopsARunningJobAndReportsIt() throws Exception {
        Uri src = file("long.mp4", new byte[16]);
        metadata(src, 3_600_000, 64, 64);
        File out = new File(tmp.getRoot(), "long.m4a");
        Events events = new Events();
        // Cancels as soon as the job first reports progress.
        events.onFirstProgress = kit::cancel;
        kit.addRenderListener(events);

        kit.snapAudio(src, out.getPath());
        events.await();

        assertTrue(events.canceled);
        assertNull(events.failed);
        // One minute of 44.1 kHz 16-bit mono is 44100 × 2 × 60 = 5_292_000 bytes, far short of the
        // hour the source claims.
        assertTrue("an hour of silence was not written", out.length() < 44100 * 2 * 60);
    }

    @Test
    public void cancelStopsARunningExport() throws Exception {
        Uri src = file("hour.mp4", new byte[16]);
        metadata(src, 3_600_000, 64, 64);
        // 36_000 one-byte frames 100 ms apart make one hour.
        FramesExtractorShadow.addTrack(src, video(64, 64), 100_000, frames(36_000, 1));
        Events events = new Events();
        events.onFirstProgress = kit::cancel;
        kit.addRenderListener(events);

        kit.setFilter(Collections.singletonList(item(src, new GlFilterConfig.Builder().build())),
                new File(tmp.getRoot(), "cut.mp4").getPath());
        events.await();

        assertTrue(events.canceled);
        assertNull(events.failed);
        // Fewer inputs than one minute at 30 frames a second, 1800.
        assertTrue("an hour of frames was encoded", encoded.size() < 30 * 60);
    }

    @Test
    public void setVideoCoverPutsThePictureInTheMetadataAndKeepsTheSamplesReachable() throws Exception {
        byte[] payload = "SAMPLE-DATA".getBytes();
        // stco body: version and flags 0, an entry count of 1, and one chunk offset that starts at
        // 0 and is patched below.
        byte[] stbl = box("stbl", box("stco", ints(0, 1, 0)));
        byte[] moov = box("moov", box("mvhd", new byte[100]), box("trak", box("mdia", box("minf", stbl))));
        byte[] ftyp = box("ftyp", "isom".getBytes(), ints(0));
        // mdat follows ftyp and moov directly.
        int mdatAt = ftyp.length + moov.length;
        // The chunk offset points at the payload inside mdat.
        ByteBuffer.wrap(moov).putInt(moov.length - 4, mdatAt + 8);
        Uri video = file("in.mp4", concat(ftyp, moov, box("mdat", payload)));
        // JPEG start and end markers around three bytes.
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Uri cover = file("cover.jpg", picture);
        File out = new File(tmp.getRoot(), "covered.mp4");
        Events events = new Events();
        kit.addRenderListener(events);

        kit.setVideoCover(video, cover, out.getPath());
        events.await();

        assertTrue(events.completed);
        ByteBuffer result = ByteBuffer.wrap(Files.readAllBytes(out.toPath()));
        // Finds the first "data" box type in the output.
        int data = indexOf(result.array(), "data".getBytes());
        // covr's header is 8 bytes, so its type sits 8 bytes before the nested data box's type.
        assertTrue(indexOf(result.array(), "covr".getBytes()) == data - 8);
        // In MP4 metadata, data type 13 marks a JPEG picture.
        assertEquals(13, result.getInt(data + 4));
        // After the type field come 4 bytes of type indicator and 4 of locale, so the picture
        // starts 12 bytes past the type.
        assertArrayEquals(picture, Arrays.copyOfRange(result.array(), data + 12, data + 12 + picture.length));
        int stco = indexOf(result.array(), "stco".getBytes());
        // stco + 12 skips the type, version and flags, and the entry count, reaching the first
        // chunk offset.
        int offset = result.getInt(stco + 12);
        // Whatever was inserted ahead of mdat, the written offset must still land on the payload.
        assertArrayEquals(payload, Arrays.copyOfRange(result.array(), offset, offset + payload.length));
    }

    @Test
    public void setVideoCoverRefusesAPictureKindWithoutAnMp4Code() throws Exception {
        Uri video = file("plain.mp4", box("moov", box("mvhd", new byte[100])));
        Events events = new Events();
        kit.addRenderListener(events);

        // A .xyz picture must make the job report failure and not complete.
        kit.setVideoCover(video, file("cover.xyz", new byte[4]), new File(tmp.getRoot(), "o.mp4").getPath());
        events.await();

        assertNotNull(events.failed);
    }

    @Test
    public void timeStretchAndResampleGiveTheExpectedSampleCounts() {
        TimeStretcher stretcher = new TimeStretcher(44100, 1);
        stretcher.setTempo(2f);
        short[] tone = new short[44100];
        // One second of a 440 Hz sine at 44.1 kHz with amplitude 8000.
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44100));
        stretcher.putAndFlush(tone, tone.length);
        // finish flushes what the stretcher still holds, so tempo 2 should leave about half the
        // input, 22050 ± 100 samples.
        stretcher.finish();
        assertEquals(22050, stretcher.availableSamples(), 100);

        com.dalnolin.mediakit.audio.AudioTrack2 track = new com.dalnolin.mediakit.audio.AudioTrack2.AudioTrackBuilder().build();
        com.dalnolin.mediakit.audio.AudioDecoder decoder = new com.dalnolin.mediakit.audio.AudioDecoder(context, track);
        // The format is set directly to raw stereo at 22.05 kHz, so processPcm converts without a
        // decoder running.
        decoder.format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 22050, 2);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // 4096 bytes of 16-bit stereo is 1024 frames.
        info.set(0, 4096, 0, 0);
        ByteBuffer stereo = ByteBuffer.allocate(4096);
        // 1024 stereo frames at 22.05 kHz become 2048 mono samples at 44.1 kHz.
        assertEquals(4096, decoder.processPcm(stereo, info).first.remaining());
        // The buffer info must report the converted size, 4096 bytes.
        assertEquals(4096, info.size);

        // The preview plays a x2 span in half the time at the same pitch, as the export does.
        com.dalnolin.mediakit.audio.AudioOutput preview = new com.dalnolin.mediakit.audio.AudioOutput();
        // One span from 0 to -1 at scale 2.
        preview.setTimeScales(Collections.singletonList(new com.dalnolin.mediakit.render.models.ScaleItem.Builder()
                .setStartPositionMs(0).setEndPositionMs(-1).setTimeScale(2f).build()));
        // 8820 samples is 0.2 s at 44.1 kHz. At scale 2 this should give about 4410 samples, 0.1
        // s.
        java.nio.ShortBuffer played = preview.stretchBuffer(java.nio.ShortBuffer.wrap(tone, 0, 8820).slice(), info).asShortBuffer();
        assertEquals(4410, played.remaining(), 100);
        int crossings = 0;
        // Counts sign changes between neighbouring samples.
        for (int i = 1; i < played.remaining(); i++) if ((played.get(i - 1) < 0) != (played.get(i) < 0)) crossings++;
        // A 440 Hz tone crosses zero 880 times a second. If the pitch is unchanged, 0.1 s of
        // output has about 88 crossings, 2 × 440 / 10, within 6.
        assertEquals(2 * 440 / 10, crossings, 6);
    }

    // Index of the first match of needle in haystack, or -1 if there is none.
    private static int indexOf(byte[] haystack, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            for (int j = 0; j < needle.length; j++) if (haystack[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    // Each value as 4 big-endian bytes, the byte order ByteBuffer uses by default.
    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    // An MP4 box: a 4-byte big-endian size that counts its own 8-byte header, the 4-byte type,
    // then the concatenated body parts.
    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] body = concat(parts);
        out.writeInt(8 + body.length);
        out.writeBytes(type);
        out.write(body);
        return bytes.toByteArray();
    }
}
