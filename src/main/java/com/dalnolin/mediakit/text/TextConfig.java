/*
 * Describes one timed text overlay: its styling and animation settings, plus the source, timing,
 * transform and flag values that the constructor passes to DataSource. All style fields are final
 * and set once in the constructor. TextConfigBuilder is the usual way to fill them, and it gives
 * every field except typeface, typefaceName, text and uri a default. The getters return the
 * fields, and the DataSource overrides only forward to the superclass. toString builds its labels
 * at call time from an encoded table.
 */
package com.dalnolin.mediakit.text;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;

import com.dalnolin.mediakit.render.text.GlTextAnimationType;
import com.dalnolin.mediakit.decoder.DataSource;

public class TextConfig extends DataSource {


  /**
   * Holds the character data for the labels in toString. decode reads it in index ranges, each
   * with its own key. The ranges that toString uses follow one another without gaps and together
   * cover 0 to 231.
   */
  private static short[] ENCODED_STRINGS = {
      20605, 20556, 20561, 20573, 20605, 20571, 20552, 20554, 20546, 20576, 20573, 20556, 20548, 20562, 20571, 20552, 20573, 20544, 20550, 20605, 20550, 20602, 20554, 20571, 20556, 20556, 20551, 20500,
      23713, 23725, 23806, 23780, 23799, 23784, 23728, 20061, 20049, 19986, 19998, 19997, 19998, 19971, 20044, 19005, 18993, 19045, 19048, 19041, 19060, 19063, 19056, 19058, 19060, 18988, 16448, 16460,
      16408, 16405, 16412, 16393, 16394, 16397, 16399, 16393, 16418, 16397, 16385, 16393, 16465, 16459, 21009, 21021, 21065, 21080, 21061, 21065, 20992, 21018, 21549, 21537, 21609, 21600, 21618, 21586,
      21609, 21600, 21605, 21614, 21622, 21564, 21488, 21500, 21423, 21428, 21437, 21432, 21427, 21419, 21407, 21427, 21424, 21427, 21422, 21473, 22232, 22228, 22151, 22172, 22165, 22160, 22171, 22147,
      22182, 22165, 22160, 22173, 22145, 22151, 22217, 21695, 21683, 21746, 21757, 21754, 21758, 21746, 21735, 21754, 21756, 21757, 21678, 20579, 20591, 20526, 20513, 20518, 20514, 20526, 20539, 20518,
      20512, 20513, 20491, 20538, 20541, 20526, 20539, 20518, 20512, 20513, 20482, 20540, 20594, 16973, 16961, 16905, 16896, 16914, 16946, 16917, 16915, 16910, 16906, 16900, 16988, 23998, 23986, 24033,
      24038, 24032, 24061, 24057, 24055, 24017, 24061, 24062, 24061, 24032, 23983, 28861, 28849, 28898, 28901, 28899, 28926, 28922, 28916, 28870, 28920, 28917, 28901, 28921, 28844, 29428, 29432, 29360,
      29369, 29355, 29338, 29375, 29339, 29367, 29364, 29367, 29354, 29413, 18834, 18846, 18908, 18905, 18941, 18897, 18898, 18897, 18892, 18819, 18081, 18093, 18174, 18173, 18156, 18158, 18152, 18141,
      18156, 18153, 18153, 18148, 18147, 18154, 18096
  };

  /**
   * Returns end - start chars, each being key XOR the table element at the same offset from start;
   * for example, decode(28, 35, k) yields 7 chars from elements 28 through 34. Needs start <= end,
   * or the array size is negative and creation throws, and end within the table length, or the
   * read throws.
   */
  private static String decode(int start, int end, int key) {
    char[] chars = new char[(end - start)];
    for (int index = 0; index < end - start; index++) {
      chars[index] = (char) (key ^ ENCODED_STRINGS[start + index]);
    }
    return new String(chars);
  }


  public final boolean ratioToScreen;

  /**
   * TextFrameSource multiplies this by 10 before handing it to TextItem, so the builder default of
   * 20 is laid out as 200.
   */
  public final float size;

  public final int color;

  /**
   * Both the Typeface object and its name are stored and forwarded side by side; the builder
   * leaves both null unless they are set.
   */
  public final Typeface typeface;

