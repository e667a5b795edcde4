/*
 * Drives GlMergeVideoView inside a Robolectric activity without real GL. setUp writes a small file
 * and registers its duration and size with the shadow metadata retriever. Each test then calls the
 * renderer's GL and player callbacks itself and reads private fields by reflection. The tests
 * cover playback controls and player errors, durations derived from clip ranges and speed, seeking
 * past a header item, a text frame source stepped by hand, the fit-mode placement matrix seen
 * through MatrixRecorder, and a full export through MediaKit with shadowed codecs and extractor.
 */
package com.dalnolin.mediakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Looper;
import android.util.Size;
import android.widget.FrameLayout;

import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterListener;
import com.dalnolin.mediakit.encoder.FrameRenderer;
import com.dalnolin.mediakit.encoder.EncoderSurfaceShadow;
import com.dalnolin.mediakit.encoder.FramesExtractorShadow;
import com.dalnolin.mediakit.encoder.MediaExporter;
import com.dalnolin.mediakit.render.gl.GlMediaItem;
import com.dalnolin.mediakit.render.gl.GlMergeVideoView;
import com.dalnolin.mediakit.render.models.ScaleItem;
import com.dalnolin.mediakit.render.models.TextItem;
import com.dalnolin.mediakit.decoder.VideoDecoder;
import com.dalnolin.mediakit.decoder.VideoTrackPlayer;
import com.dalnolin.mediakit.text.TextFrameSource;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * GL never renders here, so the test drives the renderer's calls itself (surface created, frames,
 * player events) the way the GL thread and ExoPlayer would.
 */
@RunWith(RobolectricTestRunner.class)
public class GlMergeVideoViewTest {
    /**
     * setUp rebuilds the activity, view and file URI before each test.
     */
    private Activity activity;
    private GlMergeVideoView view;
    private Uri uri;

    @Before
    public void setUp() throws IOException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The file only has to exist: its 64 zero bytes are never parsed, because duration and
        // size come from the shadow metadata below.
        File file = new File(activity.getCacheDir(), "rec_1.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        uri = Uri.fromFile(file);
        // The metadata is keyed by a DataSource built from the same URI the view will open, so the
        // view's lookups find it.
        DataSource ds = DataSource.toDataSource(activity, uri);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        // The view is given a parent in the activity's content so it is attached. Removing it
        // later is what releases the player.
        FrameLayout root = new FrameLayout(activity);
        view = new GlMergeVideoView(activity);
        root.addView(view);
        activity.setContentView(root);
    }

    /** What the GL thread does when the surface comes: the renderer then opens the player. */
    private SimpleExoPlayer surfaceCreated() throws InterruptedException {
        // The renderer is private, so it is read by reflection to call its callbacks by hand.
        GlMergeVideoView.VideoDecoderRenderer renderer = ReflectionHelpers.getField(view, "renderer");
        renderer.onSurfaceCreated(null, null);
        // A portrait 1080x1920 surface is used, which the fit-mode test relies on.
        renderer.onSurfaceChanged(null, 1080, 1920);
        SimpleExoPlayer player = null;
        // The player appears asynchronously, so this polls up to 100 times at 20 ms (about 2 s),
        // idling the main looper each round, and fails if the player is still null.
        for (int i = 0; i < 100 && player == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            player = ReflectionHelpers.getField(view, "player");
        }
        assertNotNull(player);
        return player;
    }

    @Test
    public void playsARecordedFile() throws Exception {
        List<String> events = new ArrayList<>();
        view.setOnCompletionListener(mp -> events.add("completed"));
        view.setOnErrorListener((mp, what) -> events.add("error " + what));
        view.setVolume(1);
        view.setMediaSource(new GlMediaItem.Builder().setMediaId("rec_1").setMediaUri(uri).build());
        // The duration comes from the 8000 ms metadata before any surface or player exists.
        assertEquals(8000, view.getDuration("rec_1"));

        SimpleExoPlayer player = surfaceCreated();
        // The player's first media item must be the file given as the source.
        assertEquals(uri, player.getMediaItemAt(0).playbackProperties.uri);
        view.start();
        assertTrue(view.isPlaying());
        assertTrue(player.getPlayWhenReady());
        view.seekTo(3000);
        assertEquals(3000, view.getCurrentPosition());
        view.pause();
        assertFalse(view.isPlaying());
        assertFalse(player.getPlayWhenReady());

        GlMergeVideoView.VideoDecoderRenderer renderer = ReflectionHelpers.getField(view, "renderer");
        // A reported end of playback makes the completion listener add "completed" as the first
        // event.
        renderer.onPlaybackStateChanged(Player.STATE_ENDED);
        // A source error goes to the listener; an unexpected error reopens the player instead.
        renderer.onPlayerError(ExoPlaybackException.createForSource(new IOException("bad file")));
        renderer.onPlayerError(ExoPlaybackException.createForUnexpected(new RuntimeException()));
        // Exactly two events are expected: the completion and the source error. The unexpected
        // error adds none.
        assertEquals(2, events.size());
        assertEquals("error " + ExoPlaybackException.TYPE_SOURCE, events.get(1));

        // Closing the screen releases the player.
        ((FrameLayout) view.getParent()).removeView(view);
        assertEquals(null, ReflectionHelpers.getField(view, "player"));
    }

