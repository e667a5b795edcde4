/*
 * Robolectric checks of RecordUtils.getVideoEncodeConfig. It turns three record-setting indexes
 * (resolution, orientation, frame rate), the device screen and the available AVC encoder into a
 * width, height, bitrate and frame rate. The xxhdpi qualifier triples the 360x640 dp size into
 * screen pixels. Each test first registers one fake encoder through addEncoder and then compares
 * formatted results.
 */
package com.bratalia.screenrecord.library;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.bratalia.screenrecord.library.recorder.ConfigVideoEncode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The encode configs for each choice of the record settings, on a 1080 x 1920 pixel screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class RecordUtilsTest {

    /**
     * Registers one Robolectric AVC encoder with surface input and High profile at level 5.2. It
     * accepts up to maxSide pixels on both axes and advertises bitrateRange under the
     * bitrate-range format key, so these values are the limits the config is sized against.
     */
    private static void addEncoder(int maxSide, String bitrateRange) {
        MediaFormat format = MediaFormat.createVideoFormat(RecordUtils.INSTANCE.getVIDEO_AVC(), maxSide, maxSide);
        format.setString("bitrate-range", bitrateRange);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
    }

    /**
     * Joins the chosen width, height, bitrate and frame rate into one string, so each case is a
     * single assertEquals. The three ints are the raw setting indexes.
     */
    private static String config(int resolution, int orientation, int fps) {
        ConfigVideoEncode c = RecordUtils.INSTANCE.getVideoEncodeConfig(RuntimeEnvironment.getApplication(), resolution, orientation, fps);
        return c.width + "x" + c.height + " " + c.bitrate + " " + c.framerate;
    }

    @Test
    public void eachResolutionKeepsTheScreenShapeWithItsBitrate() {
        addEncoder(1920, "1-10000000");
        // Resolution index 0 keeps the full screen at 8 Mbit/s, 1 gives 720 wide at 5 Mbit/s, and
        // 2 and 3 both use 4 Mbit/s. The frame rate is 60 for index 0.
        assertEquals("1080x1920 8000000 60", config(0, 0, 0));
        assertEquals("720x1280 5000000 60", config(1, 0, 0));
        assertEquals("540x960 4000000 60", config(2, 0, 0));
        assertEquals("478x852 4000000 60", config(3, 0, 0));
    }

    @Test
    public void orientationAndFrameRateChoices() {
        addEncoder(1920, "1-10000000");
        // Frame-rate indexes 1 to 4 give 50, 40, 30 and 25. The portrait and landscape constants
        // force the tall or the wide shape whatever the screen is.
        assertEquals("1080x1920 8000000 50", config(0, Configuration.ORIENTATION_PORTRAIT, 1));
        assertEquals("1920x1080 8000000 40", config(0, Configuration.ORIENTATION_LANDSCAPE, 2));
        assertEquals("720x1280 8000000 30", config(0, 7, 3));
        assertEquals("1080x1920 8000000 25", config(0, 0, 4));
    }

    @Test
    @Config(qualifiers = "+land")
    public void followingALandscapeScreenRecordsItWide() {
        addEncoder(1920, "1-10000000");
        assertEquals("1920x1080 8000000 60", config(0, 0, 0));
        assertEquals("1080x1920 8000000 60", config(0, Configuration.ORIENTATION_PORTRAIT, 0));
    }

    @Test
    public void encoderLimitCapsTheHeightAndABitrateOutsideItsRangeFallsBackTo5Mbps() {
        addEncoder(1280, "1-1000000");
        // 1080x1920 asked: the height is capped; no listed bitrate (2 to 12 Mbit/s) fits 1 Mbit/s.
        assertEquals("720x1280 5000000 60", config(0, 0, 0));
    }
}
