/*
 * Builds, caches and frees a clip's effect programs from a GlFilterConfig. getPrograms fills the
 * list once under the object's lock: a RegionFilter from an EDITOR_CROP quad, at most one look
 * program picked from the MAGIC_SAKURA..MAGIC_SWEETS ordinal range, and at most one
 * TransitionFilter from the TRANSITION_BOUNCE..TRANSITION_WIPE_RIGHT range. applyTransition hands
 * each cached program to the listener while it reports a transition running. release frees the
 * programs, and the next getPrograms builds a new set.
 */
package com.dalnolin.mediakit.base;

import android.content.res.Resources;

import com.dalnolin.mediakit.filter.RegionFilter;
import com.dalnolin.mediakit.filter2.CrayonFilter;
import com.dalnolin.mediakit.filter2.EmotionFilter;
import com.dalnolin.mediakit.filter2.FairyFilter;
import com.dalnolin.mediakit.filter2.FragrantFilter;
import com.dalnolin.mediakit.filter2.IdealFilter;
import com.dalnolin.mediakit.filter2.InkwellFilter;
import com.dalnolin.mediakit.filter2.MagicVibrantFilter;
import com.dalnolin.mediakit.filter2.PhotographFilter;
import com.dalnolin.mediakit.filter2.PixarFilter;
import com.dalnolin.mediakit.filter2.RecordsFilter;
import com.dalnolin.mediakit.filter2.SketchFilter;
import com.dalnolin.mediakit.filter3.TransitionFilter;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns a clip's config into its effect programs, in drawing order: crop, look (MAGIC_*), then
 * transition (TRANSITION_*). The constructor makes no GL calls and loads nothing; the programs
 * are made on the first getPrograms() call, on the GL thread, and built by the renderer.
 */
public class ResourceProvider {

    public interface TransitionListener {
        /** Called for each program while a transition runs, to hand it the incoming frame. */
        void doTransiting(ShaderProgram shaderProgram);

        boolean isTransiting();
    }

    private final Resources resources;
    private final GlFilterConfig config;
    private TransitionListener transitionListener;
    private List<ShaderProgram> programs;

    public ResourceProvider(Resources resources, GlFilterConfig config) {
        this.resources = resources;
        this.config = config;
    }

    /**
     * Reads the config only; no program is made.
     */
    public boolean hasTransition() {
        return find(GlFilterType.TRANSITION_BOUNCE, GlFilterType.TRANSITION_WIPE_RIGHT) != null;
    }

    public void setTransitionListener(TransitionListener transitionListener) {
        this.transitionListener = transitionListener;
    }

    public TransitionListener getTransitionListener() {
        return transitionListener;
    }

    /** The effect chain; empty for a config without crop, look or transition. */
    public synchronized List<ShaderProgram> getPrograms() {
        // Built once; later calls return the same cached list until release.
        if (programs == null) {
            programs = new ArrayList<>();
            // The crop value is cast to EditItems.IntQuad; a value of another type throws here.
            if (config != null && config.getConfigs().containsKey(GlFilterType.EDITOR_CROP)) {
                EditItems.IntQuad crop = (EditItems.IntQuad) config.getConfigs().get(GlFilterType.EDITOR_CROP);
                programs.add(new RegionFilter(crop.getX(), crop.getY(), crop.getWidth(), crop.getHeight()));
            }
            GlFilterType magic = find(GlFilterType.MAGIC_SAKURA, GlFilterType.MAGIC_SWEETS);
            // A type in range that has no program of its own gives null and adds nothing.
            ShaderProgram look = magic == null ? null : createMagic(magic);
            if (look != null) {
                programs.add(look);
            }
            GlFilterType transition = find(GlFilterType.TRANSITION_BOUNCE, GlFilterType.TRANSITION_WIPE_RIGHT);
            if (transition != null) {
                programs.add(new TransitionFilter(resources, transition));
            }
        }
        // Callers get a read-only view of the cached list.
        return Collections.unmodifiableList(programs);
    }

    /** Hands each program to the listener while a transition runs. */
    public void applyTransition() {
        // A local copy, so a concurrent setTransitionListener cannot swap the listener mid-loop.
        TransitionListener listener = transitionListener;
        if (listener != null && listener.isTransiting()) {
            // May build the programs here if none exist yet.
            for (ShaderProgram program : getPrograms()) {
                listener.doTransiting(program);
            }
        }
    }

    public synchronized void release() {
        // If the programs were never built, nothing is freed; after release, getPrograms builds a
        // new set.
        if (programs != null) {
            for (ShaderProgram program : programs) {
                program.release();
            }
            programs = null;
        }
    }

    /**
     * Returns the first config key whose ordinal lies between first and last inclusive, so each
     * family must be one contiguous block in GlFilterType. With several keys in range, the map's
     * iteration order picks the winner.
     */
    private GlFilterType find(GlFilterType first, GlFilterType last) {
        if (config == null) {
            return null;
        }
        for (GlFilterType key : config.getConfigs().keySet()) {
            if (key.ordinal() >= first.ordinal() && key.ordinal() <= last.ordinal()) {
                return key;
            }
        }
        return null;
    }

    /**
     * Maps one look type to a new filter that loads from resources.
     */
    private ShaderProgram createMagic(GlFilterType type) {
        switch (type) {
            case MAGIC_CRAYON:
                return new CrayonFilter(resources);
            case MAGIC_EMOTION:
                return new EmotionFilter(resources);
            case MAGIC_FAIRY:
                return new FairyFilter(resources);
            case MAGIC_FRAGRANT:
                return new FragrantFilter(resources);
            case MAGIC_IDEAL:
                return new IdealFilter(resources);
            case MAGIC_INKWELL:
                return new InkwellFilter(resources);
            case MAGIC_VIBRANT:
                return new MagicVibrantFilter(resources);
            case MAGIC_PHOTOGRAPH:
                return new PhotographFilter(resources);
            case MAGIC_PIXAR:
                return new PixarFilter(resources);
            case MAGIC_RECORDS:
                return new RecordsFilter(resources);
            case MAGIC_SKETCH:
                return new SketchFilter(resources);
            default:
                // MAGIC_SAKURA and MAGIC_SWEETS only bound the block: no look of their own.
                return null;
        }
    }
}