  public final String typefaceName;

  public final String text;

  public final boolean hasShadow;

  public final int shadowColor;

  public final float shadowRadius;

  /**
   * Picks the GlEffect that TextLayerFactory creates in TextFrameSource.prepare.
   */
  public final GlTextAnimationType animation;

  /**
   * TextFrameSource divides by this to move progress from 0 to 1, so the default 2000 spans 60
   * frames at its 30 fps step.
   */
  public final long animationDurationMs;

  public final boolean hasStroke;

  public final int strokeColor;

  public final float strokeWidth;

  public final boolean hasBgColor;

  public final int bgColor;

  public final float spacePadding;

  /**
   * Takes the 17 style values first and the 8 DataSource values last, in the order build passes
   * them. Several neighbours share a type (ints, floats, booleans), so a swap still compiles and
   * quietly assigns the wrong field.
   */
  public TextConfig(boolean ratioToScreen,
      float size,
      int color,
      Typeface typeface,
      String typefaceName,
      String text,
      boolean hasShadow,
      int shadowColor,
      float shadowRadius,
      GlTextAnimationType animation,
      long animationDurationMs,
      boolean hasStroke,
      int strokeColor,
      float strokeWidth,
      boolean hasBgColor,
      int bgColor,
      float spacePadding,
      Uri videoSource,
      long startUs,
      long endUs,
      long sourceStartUs,
      long sourceEndUs,
      boolean disableCompress,
      float[] transformCenter,
      boolean disableAspectCorrect) {
    // Java requires the superclass call first; the source, timing, flag and transform values are
    // handed to DataSource and not stored as fields here.
    super(videoSource, startUs, endUs, sourceStartUs, sourceEndUs, disableCompress, transformCenter, disableAspectCorrect);
    this.ratioToScreen = ratioToScreen;
    this.size = size;
    this.color = color;
    this.typeface = typeface;
    this.typefaceName = typefaceName;
    this.text = text;
    this.hasShadow = hasShadow;
    this.shadowColor = shadowColor;
    this.shadowRadius = shadowRadius;
    this.animation = animation;
    this.animationDurationMs = animationDurationMs;
    this.hasStroke = hasStroke;
    this.strokeColor = strokeColor;
    this.strokeWidth = strokeWidth;
    this.hasBgColor = hasBgColor;
    this.bgColor = bgColor;
    this.spacePadding = spacePadding;
  }

  /**
   * Forwards to DataSource unchanged, as do the other overrides down to isAspectCorrectDisabled.
   */
  @Override
  public long getEndUs() {
    return super.getEndUs();
  }

  @Override
  public long getStartUs() {
    return super.getStartUs();
  }

  /**
   * TextFrameSource.prepare reads entries 0 to 4 of this array as x, y, rotation, scaleX and
   * scaleY, the order in which setTransform stores them.
   */
  @Override
  public float[] getTransform() {
    return super.getTransform();
  }

  @Override
  public long getSourceEndUs() {
    return super.getSourceEndUs();
  }

  @Override
  public long getSourceStartUs() {
    return super.getSourceStartUs();
  }

  @Override
  public Uri getUri() {
    return super.getUri();
  }

  @Override
  public boolean isCompressDisabled() {
    return super.isCompressDisabled();
  }

  @Override
  public boolean isAspectCorrectDisabled() {
    return super.isAspectCorrectDisabled();
  }

  public GlTextAnimationType getAnimation() {
    return animation;
  }

  public long getAnimationDurationMs() {
    return animationDurationMs;
  }

  public int getBgColor() {
    return bgColor;
  }

  public int getColor() {
    return color;
  }

  public int getShadowColor() {
    return shadowColor;
  }

  public float getShadowRadius() {
    return shadowRadius;
  }

  public float getSize() {
    return size;
  }

  public float getSpacePadding() {
    return spacePadding;
  }

  public int getStrokeColor() {
    return strokeColor;
  }

  public float getStrokeWidth() {
    return strokeWidth;
  }

  public String getText() {
    return text;
  }

  public Typeface getTypeface() {
    return typeface;
  }

