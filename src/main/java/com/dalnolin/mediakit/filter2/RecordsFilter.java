/*
 * Supplies a fragment shader with five extra bitmaps and a float uniform. The constructor decodes
 * the five drawables in a fixed order, and that index ties each to a slot, a unit 3 + i and a
 * sampler suffix i + 1 throughout build, bindTexture and unbindTexture. bindTexture binds the
 * units 3 to 7 that have textures and sets the float to 1.0 afterwards. release deletes all five
 * textures together, so building and releasing must be paired per GL context.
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

public class RecordsFilter extends ShaderProgram {
    public Bitmap[] recordsMaps;
    public int[] textureIds;

    public RecordsFilter(Resources resources){
        super(resources, R.raw.base_vert, R.raw.magic_records_frag);
        // Length 5 fixes textureIds at 5 slots and units 3 to 7, the top of the eight units OpenGL
        // ES 2.0 guarantees.
        recordsMaps = new Bitmap[5];
        textureIds = new int[recordsMaps.length];
        // Index 0 feeds unit 3 and the sampler ending in "1"; index 4 feeds unit 7 and the one
        // ending in "5".
        recordsMaps[0] = BitmapFactory.decodeResource(resources, R.drawable.records_process);
        recordsMaps[1] = BitmapFactory.decodeResource(resources, R.drawable.records_blowout);
        recordsMaps[2] = BitmapFactory.decodeResource(resources, R.drawable.records_contrast);
        recordsMaps[3] = BitmapFactory.decodeResource(resources, R.drawable.records_luma);
        recordsMaps[4] = BitmapFactory.decodeResource(resources, R.drawable.records_screen);

        // All slots start at -1, meaning not uploaded.
        Arrays.fill(textureIds, -1);
    }

    @Override
    public void bindTexture(int bitTextureId) {
        super.bindTexture(bitTextureId);
        for (int i=0; i<textureIds.length; i++){
            if (textureIds[i] != -1){
                // Unit is 3 + i, so i = 2 gives GL_TEXTURE5.
                int id = 3 + i;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + id);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
                // The sampler name is the decoded prefix with i + 1 appended, and its value is the
                // unit, not the texture id.
                GLES20.glUniform1i(findLocation(decode(0, 17, 4458) + (i+1)), id);
            }
        }
        // Set after all five binds on every call; the 8-char string comes from entries 17 to 24
        // with its own key.
        GLES20.glUniform1f(findLocation(decode(17, 25, 7362)), 1.0f);
    }

    @Override
    public void unbindTexture() {
        super.unbindTexture();
        for (int i=0; i<textureIds.length; i++){
            if (textureIds[i] != -1){
                int id = 3 + i;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + id);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                // Reselects GL_TEXTURE0 after each unit is cleared.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }
        }
    }

    @Override
    public void release() {
        super.release();
        // One call deletes all five slots.
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
    }

    @Override
    public void build() {
        super.build();
        for (int i=0; i<textureIds.length; i++){
            if (textureIds[i] == -1){
                // Only empty slots are uploaded, so repeat builds keep the existing textures.
                textureIds[i] = GlUtils.loadTexture(recordsMaps[i], -1, true);
            }
        }
    }
    /* XOR-encoded string table */
    private static short[] encodedChars = new short[]{4355, 4356, 4378, 4383, 4382, 4387, 4359, 4363, 4365, 4367, 4414, 4367, 4370, 4382, 4383, 4376, 4367, 7345, 7350, 7344, 7335, 7340, 7333, 7350, 7338};

    /**
     * char i is encodedChars[start + i] XOR key; end is exclusive.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for(int i = 0; i < end - start; ++i) {
            chars[i] = (char)(encodedChars[start + i] ^ key);
        }
        return new String(chars);
    }
}
