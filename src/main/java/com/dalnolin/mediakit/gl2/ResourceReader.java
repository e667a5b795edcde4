package com.dalnolin.mediakit.gl2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads shader text from raw resources and loads drawables as GL textures. */
public final class ResourceReader {
    private ResourceReader() {
    }

    public static String readRawText(Resources resources, int rawId) {
        try (InputStream in = resources.openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decodes the drawable unscaled and uploads it to a new texture; returns the texture id. */
    public static int loadTexture(Resources resources, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
        return bitmap == null ? -1 : GlUtils.loadTexture(bitmap, -1, true);
    }
}