  /**
   * Places each field value after a label decoded from ENCODED_STRINGS on every call, puts
   * typefaceName and text inside single quotes, and ends with a closing brace.
   */
  @Override
  public String toString() {
    return decode(0, 28, 20521) + ratioToScreen + decode(28, 35, 23693) + size + decode(35, 43, 20081) + color
        + decode(43, 54, 18961) + typeface + decode(54, 70, 16492) + typefaceName + "'" + decode(70, 78, 21053) + text
        + "'" + decode(78, 90, 21505) + hasShadow + decode(90, 104, 21468) + shadowColor + decode(104, 119, 22260)
        + shadowRadius + decode(119, 131, 21651) + animation + decode(131, 153, 20559) + animationDurationMs
        + decode(153, 165, 16993) + hasStroke + decode(165, 179, 23954) + strokeColor + decode(179, 193, 28817)
        + strokeWidth + decode(193, 206, 29400) + hasBgColor + decode(206, 216, 18878) + bgColor
        + decode(216, 231, 18061) + spacePadding + "}";
  }

  public String getTypefaceName() {
    return typefaceName;
  }

  public boolean hasBgColor() {
    return hasBgColor;
  }

  public boolean hasShadow() {
    return hasShadow;
  }

  public boolean hasStroke() {
    return hasStroke;
  }

  public boolean isRatioToScreen() {
    return ratioToScreen;
  }


  /**
   * Collects every TextConfig value. Its fields are public, so callers may assign them directly as
   * well as through the chaining setters. build reads whatever they hold at that moment, so one
   * builder can produce several configs, each taking its current values.
   */
  public static class TextConfigBuilder {
    public boolean ratioToScreen = true;
    public float size = 20;
    public int color = Color.WHITE;
    public Typeface typeface;
    public String typefaceName;
    public String text;
    public boolean hasShadow = false;
    public int shadowColor = 0;
    public float shadowRadius = 5;
    public GlTextAnimationType animation = GlTextAnimationType.NONE;
    public long animationDurationMs = 2000;
    public boolean hasStroke = false;
    public int strokeColor = 0;
    public float strokeWidth = 0;
    public boolean hasBgColor = false;
    public int bgColor = 0;
    public float spacePadding = 20;
    public Uri uri;
    public long startUs = 0;
    /**
     * endUs and sourceEndUs default to -1, and build passes that value on unchanged.
     */
    public long endUs = -1;
    public long sourceStartUs = 0;
    public long sourceEndUs = -1;
    public boolean disableCompress = false;
    /**
     * Five entries in the order x, y, rotation, scaleX, scaleY, all zero unless setTransform
     * replaces the array.
     */
    public float[] transform = new float[]{0f, 0f, 0f, 0f, 0f};
    /**
     * Has no initializer, so it is false until setDisableAspectCorrect or one of its aliases sets
     * it.
     */
    public boolean disableAspectCorrect;

    public TextConfigBuilder setRatioToScreen(boolean ratioToScreen) {
      this.ratioToScreen = ratioToScreen;
      return this;
    }

    public TextConfigBuilder setSize(float size) {
      this.size = size;
      return this;
    }

    public TextConfigBuilder setColor(int color) {
      this.color = color;
      return this;
    }

    public TextConfigBuilder setTypeface(Typeface typeface) {
      this.typeface = typeface;
      return this;
    }

    public TextConfigBuilder setTypefaceName(String typefaceName) {
      this.typefaceName = typefaceName;
      return this;
    }

    public TextConfigBuilder setText(String text) {
      this.text = text;
      return this;
    }

    public TextConfigBuilder setHasShadow(boolean hasShadow) {
      this.hasShadow = hasShadow;
      return this;
    }

    public TextConfigBuilder setShadowColor(int shadowColor) {
      this.shadowColor = shadowColor;
      return this;
    }

    public TextConfigBuilder setShadowRadius(float shadowRadius) {
      this.shadowRadius = shadowRadius;
      return this;
    }

    public TextConfigBuilder setAnimation(GlTextAnimationType animation) {
      this.animation = animation;
      return this;
    }

    public TextConfigBuilder setAnimationDurationMs(long animationDurationMs) {
      this.animationDurationMs = animationDurationMs;
      return this;
    }

