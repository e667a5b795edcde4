/*
 * Feeds eight lookup-table textures, each with its own weight, to a color-adjust fragment shader.
 * The constructor cuts the tables out of one drawable; build() uploads each once after the base
 * program is built; bindTexture binds every uploaded table to its own texture unit and sets its
 * sampler and weight uniforms plus three fixed size values; unbindTexture clears those units. All
 * weights stay 0 until setWeights is called.
 */
package com.dalnolin.mediakit.filter4;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.dalnolin.mediakit.R;
import com.dalnolin.mediakit.base.ShaderProgram;
import com.dalnolin.mediakit.gl2.GlUtils;

import java.util.Arrays;

public class ColorAdjustFilter extends ShaderProgram {
    public Bitmap[] tableBitmaps = new Bitmap[8];
    /**
     * -1 marks a table not yet uploaded; build, bindTexture and unbindTexture all check it.
     */
    public int[] tableTextures = new int[8];
    public float[] tableWeights = new float[] {0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
    public String[] uniformNames;

    public ColorAdjustFilter(Resources res) {
        super(res, R.raw.base_vert, R.raw.color_adjust_frag);
        // One uniform-name prefix per table, in table order, each taken from its own range of
        // encodedChars.
        uniformNames = new String[] {decodeString(0,10,0x738),decodeString(10,18,0xd65),decodeString(18,28,0x16dd),decodeString(28,39,0x1e53),decodeString(39,43,0x6e5),decodeString(43,52,0x1f29),decodeString(52,58,0x17d4),decodeString(58,62,0x3e1)};

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps the drawable at its pixel size on any screen density, so the fixed
        // crop rectangles below line up.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(res,
                R.drawable.color_adjust_table, options);
        // Strips are 289 pixels wide: five 34 rows tall at y 0, 34, 68, 102 and 136, then three 17
        // rows tall at 170, 187 and 204, so the drawable needs at least 221 rows.
        tableBitmaps[0] = Bitmap.createBitmap(bitmap, 0, 0, 289, 34);
        tableBitmaps[1] = Bitmap.createBitmap(bitmap, 0, 34, 289, 34);
        tableBitmaps[2] = Bitmap.createBitmap(bitmap, 0, 68, 289, 34);
        tableBitmaps[3] = Bitmap.createBitmap(bitmap, 0, 102, 289, 34);
        tableBitmaps[4] = Bitmap.createBitmap(bitmap, 0, 136, 289, 34);
        tableBitmaps[5] = Bitmap.createBitmap(bitmap, 0, 170, 289, 17);
        tableBitmaps[6] = Bitmap.createBitmap(bitmap, 0, 187, 289, 17);
        tableBitmaps[7] = Bitmap.createBitmap(bitmap, 0, 204, 289, 17);
        Arrays.fill(tableTextures, -1);
    }

    /**
     * Arguments fill slots 0 to 7 in order and reach the shader at the next bindTexture.
     */
    public void setWeights(float pa, float cga, float ca, float pra, float hda, float bra, float vga, float gra) {
        tableWeights[0] = pa;
        tableWeights[1] = cga;
        tableWeights[2] = ca;
        tableWeights[3] = pra;
        tableWeights[4] = hda;
        tableWeights[5] = bra;
        tableWeights[6] = vga;
        tableWeights[7] = gra;
    }

    @Override public void bindTexture(int texture) {
        super.bindTexture(texture);

        for (int i = 0; i < tableTextures.length; i++) {
            if (tableTextures[i] != -1) {
                // Table i uses texture unit i + 3, so tables 0 to 7 sit on units 3 to 10.
                int textureIndex = i + 3;

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureIndex);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tableTextures[i]);

                // Sampler and weight uniform names are the table's prefix plus a fixed suffix.
                int samplerLocation = findLocation(uniformNames[i]+decodeString(62,75,0x968));
                GLES20.glUniform1i(samplerLocation, textureIndex);

                int weightLocation = findLocation(uniformNames[i]+decodeString(75,85,0xb7a));
                GLES20.glUniform1f(weightLocation, tableWeights[i]);
            }
        }

        int stepLocation = findLocation(decodeString(85,100,0xa7e));
        // Set on every bind: 289 is the strip width and 17 the height of the shorter strips.
        GLES20.glUniform1f(stepLocation, 17f);

        int widthLocation = findLocation(decodeString(100,110,0x182));
        GLES20.glUniform1f(widthLocation, 289f);

        int heightLocation = findLocation(decodeString(110,121,0x257d));
        GLES20.glUniform1f(heightLocation, 17f);
    }

    @Override public void unbindTexture() {
        super.unbindTexture();

        for (int i = 0; i < tableTextures.length; i++) {
            if (tableTextures[i] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i + 3);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                // Unit 0 is made active again after each cleared unit.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }
        }
    }

    @Override public void release() {
        super.release();
        GlUtils.deleteTextures(tableTextures);
    }

    @Override public void build() {
        super.build();
        // Only slots still at -1 are uploaded, so a second build keeps the existing textures.
        for (int i = 0; i < tableTextures.length; i++) {
            if (tableTextures[i] == -1) {
                tableTextures[i] = GlUtils.loadTexture(tableBitmaps[i], -1, false);
            }
        }
    }
    // XOR-encoded string constants
    private static short [] encodedChars = {1882,1866,1873,1887,1872,1868,1878,1885,1867,1867,3334,3338,3339,3345,3351,3332,3350,3345,5806,5820,5801,5800,5807,5820,5801,5812,5810,5811,7719,7734,7742,7723,7734,7713,7730,7719,7718,7713,7734,1681,1674,1675,1664,8001,8000,8014,8001,8005,8000,8014,8001,8029,6055,6076,6069,6064,6075,6051,903,896,901,900,2374,2332,2313,2314,2308,2317,2364,2317,2320,2332,2333,2330,2317,2900,2835,2836,2830,2847,2836,2825,2835,2830,2819,2575,2571,2591,2586,2621,2577,2571,2576,2570,2606,2587,2572,2604,2577,2569,502,483,480,494,487,469,491,486,502,490,9481,9500,9503,9489,9496,9525,9496,9492,9498,9493,9481};private static String decodeString(int start, int end, int key) { char[] chars = new char[end-start];for (int i=0; i<end-start; i++) chars[i] = (char)(encodedChars[start+i] ^ key); return new String(chars);}
}
