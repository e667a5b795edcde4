package com.dalnolin.mediakit.log;

/** The same logging role as logging.Logger2, under the name the exporter and renderers use. */
public interface Logger2 extends com.dalnolin.mediakit.logging.Logger2 {
}
