package com.dalnolin.mediakit.engine;

import android.opengl.GLES20;
import android.util.Size;

import com.dalnolin.mediakit.base.ShaderProgram;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws one texture of a shared GL context full-size onto a layer's surface. Options map a
 * texture id to a value; drawFrame(index) draws texture index when it is one of them.
 */
public class FrameRenderer {
    private final Map<Integer, Integer> options = new HashMap<>();
    private ShaderProgram program;
    private Size surfaceSize;
    private Object source;

    /** GL thread. */
    public void init() {
        program = new ShaderProgram();
        program.build();
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }

    public void setOption(int key, int value) {
        options.put(key, value);
    }

    public void removeOption(int key) {
        options.remove(key);
    }

    /** The track player's source the textures come from. */
    public void setSource(Object source) {
        this.source = source;
    }

    public void setSurfaceSize(Size size) {
        surfaceSize = size;
        if (program != null) {
            program.onSizeChanged(size, size);
        }
    }

    public void drawFrame(int index) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (program == null || surfaceSize == null || !options.containsKey(index)) {
            return;
        }
        GLES20.glViewport(0, 0, surfaceSize.getWidth(), surfaceSize.getHeight());
        program.draw(index, null);
    }
}
