/*
 * Runs a fragment shader over the input texture together with three lookup images decoded from
 * drawables when the filter is constructed. build uploads each image that has no GL texture yet,
 * so it must run before prepare can bind anything. prepare then binds each uploaded texture to its
 * own unit from 3 up and sets one float uniform, and unbind clears those units again.
 */
package com.dalnolin.mediakit.filter2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.dalnolin.mediakit.R;
import com.dalnolin.mediakit.base.ShaderProgram;
import com.dalnolin.mediakit.gl2.GlUtils;

import java.util.Arrays;

public class MagicVibrantFilter extends ShaderProgram {
    private static short[] __ENC = {6439, 6432, 6462, 6459, 6458, 6407, 6435, 6447, 6441, 6443, 6426, 6443, 6454, 6458, 6459, 6460, 6443, 6691, 6692, 6690, 6709, 6718, 6711, 6692, 6712};
    /**
     * Decoded in the constructor; index i pairs with textures[i].
     */
    public Bitmap[] bitmaps;
    public int[] textures;

    // XOR-decodes the characters of __ENC between start and end.
    private static String __DECODE(int start, int end, int key) {
        char[] buf = new char[end - start];
        for (int j = 0; j < end - start; j++) {
            buf[j] = (char) (__ENC[start + j] ^ key);
        }
        return new String(buf);
    }

    public MagicVibrantFilter(Resources res) {
        super(res, R.raw.base_vert, R.raw.magic_vibrant_frag);
        this.bitmaps = new Bitmap[3];
        this.textures = new int[3];
        this.bitmaps[0] = BitmapFactory.decodeResource(res, R.drawable.records_blowout);
        this.bitmaps[1] = BitmapFactory.decodeResource(res, R.drawable.overlay_map);
        this.bitmaps[2] = BitmapFactory.decodeResource(res, R.drawable.vibrant_map);
        // -1 marks a slot as not yet uploaded; build fills it, and prepare and unbind skip the
        // slot until then.
        Arrays.fill(this.textures, -1);
    }

    @Override
    public void prepare(int textureId) {
        super.prepare(textureId);
        // Extra textures go to texture units 3 and up.
        for (int i = 0; i < this.textures.length; i++) {
            if (this.textures[i] != -1) {
                // Slot i uses unit i + 3 and a uniform with suffix i + 1. For example, slot 0 uses
                // unit 3 and a name ending in 1.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i + 3);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textures[i]);
                GLES20.glUniform1i(findLocation(__DECODE(0, 17, 6478) + (i + 1)), i + 3);
            }
        }
        // Set to a fixed 1.0 on every prepare, after the texture uniforms.
        GLES20.glUniform1f(findLocation(__DECODE(17, 25, 6736)), 1.0f);
    }

    @Override
    public void unbind() {
        super.unbind();
        for (int i = 0; i < this.textures.length; i++) {
            if (this.textures[i] != -1) {
                // Units 3, 4 and 5 for slots 0, 1 and 2, mirroring prepare; unit 0 is made active
                // again afterwards so later binds land there.
                GLES20.glActiveTexture(i + 3 + GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }
        }
    }

    @Override
    public void release() {
        super.release();
        GLES20.glDeleteTextures(3, this.textures, 0);
    }

    @Override
    public void build() {
        super.build();
        int i = 0;
        while (true) {
            int[] ids = this.textures;
            if (i < ids.length) {
                if (ids[i] == -1) {
                    // Only empty slots are uploaded, so calling build again keeps the existing
                    // ids.
                    ids[i] = GlUtils.loadTexture(this.bitmaps[i], -1, true);
                }
                i++;
            } else {
                return;
            }
        }
    }
}
