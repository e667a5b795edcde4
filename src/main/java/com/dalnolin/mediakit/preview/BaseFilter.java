package com.dalnolin.mediakit.preview;

import com.dalnolin.mediakit.base.ShaderProgram;

/**
 * The preview side's name for {@link ShaderProgram}: the default quad program.
 */
public class BaseFilter extends ShaderProgram {
}
