/*
 * Plays a TextConfig as if it were a decoded video stream. prepare draws the text once into a
 * bitmap texture, and each step re-renders that texture with a rising animation progress. prepare
 * must run first: it builds the layout, EGL surface, renderer and effect, loads the texture and
 * clears the end flags. drainOutput then sends one frame per call to the listener, 33333
 * microseconds apart, until position passes the end time; after that onSourceEnded fires and later
 * calls do nothing until prepare runs again.
 */
package com.dalnolin.mediakit.text;

import android.content.Context;
import android.opengl.EGLContext;
import android.util.Size;

import com.dalnolin.mediakit.encoder.EglCore;
import com.dalnolin.mediakit.gl.SurfaceRenderer;
import com.dalnolin.mediakit.gl2.GlUtils;
import com.dalnolin.mediakit.textanimation.GlEffect;
import com.dalnolin.mediakit.textanimation.TextLayerFactory;
import com.dalnolin.mediakit.textanimation.TextLayout;
import com.dalnolin.mediakit.textanimation.TextLayoutBuilder;
import com.dalnolin.mediakit.render.models.TextItem;
import com.dalnolin.mediakit.decoder.DataSource;
import com.dalnolin.mediakit.decoder.VideoDecoder;

import java.util.Arrays;

public class TextFrameSource extends VideoDecoder {

  /**
   * Slot 0 holds the GL texture of the rendered text, and it is -1 until prepare loads it.
   */
  public int[] textureHandles = new int[1];

  public float progress = 0;

  public long position;

  public TextFrameSource(Context context,
      DataSource source) {
    super(context, source);
    Arrays.fill(textureHandles, -1);
  }

  /**
   * Left empty because there is no media to open; prepare does all the set-up.
   */
  @Override
  public void open() {
  }

  public void setPosition(long position) {
    this.position = position;
  }

  @Override
  public boolean decodeStep() {
    // drainOutput in this class returns only 0 or 2, so the loop ends after one pass and reports
    // whether a frame was rendered.
    boolean advanced = false;
    while (true) {
      int result = drainOutput(0);
      // 0: nothing produced
      if (result != 0) {
        advanced = true;
      }
      // 1: try again right away
      if (result != 1) {
        break;
      }
    }
    return advanced;
  }

  @Override
  public int drainOutput(long timeoutUs) {
    if (outputEnded) {
      return 0;
    }

    // With no listener, nothing advances and 0 is returned.
    if (listener != null) {
      // A position exactly equal to getEndUs still renders; the first position past it ends the
      // source.
      if (position <= source.getEndUs()) {
        final TextConfig config = (TextConfig) source;
        listener.onFrameRendered(config, this, renderer.renderFrame(textureHandles[0], progress), position);
        // one frame at 30 fps, in microseconds
        position += 33333;
        // Each frame adds its share of the animation: with 2000 ms this is 1000 / 60000, about
        // 0.0167, so progress reaches 1 after 60 frames. A 0 ms duration gives an infinite step,
        // which is clamped to 1.
        progress += 1000f / (config.getAnimationDurationMs() * 30L);
        progress = Math.min(progress, 1.0f);
        // 2: a frame was rendered
        return 2;
      } else {
        outputEnded = true;
        // prepare does not reset progress, so it is cleared here for the next run.
        progress = 0;
        listener.onSourceEnded(source, this);
      }
    }

    return 0;
  }

  @Override
  public void prepare(EGLContext context, Size screenSize) {
    TextConfig config = (TextConfig) source;

    // Size is scaled by 10, so a config size of 20 is laid out as 200.
    TextItem textItem = new TextItem.Builder()
        .setRatioToScreen(config.isRatioToScreen())
        .setSize(config.getSize() * 10)
        .setColor(config.getColor())
        .setTypeface(config.getTypeface())
        .setTypefaceName(config.getTypefaceName())
        .setText(config.getText())
        .setHasShadow(config.hasShadow())
        .setShadowColor(config.getShadowColor())
        .setShadowRadius(config.getShadowRadius())
        .setAnimation(config.getAnimation())
        .setAnimationDurationMs(config.getAnimationDurationMs())
        .setHasStroke(config.hasStroke())
        .setStrokeColor(config.getStrokeColor())
        .setStrokeWidth(config.getStrokeWidth())
        .setHasBgColor(config.hasBgColor())
        .setBgColor(config.getBgColor())
        .setSpacePadding(config.getSpacePadding())
        .setTransform(config.getTransform()[0], config.getTransform()[1], config.getTransform()[2], config.getTransform()[3], config.getTransform()[4])
        .build();
    TextLayout layout = new TextLayoutBuilder(textItem).build();
    size = new Size(layout.getBitmap().getWidth(), layout.getBitmap().getHeight());

    eglSurface = new EglCore(context, screenSize.getWidth(), screenSize.getHeight());
    // Made current before the renderer and texture are set up, since GL work goes to whichever
    // context is current on the thread.
    eglSurface.makeCurrent();

    renderer = new SurfaceRenderer(this.context.getResources());
    renderer.setUp();

    renderer.setVideoSize(size);
    renderer.setViewSize(screenSize);

    GlEffect effect = TextLayerFactory.create(this.context.getResources(), config.getAnimation());
    effect.setQuadData(new GlEffect.QuadData(textItem, layout.getTextSize().getWidth(), layout.getTextSize().getHeight(),
        layout.getTextOrigin(), layout.getCanvasSize().getWidth(), layout.getCanvasSize().getHeight(), layout.getLineMetrics()));
    renderer.setRenderer(effect);

    textureHandles[0] = GlUtils.loadTexture(layout.getBitmap(), textureHandles[0], true);

    inputEnded = false;
    outputEnded = false;
    stopped = false;
  }

  @Override
  public void seekTo(long timeUs) {
    // timeUs is in microseconds, so dividing by 1000 gives ms: 1,000,000 with a 2000 ms duration
    // gives 0.5. outputEnded is left unchanged.
    progress = timeUs / 1000f / ((TextConfig) source).getAnimationDurationMs();
    progress = Math.min(progress, 1.0f);
    position = timeUs;
  }

}
