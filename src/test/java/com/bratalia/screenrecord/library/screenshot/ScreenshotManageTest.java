/*
 * Checks that ScreenshotManage calls its finish callback exactly once when asked for a screenshot
 * with no MediaProjection, once the main looper has run the posted work. It also checks that no
 * file appears at the requested path.
 */
package com.bratalia.screenrecord.library.screenshot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotManageTest {

    @Test
    public void screenshotWithoutProjectionStillFinishes() {
        AtomicInteger finished = new AtomicInteger();
        ScreenshotManage manage = ScreenshotManage.Companion.getInstance();
        manage.init(RuntimeEnvironment.getApplication(), finished::incrementAndGet);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");

        manage.startScreenShot(null, file.getPath());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, finished.get());
        assertEquals(false, file.exists());
    }
}
