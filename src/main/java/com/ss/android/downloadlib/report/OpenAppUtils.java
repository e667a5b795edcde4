/*
 * Each open path builds an intent, starts it through start, and wraps the outcome in a JumpResult.
 * The first number is the path and its outcome: 1 and 2 are url opened and failed, 3 and 4 are
 * package, 5 and 6 are store. The second number is a reason code, with the error text from start.
 * openDownloaded chains the url path into the package path, and JumpUtils and QuickAppUtils reuse
 * start.
 */
package com.ss.android.downloadlib.report;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ss.android.downloadad.api.task.AdDownloadInfo;
import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.addownload.speed.AdJumpParams;
import com.ss.android.downloadlib.addownload.speed.JumpResult;

/** Opens the advertised app by deep link, by package or through the app store (types in JumpResult). */
public class OpenAppUtils {
    private static final String MARKET_PREFIX = "market://details?id=";

    public static JumpResult openByUrl(String url, AdDownloadInfo info) {
        if (TextUtils.isEmpty(url)) {
            // An empty url fails with reason 1 before any intent is built.
            return new JumpResult(2, 1, "empty url");
        }
        String error = start(AdConfigHolder.getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return error == null ? new JumpResult(1) : new JumpResult(2, 2, error);
    }

    public static JumpResult openByPackage(Context context, String packageName, AdDownloadInfo info) {
        Intent intent = DisplayUtils.buildIntent(context, packageName);
        if (intent == null) {
            // No launch intent means the package is missing or has no launcher activity: reason 3.
            return new JumpResult(4, 3, "no launch intent");
        }
        String error = start(context, intent);
        return error == null ? new JumpResult(3) : new JumpResult(4, 4, error);
    }

    public static JumpResult openDownloaded(DownloadAdInfo info, String url, String packageName) {
        JumpResult result = openByUrl(url, info);
        // The package is tried only when the url did not give type 1, so a failed deep link falls
        // back to starting the app.
        return result.getType() == 1 ? result : openByPackage(AdConfigHolder.getContext(), packageName, info);
    }

    public static JumpResult openByParams(Context context, AdJumpParams params, String packageName) {
        // The params are not read; this goes straight to the store page of packageName.
        return openByPackageName(context, packageName);
    }

    /** Opens the store page of the package. */
    public static JumpResult openByPackageName(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return new JumpResult(6, 5, "empty package");
        }
        return openUri(context, Uri.parse(MARKET_PREFIX + packageName));
    }

    public static JumpResult openUri(Context context, Uri uri) {
        String error = start(context, new Intent(Intent.ACTION_VIEW, uri));
        // Success carries reason 0 and the text "market"; failure carries reason 6 and start's
        // error text.
        return error == null ? new JumpResult(5, 0, "market") : new JumpResult(6, 6, error);
    }

    /** Starts the intent in a new task; returns null on success, else why it failed. */
    static String start(Context context, Intent intent) {
        if (context == null) {
            return "no context";
        }
        // Checking for a matching activity first means an unhandled intent returns "no activity"
        // instead of reaching startActivity.
        if (!DisplayUtils.canResolve(context, intent)) {
            return "no activity";
        }
        try {
            // NEW_TASK lets the intent start from a non-activity context, such as the application
            // context from AdConfigHolder.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return null;
        } catch (Exception e) {
            // Any exception from startActivity becomes its simple class name, for example
            // "SecurityException".
            return e.getClass().getSimpleName();
        }
    }
}
