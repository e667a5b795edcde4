package com.dalnolin.mediakit.textanimation;

import android.content.res.Resources;
import android.graphics.Color;
import android.opengl.GLES20;

import com.dalnolin.mediakit.R;
import com.dalnolin.mediakit.preview.DrawParams;
import com.dalnolin.mediakit.render.models.TextItem;

/**
 * The box under a per-character text effect: the item's background colour over the whole text
 * quad, drawn only when the item has one.
 */
public class BlendLayer extends GlEffect {

    public BlendLayer(Resources res) {
        super(res, R.raw.base_vert, R.raw.text_blend_layer_frag);
    }

    @Override
    public void draw(int texture, DrawParams params) {
        if (quadData != null && quadData.getItem().isHasBgColor()) {
            super.draw(texture, params);
        }
    }

    @Override
    public void bindTexture(int textureUnit) {
        super.bindTexture(textureUnit);
        TextItem item = quadData.getItem();
        int c = item.getBgColor();
        GLES20.glUniform4f(findLocation("uBgColor"), Color.red(c) / 255f, Color.green(c) / 255f,
                Color.blue(c) / 255f, Color.alpha(c) / 255f);
    }
}
