/*
 * Drives a fragment shader that samples five extra bitmaps besides the input texture. The
 * constructor decodes them in a fixed order, build uploads each into the matching slot, and
 * bindTexture binds slot i to unit 3 + i and sets the sampler whose name ends in i + 1. Because
 * index ties each bitmap to its unit and sampler, reordering the constructor lines changes which
 * sampler sees which image. unbindTexture clears all five units, and release deletes them.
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

public class PhotographFilter extends ShaderProgram {
    public Bitmap[] photographMaps;
    public int[] textureIds;

    public PhotographFilter(Resources resources){
        super(resources, R.raw.base_vert, R.raw.magic_photograph_frag);
        // Five maps occupy units 3 to 7; OpenGL ES 2.0 only guarantees eight texture units, 0 to
        // 7, so unit 7 is the last one every device must offer.
        photographMaps = new Bitmap[5];
        textureIds = new int[photographMaps.length];
        // Index 0 goes to unit 3 and sampler suffix "1"; index 4 goes to unit 7 and suffix "5".
        photographMaps[0] = BitmapFactory.decodeResource(resources, R.drawable.photograph_curves);
        photographMaps[1] = BitmapFactory.decodeResource(resources, R.drawable.photograph_overlay_map_new);
        photographMaps[2] = BitmapFactory.decodeResource(resources, R.drawable.vignette_map_new);
        photographMaps[3] = BitmapFactory.decodeResource(resources, R.drawable.photograph_blow_out);
        photographMaps[4] = BitmapFactory.decodeResource(resources, R.drawable.photograph_map);
        // -1 marks every slot as not uploaded until build runs.
        Arrays.fill(textureIds, -1);
    }

    @Override
    public void bindTexture(int bitTextureId) {
        super.bindTexture(bitTextureId);
        for (int i=0; i<textureIds.length; i++){
            if (textureIds[i] != -1){
                // For i = 4 this is unit 7.
                int id = 3 + i;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + id);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
                // The decoded 17-char prefix plus "1" to "5" names each sampler, which is set to
                // its unit number, not to the GL texture id.
                GLES20.glUniform1i(findLocation(decode(0, 17, 9033) + (i+1)), id);
            }
        }
    }

    @Override
    public void unbindTexture() {
        super.unbindTexture();
        for (int i=0; i<textureIds.length; i++){
            if (textureIds[i] != -1){
                int id = 3 + i;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + id);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                // Switches back to GL_TEXTURE0 after each of the five units is cleared.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }
        }
    }

    @Override
    public void release() {
        super.release();
        // Deletes all five slots in one call.
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
    }

    @Override
    public void build() {
        super.build();
        for (int i=0; i<textureIds.length; i++){
            // Slots already holding a texture are left as they are, so a second build uploads
            // nothing.
            if (textureIds[i] == -1){
                textureIds[i] = GlUtils.loadTexture(photographMaps[i], -1, true);
            }
        }
    }
    /* XOR-encoded string table */
    private static short[] encodedChars = new short[]{8992, 8999, 9017, 9020, 9021, 8960, 8996, 9000, 9006, 9004, 8989, 9004, 9009, 9021, 9020, 9019, 9004};

    /**
     * char i is encodedChars[start + i] XOR key, with end exclusive.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for(int i = 0; i < end - start; ++i) {
            chars[i] = (char)(encodedChars[start + i] ^ key);
        }
        return new String(chars);
    }
}
