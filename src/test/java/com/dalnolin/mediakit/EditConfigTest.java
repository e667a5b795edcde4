/*
 * Checks that GlFilterConfig.Builder turns chained settings into a map keyed by GlFilterType, with
 * each value cast back to its EditItems type: a compress triple, a single transition, a look, a
 * text track, a speed track and a background index. The test reads entries back by key and checks
 * their order and contents. It then builds a second time from the same builder and checks that
 * each setter rejects a filter type of the wrong kind.
 */
package com.dalnolin.mediakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.dalnolin.mediakit.base.EditItems;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.render.models.ScaleItem;
import com.dalnolin.mediakit.render.models.TextItem;
import com.dalnolin.mediakit.render.text.GlTextAnimationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditConfigTest {

    @Test
    public void builderMakesTheConfigTheRendererAndExporterRead() {
        // This instance is kept so the text track can be checked to hold this very object
        // (assertSame), not an equal one.
        TextItem text = new TextItem.Builder().setText("Hi").setColor(Color.RED)
                .setAnimation(GlTextAnimationType.FAULT_TWINKLE).build();
        // The builder is kept in a variable so it can be built again and have its setters probed
        // after the first build.
        GlFilterConfig.Builder builder = new GlFilterConfig.Builder()
                .setCompress(1280, 720, 2_000_000)
                .setTransition(GlFilterType.TRANSITION_FADE)
                .setTransition(GlFilterType.TRANSITION_ZOOM)
                .setMagic(GlFilterType.MAGIC_PIXAR)
                .addText(Collections.singletonList(text))
                .setTimeScale(Arrays.asList(
                        new ScaleItem.Builder().setStartPositionMs(1000).setEndPositionMs(2000).setTimeScale(2f).build()))
                .setLiveground(3);
        GlFilterConfig config = builder.build();

        // The keys are copied into a list so their order can be checked by index: the background
        // key must come first even though setLiveground is the last call.
        List<GlFilterType> keys = new ArrayList<>(config.getConfigs().keySet());
        // The background comes first, and a second transition replaces the first.
        assertEquals(GlFilterType.EDITOR_BACKGROUND, keys.get(0));
        assertTrue(keys.contains(GlFilterType.TRANSITION_ZOOM));
        assertTrue(!keys.contains(GlFilterType.TRANSITION_FADE));
        // The 3 passed to setLiveground comes back as the index of the TextureBitmap stored under
        // EDITOR_BACKGROUND.
        assertEquals(3, ((EditItems.TextureBitmap) config.getConfigs().get(GlFilterType.EDITOR_BACKGROUND)).getIndex());
        // The first value of the triple is the width from setCompress(1280, 720, 2_000_000).
        EditItems.IntTriple compress = (EditItems.IntTriple) config.getConfigs().get(GlFilterType.EDITOR_COMPRESS);
        assertEquals(1280, compress.getFirst());
        assertSame(text, ((EditItems.TextTrack) config.getConfigs().get(GlFilterType.EDITOR_TEXT)).getItems().get(0));
        // Speed segments: the gaps around the given one are filled at normal speed.
        List<ScaleItem> scales = ((EditItems.ScaleTrack) config.getConfigs().get(GlFilterType.EDITOR_TIMESCALE)).getItems();
        // Worked case: the one x2 segment from 1000 to 2000 ms becomes three, namely a gap before
        // 1000, the given segment, and a tail after 2000 whose end is -1, as the next line checks.
        assertEquals(3, scales.size());
        assertEquals(-1, scales.get(2).getEndPositionMs());

        // A second build from the same builder keeps the background.
        assertTrue(builder.build().getConfigs().containsKey(GlFilterType.EDITOR_BACKGROUND));

        // Both calls come after build(), so the builder still validates: a transition type passed
        // to setMagic and a magic type passed to setTransition each throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> builder.setMagic(GlFilterType.TRANSITION_FADE));
        assertThrows(IllegalArgumentException.class, () -> builder.setTransition(GlFilterType.MAGIC_SKETCH));
    }
}
