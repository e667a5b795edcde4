/*
 * Resolves resource ids by name and type inside the app's own package, using the application
 * context held by DownloadComponentManager. Every typed getter funnels into getIdentifier, so each
 * of them returns 0 when no context is set yet or when the name is not found.
 */
package com.ss.android.socialbase.appdownloader;

import android.content.Context;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;

/** Looks up the app's resources by name; 0 when there is none. */
public class ResourceHelper {
    public static int getIdentifier(String name, String type) {
        Context c = DownloadComponentManager.getAppContext();
        return c == null ? 0 : c.getResources().getIdentifier(name, type, c.getPackageName());
    }

    /**
     * Same lookup as getIdentifier under a second name; the type is passed through unchanged.
     */
    public static int getResourceId(String name, String type) {
        return getIdentifier(name, type);
    }

    public static int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    public static int getId(String name) {
        return getIdentifier(name, "id");
    }

    public static int getStringId(String name) {
        return getIdentifier(name, "string");
    }

    public static int getDrawableId(String name) {
        return getIdentifier(name, "drawable");
    }

    public static int getStyleId(String name) {
        return getIdentifier(name, "style");
    }
}