    @Test
    public void aClippedItemWithASpeedReportsItsPlayedLength() {
        // The clip runs from 200 to 800 ms, and one x2 speed segment runs from 0 to the end (-1).
        GlFilterConfig config = new GlFilterConfig.Builder().setClipRange(200, 800)
                .setTimeScale(Collections.singletonList(new ScaleItem.Builder().setStartPositionMs(0)
                        .setEndPositionMs(-1).setTimeScale(2).build())).build();
        view.setMediaSource(new GlMediaItem.Builder().setMediaId("rec_1").setMediaUri(uri).setConfig(config).build());
        // 600 ms of source at x2 play in 300 ms.
        assertEquals(300, view.getDuration("rec_1"));
        // With a single item, the total duration equals that item's duration.
        assertEquals(300, view.getDuration());
    }

    @Test
    public void aClipTakenOffGivesTheItemItsFullLengthBack() {
        view.setMediaSource(new GlMediaItem.Builder().setMediaId("rec_1").setMediaUri(uri)
                .setConfig(new GlFilterConfig.Builder().setClipRange(0, 600).build()).build());
        // A 0 to 600 ms clip shortens the 8000 ms file to 600.
        assertEquals(600, view.getDuration("rec_1"));
        // A config without a clip replaces the old one, so the length goes back to the metadata's
        // 8000 ms.
        view.setFilter("rec_1", new GlFilterConfig.Builder().build());
        assertEquals(8000, view.getDuration("rec_1"));
    }

    @Test
    public void seekingAnItemAddedBeforeAHeaderSeeksThatItem() throws Exception {
        // The list puts rec_1 first and the header second, but the player places the header at
        // index 0. Seeking rec_1 by id must therefore land on window 1, not on its list position
        // 0.
        view.setMediaSource(Arrays.asList(new GlMediaItem.Builder().setMediaId("rec_1").setMediaUri(uri).build(),
                new GlMediaItem.Builder().setMediaId("intro").setMediaUri(uri)
                        .setMediaType(GlMediaItem.GlMediaType.TYPE_HEADER).build()));
        SimpleExoPlayer player = surfaceCreated();
        assertEquals("intro", player.getMediaItemAt(0).mediaId);
        view.seekTo("rec_1", 1000);
        assertEquals(1, player.getCurrentWindowIndex());
    }

    @Test
    public void aTextLeftOpenEndedIsDrawnInThePreview() throws Exception {
        // The text has size 4 and a transform, but no end time.
        GlFilterConfig config = new GlFilterConfig.Builder().addText(Collections.singletonList(
                new TextItem.Builder().setText("hi").setSize(4).setTransform(1, 0, 0.5f, 0.5f, 0).build())).build();
        view.setMediaSource(new GlMediaItem.Builder().setMediaId("rec_1").setMediaUri(uri).setConfig(config).build());
        surfaceCreated();
        // The track player's own thread needs EGL10, which is not here: its text source is run by hand.
        VideoTrackPlayer tracks = ReflectionHelpers.getField(view, "videoTrackPlayer");
        // Releasing stops the track player's thread. Its pending list is then read and expected to
        // hold the text source first.
        tracks.release();
        List<VideoDecoder> sources = ReflectionHelpers.getField(tracks, "pending");
        TextFrameSource text = (TextFrameSource) sources.get(0);
        List<Long> frames = new ArrayList<>();
        // The source is prepared with no EGL context, at the surface's size.
        text.prepare(EGL14.EGL_NO_CONTEXT, new Size(1080, 1920));
        text.setListener(new VideoDecoder.FrameListener() {
            @Override
            public void onFrameReady(com.dalnolin.mediakit.decoder.DataSource source, VideoDecoder decoder, int textureId, long timeUs) {
                frames.add(timeUs);
            }

            @Override
            public void onEndOfStream(com.dalnolin.mediakit.decoder.DataSource source, VideoDecoder decoder) {
                frames.add(-1L);
            }
        });
        // The seek goes to 7.99 s, 10 ms before the 8000 ms end. The first step should emit that
        // frame and the second the end of stream.
        text.seekTo(7_990_000);
        text.decodeStep();
        text.decodeStep();
        // Drawn up to the clip's end, then ended.
        assertEquals(Arrays.asList(7_990_000L, -1L), frames);
    }