    public TextConfigBuilder setHasStroke(boolean hasStroke) {
      this.hasStroke = hasStroke;
      return this;
    }

    public TextConfigBuilder setStrokeColor(int strokeColor) {
      this.strokeColor = strokeColor;
      return this;
    }

    public TextConfigBuilder setStrokeWidth(float strokeWidth) {
      this.strokeWidth = strokeWidth;
      return this;
    }

    public TextConfigBuilder setHasBgColor(boolean hasBgColor) {
      this.hasBgColor = hasBgColor;
      return this;
    }

    public TextConfigBuilder setBgColor(int bgColor) {
      this.bgColor = bgColor;
      return this;
    }

    public TextConfigBuilder setSpacePadding(float spacePadding) {
      this.spacePadding = spacePadding;
      return this;
    }

    public TextConfigBuilder setUri(Uri uri) {
      this.uri = uri;
      return this;
    }

    public TextConfigBuilder setStartUs(long startUs) {
      this.startUs = startUs;
      return this;
    }

    public TextConfigBuilder setEndUs(long endUs) {
      this.endUs = endUs;
      return this;
    }

    public TextConfigBuilder setSourceStartUs(long sourceStartUs) {
      this.sourceStartUs = sourceStartUs;
      return this;
    }

    public TextConfigBuilder setSourceEndUs(long sourceEndUs) {
      this.sourceEndUs = sourceEndUs;
      return this;
    }

    public TextConfigBuilder setDisableCompress(boolean disableCompress) {
      this.disableCompress = disableCompress;
      return this;
    }

    /**
     * Swaps in a new array instead of writing into the old one, so an array handed to an earlier
     * build is not changed by a later call.
     */
    public TextConfigBuilder setTransform(float x, float y, float rotation, float scaleX, float scaleY) {
      this.transform = new float[]{x, y, rotation, scaleX, scaleY};
      return this;
    }

    public TextConfigBuilder setDisableAspectCorrect(boolean disableAspectCorrect) {
      this.disableAspectCorrect = disableAspectCorrect;
      return this;
    }

    // The track names the player and the exporter use: trim = source range, position = timeline
    // range, Y = primary (the clip itself, kept as DataSource keeps it in disableAspectCorrect),
    // W = loop (kept in disableCompress).
    public TextConfigBuilder setPrimary(boolean primary) {
      return setDisableAspectCorrect(primary);
    }

    /**
     * setExtraFlagY reaches setDisableAspectCorrect through setPrimary, and setExtraFlagW reaches
     * setDisableCompress through setLoop. Each alias returns the same builder, so the last call on
     * a shared field wins: setLoop(true) followed by setDisableCompress(false) leaves
     * disableCompress false.
     */
    public TextConfigBuilder setExtraFlagY(boolean primary) {
      return setPrimary(primary);
    }

    public TextConfigBuilder setLoop(boolean loop) {
      return setDisableCompress(loop);
    }

    public TextConfigBuilder setExtraFlagW(boolean loop) {
      return setLoop(loop);
    }

    /**
     * The trim and position aliases write the same fields as the source and plain start/end
     * setters, so mixing both styles on one builder keeps only the later value.
     */
    public TextConfigBuilder setTrimStartUs(long trimStartUs) {
      return setSourceStartUs(trimStartUs);
    }

    public TextConfigBuilder setTrimEndUs(long trimEndUs) {
      return setSourceEndUs(trimEndUs);
    }

    public TextConfigBuilder setStartPositionUs(long startPositionUs) {
      return setStartUs(startPositionUs);
    }

    public TextConfigBuilder setEndPositionUs(long endPositionUs) {
      return setEndUs(endPositionUs);
    }

    /**
     * Passes the fields by position in constructor order, so adding a field means changing both
     * lists in step.
     */
    public TextConfig build() {
      return new TextConfig(ratioToScreen, size, color,  typeface, typefaceName, text, hasShadow, shadowColor, shadowRadius, animation, animationDurationMs, hasStroke, strokeColor, strokeWidth, hasBgColor, bgColor, spacePadding, uri, startUs, endUs, sourceStartUs, sourceEndUs, disableCompress, transform, disableAspectCorrect);
    }
  }
}
