package com.dalnolin.mediakit.filter3;

import android.content.res.Resources;

import com.dalnolin.mediakit.R;
import com.dalnolin.mediakit.gl2.ResourceReader;
import com.dalnolin.mediakit.render.filter.GlFilterType;

/**
 * A transition between two clips: mixes the outgoing frame (unit 0) with the incoming one
 * (unit 3, set through setTextureId) by scale, 0..1. The shader is chosen by the type.
 */
public class TransitionFilter extends TextureFilter {

    public TransitionFilter(Resources resources, GlFilterType type) {
        super(resources);
        vertexSource = ResourceReader.readRawText(resources, R.raw.base_vert);
        setFragmentSource(ResourceReader.readRawText(resources, fragmentOf(type)));
    }

    static int fragmentOf(GlFilterType type) {
        switch (type) {
            case TRANSITION_BOUNCE:
                return R.raw.transition_bounce_frag;
            case TRANSITION_ZOOM:
                return R.raw.transition_zoom_frag;
            case TRANSITION_WIPE_LEFT:
                return R.raw.transition_wipe_left_frag;
            case TRANSITION_WIPE_RIGHT:
                return R.raw.transition_wipe_right_frag;
            default:
                return R.raw.transition_fade_frag;
        }
    }

    /** The incoming picture until the next clip's frame is handed in. */
    @Override
    public int getResourceId() {
        return R.drawable.transition_placeholder;
    }
}