    /** Keeps the matrices the compositor hands to GL, the frame's placement first. */
    @Implements(GLES20.class)
    public static class MatrixRecorder extends ShadowGLES20 {
        /**
         * The list is static and shared across tests, so each test clears it before the draw it
         * inspects.
         */
        static final List<float[]> matrices = new ArrayList<>();

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            // The array is cloned so the recorded values stay as uploaded even if the caller
            // reuses its array.
            matrices.add(value.clone());
        }
    }

    @Test
    @Config(shadows = MatrixRecorder.class)
    public void fitModeFillsThePortraitScreenWithALandscapeFrame() throws Exception {
        view.setMediaSource(new GlMediaItem.Builder().setMediaId("rec_1").setMediaUri(uri)
                .setConfig(new GlFilterConfig.Builder().setFitMode(false).build()).build());
        surfaceCreated();
        FrameRenderer surface = ReflectionHelpers.getField(view, "surface");
        GlMergeVideoView.VideoDecoderRenderer renderer = ReflectionHelpers.getField(view, "renderer");
        // The GL thread is not running, so the frame arrival and the renderer's frameAvailable
        // flag are both set by hand before onDrawFrame.
        surface.onFrameAvailable(null);
        MatrixRecorder.matrices.clear();
        ((AtomicBoolean) ReflectionHelpers.getField(renderer, "frameAvailable")).set(true);
        renderer.onDrawFrame(null);
        // The 1280x720 frame's top-right corner: the height fills 1920, the width runs past 1080.
        float[] corner = new float[4];
        Matrix.multiplyMV(corner, 0, MatrixRecorder.matrices.get(0), 0, new float[]{1, 1, 0, 1}, 0);
        assertEquals(1f, corner[1], 1e-4);
        // Worked case: the height scales 720 to 1920, so the width becomes 1280 × 1920 / 720 ≈
        // 3413 px, and 3413 / 1080 ≈ 3.16 in clip-space x.
        assertEquals(1280 * 1920 / 720f / 1080, corner[0], 1e-3);
    }

    @Test
    @Config(shadows = {FramesExtractorShadow.class, EncoderSurfaceShadow.Codec.class, EncoderSurfaceShadow.Egl.class,
            EncoderSurfaceShadow.EglExt.class, EncoderSurfaceShadow.Gl.class})
    public void compressScreenPreviewsAndHandsItsConfigToMediaKit() throws Exception {
        // Registered codecs are cleared, then a passthrough encoder and decoder with 4096-byte
        // buffers, copying input to output, are added for AVC video, AAC audio and raw audio.
        ShadowMediaCodec.clearCodecs();
        for (String mime : new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_AUDIO_RAW}) {
            ShadowMediaCodec.CodecConfig passthrough = new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in));
            ShadowMediaCodec.addEncoder(mime, passthrough);
            ShadowMediaCodec.addDecoder(mime, passthrough);
        }
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        FramesExtractorShadow.reset();
        // 8 s of 1 fps video: the export repeats each frame to 30 a second.
        FramesExtractorShadow.addTrack(uri, video, 1_000_000, new byte[8][16]);
        // Built by constructor with only an id and a URI, so the item carries no config.
        GlMediaItem item = new GlMediaItem("rec_1", uri, null, null, null, null);
        view.setMediaSource(item);
        assertEquals(8000, view.getDuration("rec_1"));
        assertEquals(1280, view.getWidth("rec_1"));
        assertEquals(720, view.getHeight("rec_1"));

        // The export compresses to 640x360 at a bitrate of 1,000,000.
        GlFilterConfig config = new GlFilterConfig.Builder().setCompress(640, 360, 1_000_000).build();
        // The list is synchronized because the test polls it while the export runs.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        GlFilterListener listener = new GlFilterListener() {
            @Override
            public void onFailed(Exception e) {
                events.add("failed");
            }

            @Override
            public void onCompleted() {
                events.add("completed");
            }

            @Override
            public void onCanceled() {
                events.add("canceled");
            }

            @Override
            public void onProgress(double progress) {
            }
        };
        // MediaKit is obtained as an instance tied to the activity.
        MediaKit kit = MediaKit.instance(activity);
        kit.addRenderListener(listener);
        kit.setFilter(Collections.singletonList(new GlMediaItem.Builder().setMediaId("rec_1").setMediaUri(uri)
                .setConfig(config).build()), new File(activity.getCacheDir(), "out.mp4").getPath());
        MediaExporter exporter = ReflectionHelpers.getField(kit, "exporter");
        // The exporter must hold the very config object passed in, not a copy.
        assertSame(config, exporter.mediaItems.get(0).getConfig());
        // This polls up to 1000 times at 20 ms (about 20 s), idling the main looper, until any
        // listener event arrives.
        for (int i = 0; i < 1000 && events.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Collections.singletonList("completed"), events);
        // 8 s of 30 frames a second, one byte each here, and of 44.1 kHz mono silence (no sound track).
        assertTrue(new File(activity.getCacheDir(), "out.mp4").length() >= 8 * 30 + 8 * 44100 * 2);
        // The listener is removed so the shared MediaKit instance does not keep reporting to it in
        // later tests.
        kit.removeRenderListener(listener);
    }
}
