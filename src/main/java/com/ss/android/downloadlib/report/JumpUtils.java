/*
 * Each flow tries to open something through OpenAppUtils, then sends one event through
 * AdEventReporter, either keyed by the ad id or carrying AdJumpParams. Whether an open worked is
 * judged only by the start result: a JumpResult of type 3 for a package, or a null error from
 * OpenAppUtils.start for a url.
 */
package com.ss.android.downloadlib.report;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ss.android.downloadlib.addownload.speed.AdJumpParams;
import com.ss.android.downloadlib.database.AdEventReporter;

import org.json.JSONObject;

/** The open flows TTDelegateActivity runs for its actions 12 to 15, each with its event. */
public class JumpUtils {

    public static void openWithJsonExtras(Context context, String packageName, long id, String url, String extrasJson) {
        JSONObject extras;
        try {
            // Malformed or empty extras text becomes an empty object, so the event is still sent.
            extras = TextUtils.isEmpty(extrasJson) ? new JSONObject() : new JSONObject(extrasJson);
        } catch (Exception e) {
            extras = new JSONObject();
        }
        // The package is tried first; the url is only tried when the package launch does not
        // return type 3, and an empty url counts as not opened.
        boolean opened = OpenAppUtils.openByPackage(context, packageName, null).getType() == 3
                || (!TextUtils.isEmpty(url) && open(context, url));
        report(opened ? "open_success" : "open_fail", extras, id);
    }

    public static void openDeepLinkWithReport(Context context, String url, long id, String type) {
        // The event label is type on success and type + "_fail" otherwise, for example "deeplink"
        // or "deeplink_fail".
        report(open(context, url) ? type : type + "_fail", new JSONObject(), id);
    }

    /** Opens the link; when nothing handles it, the store page of the ad's package. */
    public static void openLinkWithFallback(Context context, String url, long id, String type) {
        // Only when the link cannot be opened is the ad's store page tried, and only if an ad
        // record exists for the id.
        if (!open(context, url)) {
            com.ss.android.downloadad.api.task.DownloadAdInfo info =
                    com.ss.android.downloadlib.addownload.speed.AdJumpInfoManager.getInstance().getAdInfo(id);
            if (info != null) {
                OpenAppUtils.openByPackageName(context, info.getPackageName());
            }
        }
        // The same label is sent whatever happened, including when both the link and the store
        // page failed.
        report(type, new JSONObject(), id);
    }

    public static void openAdFallback(Context context, String url, long id) {
        report(open(context, url) ? "open_url" : "open_url_fail", new JSONObject(), id);
    }

    /** Opens the package; with report set, sends the result event for the action. */
    public static boolean openAndReport(Context context, AdJumpParams params, String packageName, JSONObject extra, boolean report, int action) {
        // Type 3 is the package-opened result of openByPackage.
        boolean opened = OpenAppUtils.openByPackage(context, packageName, params).getType() == 3;
        if (report) {
            // The action is written into the caller's extra object, replacing any "action" key
            // already there.
            DisplayUtils.putSafely(extra, "action", action);
            AdEventReporter.getInstance().sendEventWithExtraData(opened ? "open_success" : "open_fail", extra, params);
        }
        return opened;
    }

    private static boolean open(Context context, String url) {
        // An empty url is never started; otherwise success means start returned no error text.
        return !TextUtils.isEmpty(url) && OpenAppUtils.start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url))) == null;
    }

    private static void report(String label, JSONObject extra, long id) {
        // An empty label sends no event.
        if (!TextUtils.isEmpty(label)) {
            AdEventReporter.getInstance().sendEventById(label, extra, id);
        }
    }
}
