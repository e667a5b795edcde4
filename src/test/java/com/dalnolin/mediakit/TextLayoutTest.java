/*
 * Robolectric tests, run with native graphics, for two parts of the text pipeline. The first
 * checks that a two-line text item lays out into a non-empty bitmap with per-character boxes. The
 * second checks that seeking a text frame source sets its position and how far its animation has
 * run.
 */
package com.dalnolin.mediakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalnolin.mediakit.render.models.TextItem;
import com.dalnolin.mediakit.text.TextConfig;
import com.dalnolin.mediakit.text.TextFrameSource;
import com.dalnolin.mediakit.textanimation.TextLayout;
import com.dalnolin.mediakit.textanimation.TextLayoutBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextLayoutTest {

    @Test
    public void layoutMakesABitmapWithOneBoxPerCharacterOnEveryLine() {
        TextItem item = new TextItem.Builder().setText("ab\ncd").setSize(40).build();
        TextLayout layout = new TextLayoutBuilder(item).build();
        assertNotNull(layout.getBitmap());
        assertTrue(layout.getBitmap().getWidth() > 0);
        // The assertions read this array as four floats per character, in text order, with the
        // left edge, the top and the right edge at offsets 0, 1 and 2. The newline gets no slot,
        // so 'c' is the third box, starting at index 8.
        float[] boxes = layout.getTextOrigin();
        // a, b on the first line, c, d on the second: the second line's boxes follow the first's.
        float lineOneTop = boxes[1];
        assertTrue(boxes[4 + 2] > boxes[4]);
        assertEquals(lineOneTop, boxes[4 + 1], 0f);
        assertTrue(boxes[8 + 1] > lineOneTop);
        assertTrue(boxes[12 + 2] > boxes[12]);
    }

    @Test
    public void seekingPutsTheTextAnimationAtThatShareOfItsLength() {
        TextConfig config = new TextConfig.TextConfigBuilder().setText("ab").setAnimationDurationMs(2000)
                .setStartPositionUs(0).setEndPositionUs(5_000_000).build();
        TextFrameSource source = new TextFrameSource(RuntimeEnvironment.getApplication(), config);
        source.seekTo(500_000);
        // Positions are in microseconds and the animation length is in milliseconds: 500_000 µs is
        // 0.5 s, and 0.5 s of a 2000 ms animation gives 0.25.
        assertEquals(0.25f, source.progress, 1e-6f);
        assertEquals(500_000, source.position);
    }
}
