/*
 * Static OpenGL ES 2.0 helpers that act on the context current on the calling thread.
 * compileShader output feeds linkProgram, which deletes both shaders once linking is done.
 * loadTexture creates a texture from a bitmap or overwrites an existing one. createVbo turns
 * floats into a direct buffer through toFloatBuffer and stores them with uploadBuffer.
 * captureBitmap reads back framebuffer pixels, and saveJpeg writes them to a stream or file.
 * Compile and link failures throw RuntimeException with the GL info log; file and stream errors
 * are only printed.
 */
package com.dalnolin.mediakit.gl2;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Helper class for common Gl library operations.
 */
public class GlUtils {
    /**
     * Each entry is a character XORed with a key; each call site decodes its own slice.
     */
    private static short[] encodedStrings = new short[]{3052, 3008, 3034, 3011, 3019, 2959, 3009, 3008, 3035, 2959, 3020, 3037, 3018, 3022, 3035, 3018, 2959, 3039, 3037, 3008, 3016, 3037, 3022, 3010, 3715, 3759, 3757, 3760, 3753, 3756, 3745, 3764, 3753, 3759, 3758, 3786, 9150, 9117, 9107, 9110, 9170, 9121, 9114, 9107, 9110, 9111, 9088, 9170, 9140, 9107, 9115, 9118, 9111, 9110};

    /**
     * Builds a string of end - start characters, each one the table entry at start + index XORed
     * with keyBase.
     */
    private static String decodeString(int start, int end, int keyBase) {
        char[] decodedChars = new char[(end - start)];
        for (int i = 0; i < end - start; i++) {
            decodedChars[i] = (char) (encodedStrings[start + i] ^ keyBase);
        }
        return new String(decodedChars);
    }

    /**
     * The shaders are deleted here whatever the link result, so a caller must not reuse those
     * shader ids after this call.
     */
    public static int linkProgram(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            // glCreateProgram returns 0 when it cannot create a program.
            throw new RuntimeException(decodeString(0, 24, 2991));
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] link = new int[1];
        // A value of 1 (GL_TRUE) means the link succeeded.
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, link, 0);
        int status = link[0];
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (status == 1) {
            return program;
        }
        // The info log is read before glDeleteProgram, because the program object is gone
        // afterwards.
        String log = GLES20.glGetProgramInfoLog(program);
        GLES20.glDeleteProgram(program);
        throw new RuntimeException(log);
    }

    /**
     * Pass -1 to create a new texture with linear filtering and clamped edges; pass an existing id
     * to overwrite its contents from the origin, in which case the bitmap must fit within that
     * texture's size. The texture is left bound on the active unit.
     */
    public static int loadTexture(Bitmap bitmap, int textureId, boolean recycle) {
        int[] textures = new int[1];
        if (textureId == -1) {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
            textures[0] = textureId;
        }
        // The bitmap is recycled only after its pixels have been uploaded, so the caller must not
        // use it again when recycle is true.
        if (recycle) {
            bitmap.recycle();
        }
        return textures[0];
    }

    /**
     * type is a GL shader type such as GLES20.GL_VERTEX_SHADER; on failure the log is written, the
     * shader is deleted and the log is thrown.
     */
    public static int compileShader(String source, int type) {
        int[] compiled = new int[1];
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        // Any nonzero value means the shader compiled.
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] != 0) {
            return shader;
        }
        String log = GLES20.glGetShaderInfoLog(shader);
        Log.d(decodeString(36, 54, 9202), decodeString(24, 36, 3776) + log);
        GLES20.glDeleteShader(shader);
        throw new RuntimeException(log);
    }

    /**
     * glGenBuffers makes a new buffer name, and uploadBuffer fills it and leaves GL_ARRAY_BUFFER
     * unbound.
     */
    public static int createVbo(FloatBuffer buffer) {
        int[] vbo = new int[1];
        GLES20.glGenBuffers(1, vbo, 0);
        uploadBuffer(vbo[0], buffer);
        return vbo[0];
    }

    public static int createVbo(float[] data) {
        return createVbo(toFloatBuffer(data));
    }

    /**
     * Uses 4 bytes per pixel, so a 640 x 480 region needs 1,228,800 bytes. glReadPixels starts
     * from the bottom row, so the bitmap's first row is the lowest row of the region. RGBA bytes
     * match the byte layout ARGB_8888 uses for copyPixelsFromBuffer.
     */
    public static Bitmap captureBitmap(int x, int y, int width, int height) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        buffer.rewind();
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        buffer.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        return bitmap;
    }

    /**
     * magFilter and minFilter go through the float setter. Wrapping is always forced to
     * clamp-to-edge.
     */
    public static void setTextureFilter(int textureTarget, int magFilter, int minFilter) {
        // These settings act on whichever texture is currently bound to textureTarget.
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Writes at quality 100 and always closes the caller's stream in the finally block, even when
     * compression or flushing fails; IOExceptions are printed, not thrown.
     */
    public static void saveJpeg(int x, int y, int width, int height, OutputStream stream) {
        try {
            Bitmap bitmap = captureBitmap(x, y, width, height);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            bitmap.recycle();
            stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If the file cannot be opened, nothing is captured and the error is only printed.
     */
    public static void saveJpeg(int x, int y, int width, int height, String path) {
        try {
            saveJpeg(x, y, width, height, new BufferedOutputStream(new FileOutputStream(path)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void uploadBuffer(int vbo, FloatBuffer buffer) {
        // glBufferData replaces the whole data store of the VBO on every call.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        // The size in bytes is capacity times 4 bytes per float, using capacity rather than
        // remaining. The buffer is unbound afterwards so later buffer calls cannot target this
        // VBO.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.capacity() * 4, buffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Each slot is reset to -1, the value loadTexture and TextureFilter treat as no texture, so a
     * later load creates a fresh one.
     */
    public static void deleteTextures(int[] textures) {
        GLES20.glDeleteTextures(textures.length, textures, 0);
        Arrays.fill(textures, -1);
    }

    /**
     * GL needs a direct buffer in native byte order; the position is reset to 0 so GL reads from
     * the first float, and 3 floats take 12 bytes.
     */
    public static FloatBuffer toFloatBuffer(float[] data) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }
}
