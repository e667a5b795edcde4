/*
 * Supports the step after an APK download finishes. It formats byte sizes, decides whether to
 * install the file or open the app already installed, compares the archive's package and version
 * with the installed one, builds file names, and provides small UI helpers. The install path runs
 * startInstall, then an optional InstallHandler, then startInstallByMode, which hands off to
 * either InstallerManager or installDownloadedApk. installDownloadedApk runs doInstall on an IO
 * thread, and doInstall parses the archive and then launches an installed app, a silent service or
 * an install intent. Parsed PackageInfo is cached on the DownloadInfo by getArchivePackageInfo,
 * and every text constant comes from decodeString over the shared encodedStrings table.
 */
package com.ss.android.socialbase.appdownloader;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.ss.android.socialbase.appdownloader.depend.FileUriProvider;
import com.ss.android.socialbase.appdownloader.depend.InstallCallback;
import com.ss.android.socialbase.appdownloader.depend.InstallHandler;
import com.ss.android.socialbase.appdownloader.depend.InstallInterceptor;
import com.ss.android.socialbase.appdownloader.depend.NotificationHandler;
import com.ss.android.socialbase.appdownloader.depend.SilentInstallInterceptor;
import com.ss.android.socialbase.appdownloader.env.RomDetector;
import com.ss.android.socialbase.appdownloader.env.apk.PackageArchiveReader;
import com.ss.android.socialbase.downloader.constants.DownloadStatus;
import com.ss.android.socialbase.downloader.depend.IDownloadFileUriProvider;
import com.ss.android.socialbase.downloader.depend.IDownloadNotificationEventListener;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationManager;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;
import com.ss.android.socialbase.downloader.utils.SystemUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApkInstallHelper {

    /**
     * Created on the first run of ensureNotificationChannel that gets past the null check, then
     * kept for the process so later calls skip registering the channel again.
     */
    private static NotificationChannel notificationChannel;

    /**
     * Shorthand for formatFileSizeDetailed with includeDecimal set to true, so every unit uses the
     * decimal pattern.
     */
    public static String formatFileSize(long fileSize) {
        return formatFileSizeDetailed(fileSize, true);
    }

    /**
     * Scans the dividers from largest to smallest and formats with the first one the size reaches.
     * For 1536, the first three dividers are too big and 1024 matches, so formatSizeWithUnit
     * divides to 1.5 and pairs it with units[3]. The last divider is 1, so any size of at least 1
     * finds a match and the result is never null. Zero and negative sizes take the early return
     * instead.
     */
    public static String formatFileSizeDetailed(long size, boolean includeDecimal) {
        // The dividers are 2^40, 2^30, 2^20, 2^10 and 1. They are ordered largest first so the
        // loop picks the biggest unit that fits.
        final long[] dividers = new long[]{
                1099511627776L, 1073741824L, 1048576L, 1024L, 1L
        };
        // Unit labels line up by index with dividers; units[4] pairs with the divider 1 and is
        // also used for the below-one case.
        final String[] units = new String[]{decodeString(625, 627, 2950), decodeString(627, 629,
                3005), decodeString(629, 631, 6836), decodeString(631, 633, 7582),
                decodeString(633, 634, 10999)};
        // Sizes below 1 skip the division loop and return a fixed prefix followed by the smallest
        // unit label.
        if (size < 1) {
            return new StringBuilder(decodeString(634, 636, 7967)).append(units[4]).toString();
        }
        String result = null;
        // Breaks at the first match, so a larger divider always wins over smaller ones.
        for (int i = 0; i < dividers.length; i++) {
            final long divider = dividers[i];
            if (size >= divider) {
                result = formatSizeWithUnit(size, divider, units[i], includeDecimal);
                break;
            }
        }
        return result;
    }

    /**
     * Uses the same largest-first scan as formatFileSizeDetailed, but with its own unit table and
     * with formatSizePart, which puts no separator between number and unit. For 3 * 1048576 bytes
     * the match is 1048576 at index 2, giving 3.0 with units[2].
     */
    public static String formatBytes(long bytes) {
        final long[] dividers = new long[]{
                1099511627776L, 1073741824L, 1048576L, 1024L, 1L
        };
        // Unit labels parallel to dividers, one per power of 1024, separate from the table used by
        // formatFileSizeDetailed.
        final String[] units = new String[]{decodeString(136, 138, 7847), decodeString(138, 140,
                1377), decodeString(140, 142, 7477), decodeString(142, 144, 6643), decodeString(144, 145, 11995)};
        // Zero and negative inputs return a fixed prefix plus the byte-level unit.
        if (bytes < 1) {
            return new StringBuilder(decodeString(145, 147, 6695)).append(units[4]).toString();
        }
        String result = null;
        for (int i = 0; i < dividers.length; i++) {
            final long divider = dividers[i];
            if (bytes >= divider) {
                result = formatSizePart(bytes, divider, units[i]);
                break;
            }
        }
        return result;
    }

    /**
     * Divides only when divider is above 1, so byte-level values are formatted as is. One pattern
     * is used when includeDecimal is false and the suffix is neither of two specific unit labels;
     * every other case uses the second pattern. A separator always sits between the number and the
     * suffix.
     */
    private static String formatSizeWithUnit(long value, long divider, String suffix, boolean includeDecimal) {
        double computedValue = (double) value;
        if (divider > 1) {
            computedValue = computedValue / divider;
        }
        String separator = decodeString(615, 616, 1493);
        // Both equality checks must fail before the first pattern is used, so the two listed units
        // always get the second pattern, whatever includeDecimal says.
        if (!includeDecimal && !decodeString(616, 618, 7031).equals(suffix)
                && !decodeString(618, 620, 4586).equals(suffix)) {
            return new DecimalFormat(decodeString(620, 621, 6592)).format(computedValue) + separator + suffix;
        }
        return new DecimalFormat(decodeString(621, 625, 4557)).format(computedValue) + separator + suffix;
    }

    /**
     * Same division rule as formatSizeWithUnit. One specific unit label gets its own pattern and
     * every other unit shares the second pattern. The suffix is appended directly with no
     * separator.
     */
    private static String formatSizePart(long value, long divider, String suffix) {
        double computedValue = (double) value;
        if (divider > 1) {
            computedValue = computedValue / divider;
        }
        if (decodeString(608, 610, 5988).equals(suffix)) {
            return new DecimalFormat(decodeString(610, 611, 1756)).format(computedValue) + suffix;
        }
        return new DecimalFormat(decodeString(611, 615, 3772)).format(computedValue) + suffix;
    }

    /**
     * With no InstallHandler configured, the install runs straight through startInstallByMode.
     * With one configured, the handler receives the task's DownloadInfo and decides if and when
     * onProceed runs the install.
     */
    public static int startInstall(final Context context, final int id, final boolean autoInstall) {
        InstallHandler installHandler = DownloadConfigHolder.getInstance().getInstallHandler();
        if (installHandler == null) {
            return startInstallByMode(context, id, autoInstall);
        }
        // The handler gets whatever the downloader returns for this id, without a null check here.
        DownloadInfo info = Downloader.getInstance(context).getDownloadInfo(id);
        // The result is held per call so the callback can overwrite it. If the handler calls
        // onProceed synchronously, the real install result is returned. If it defers the call,
        // this method returns 1.
        final int[] installResult = {1};
        installHandler.handleInstall(info, new InstallCallback() {
            @Override
            public void onProceed() {
                installResult[0] = startInstallByMode(context, id, autoInstall);
            }
        });
        return installResult[0];
    }

    /**
     * Reads two per-task integer settings. One decides whether the task's notification is
     * cancelled first; the other chooses between InstallerManager and installDownloadedApk.
     */
    private static int startInstallByMode(Context context, int id, boolean autoInstall) {
        DownloadSetting setting = DownloadSetting.obtain(id);
        // A value of exactly 1 cancels the download notification for this id before any install
        // attempt; other values leave it shown.
        int installInterrupt = setting.optInt(decodeString(278, 296, 3895));
        if (installInterrupt == 1) {
            DownloadNotificationManager.getInstance().cancelNotification(id);
        }
        // Runs the installer-config check from InstallerManager.
        isJsonFlagEnabled(InstallerManager.getInstance().getInstallerConfig());
        // Defaults to 0, so unless the setting is explicitly 1 the install goes through
        // installDownloadedApk.
        boolean delegateToInstaller = setting.optInt(decodeString(296, 316, 8723), 0) == 1;
        if (delegateToInstaller) {
            return InstallerManager.getInstance().install(context, id, autoInstall);
        }
        return installDownloadedApk(context, id, autoInstall);
    }

    /**
     * Returns 1 as soon as the install work is queued, not when it finishes. The real doInstall
     * result is reported later from the IO thread. Queuing requires a task, a MIME type equal to a
     * fixed string, a non-empty save path and name, and an existing file. If any of these fails,
     * the method returns 2 and reports it at once.
     */
    public static int installDownloadedApk(final Context context, final int id, final boolean autoInstall) {
        int result;
        Downloader downloader = Downloader.getInstance(context);
        final DownloadInfo info = downloader.getDownloadInfo(id);
        if (info != null) {
            String mimeType = info.getMimeType();
            // The MIME comparison is against a fixed constant, so tasks whose MIME type is null or
            // different fall straight to the result of 2.
            if (decodeString(97, 136, 7839).equals(mimeType) &&
                    !TextUtils.isEmpty(info.getSavePath()) && !TextUtils.isEmpty(info.getName())) {
                final File file = new File(info.getSavePath(), info.getName());
                if (file.exists()) {
                    // Runs off the calling thread because doInstall may start and wait for an
                    // external process and parse the archive.
                    DownloadComponentManager.submitIOTask(new Runnable() {
                        @Override
                        public void run() {
                            // prepareInstall is called before doInstall on the same IO thread.
                            DownloadConfigHolder.getInstance().prepareInstall();
                            int result = doInstall(context, id, autoInstall, info, file);
                            // The open-installer listener is notified only when doInstall reports
                            // 1, and it receives a null second argument.
                            if (result == 1 && DownloadConfigHolder.getInstance().getOpenInstallerListener() != null) {
                                DownloadConfigHolder.getInstance().getOpenInstallerListener().onOpenInstaller(info, null);
                            }
                            reportInstallResult(info, autoInstall, result);
                        }
                    });
                    // A result of 1 here means queued; the task's outcome is reported separately
                    // by the background runnable.
                    result = 1;
                    return result;
                }
            }
        }
        // Reached for a missing task, a wrong MIME type, an empty path or name, or an absent file.
        result = 2;
        reportInstallResult(info, autoInstall, result);
        return result;
    }

    /**
     * Sends one analytics event per install attempt through the global event listener, keyed by
     * the task id. Nothing is sent when info is null.
     */
    private static void reportInstallResult(DownloadInfo info, boolean autoInstall, int result) {
        if (info == null) {
            return;
        }
        JSONObject extra = new JSONObject();
        try {
            // The auto flag is encoded as 1 for automatic installs and 2 for manual ones.
            extra.put(decodeString(186, 193, 1987),
                    autoInstall ? 1 : 2);
            extra.put(decodeString(193, 204, 11657),
                    result);
            // getFilePackageName is filled in by doInstall after a successful parse, so a failed
            // parse or an early failure leaves whatever value the task already held.
            extra.put(decodeString(204, 221, 3602),
                    info.getFilePackageName());
        } catch (Exception e) {
            // A failing put only prints its stack trace; the event is still sent with the fields
            // added before the failure.
            e.printStackTrace();
        }
        DownloadComponentManager.getEventListener().onEvent(info.getId(),
                decodeString(221, 240, 5124), extra);
    }

    /**
     * Returns true only when installerJson parses as a JSON object and one fixed boolean key is
     * true. Null, empty or malformed input gives false, and malformed input also prints a stack
     * trace.
     */
    public static boolean isJsonFlagEnabled(String installerJson) {
        boolean result = false;
        if (TextUtils.isEmpty(installerJson)) {
            return result;
        }
        try {
            JSONObject jsonObject = new JSONObject(installerJson);
            if (jsonObject.optBoolean(decodeString(995, 1003, 11639), false)) {
                result = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Result codes: 1 when an app, service, helper or install screen was launched or handed the
     * job; 2 when a package mismatch is intercepted or a handler takes over the install UI; 0 when
     * no intent can be built for another reason or launching it fails. For example, if the
     * installed app has no launch intent, intent is null and techFlag stays 0, so isInitApp
     * becomes true and the result is 0.
     */
    public static int doInstall(
            final Context context,
            final int id,
            final boolean autoInstall,
            final DownloadInfo info,
            final File file
    ) {
        // Only used at the end to choose between 0 and 2 when no intent was produced.
        boolean isInitApp = false;
        // APKs stored under the data directory get a command run on them before parsing
        if (file.getPath().startsWith(Environment.getDataDirectory().getAbsolutePath())) {
            Process process = null;
            try {
                String command = new StringBuilder(decodeString(316, 326, 2722))
                        .append(file.getAbsolutePath())
                        .toString();
                // A fixed command string with the file's absolute path appended is executed.
                // waitFor makes parsing start only after the command ends.
                process = Runtime.getRuntime().exec(command);
                process.waitFor();
            } catch (Throwable e) {
                // Any failure here is only printed, and the install continues with parsing.
                e.printStackTrace();
            } finally {
                if (process != null) {
                    // The process is destroyed in finally, so it is released even when waitFor is
                    // interrupted.
                    process.destroy();
                }
            }
        }
        PackageInfo packageInfo = null;
        Throwable parseError;
        // A single-element array lets buildInstallIntent report back whether a handler took over
        // the install UI; it stays 0 unless set to 1.
        int[] techFlag = {0};
        try {
            // getArchivePackageInfo caches the parsed info on the task, so later checks on the same
            // task reuse it instead of re-reading the file.
            packageInfo = getArchivePackageInfo(info, file);
            if (packageInfo != null) {
                // Records the archive's real package name on the task; reportInstallResult later
                // sends this value.
                info.setFilePackageName(packageInfo.packageName);
            }
            parseError = null;
        } catch (Throwable e) {
            // The parse failure is kept only to be passed as the cause to the install monitor.
            parseError = e;
        }

        // The monitor gets code 2001 with the parse error when no PackageInfo was obtained,
        // whether the parser returned null or threw, and code 11 when parsing succeeded.
        if (DownloadConfigHolder.getInstance().getInstallMonitor() != null) {
            if (packageInfo == null) {
                BaseException e = new BaseException(2001, parseError);
                DownloadConfigHolder.getInstance().getInstallMonitor().onInstallEvent(info, e, e.getErrorCode());
            } else {
                DownloadConfigHolder.getInstance().getInstallMonitor().onInstallEvent(info, null, 11);
            }
        }
        // Checked before any launch, so an intercepted package mismatch returns 2 without opening
        // anything.
        if (shouldInterceptPackageMismatch(context, info, packageInfo)) {
            return 2;
        }
        // When this per-task bug-fix switch is on, the parsed package name and version code are
        // stored in the task's temp cache data. isPackageVersionMatched falls back to cached
        // values from that map when the APK file no longer exists.
        if (packageInfo != null && DownloadSetting.obtain(info.getId()).optBugFix(decodeString(326, 348,
                10939))) {
            info.getTempCacheData().put(decodeString(348, 370, 12057), packageInfo.packageName);
            info.getTempCacheData().put(decodeString(370, 392, 7982), packageInfo.versionCode);
        }
        Intent intent;
        // isInstalledVersionNotNewer returns false for a null PackageInfo, so packageInfo is
        // non-null inside this branch. With file version 5 and installed version 5, the default
        // comparison is 5 <= 5, which is true, so the existing app is opened instead of
        // reinstalled.
        if (isInstalledVersionNotNewer(context, info, packageInfo)) {
            String packageName = packageInfo.packageName;
            // getLaunchIntentForPackage returns null for a package with no launcher entry, which
            // leads to the result of 0 below.
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        } else {
            // The silent service is tried only for manual installs. On success a flag is stored in
            // temp cache data and 1 is returned without any intent.
            if (!autoInstall && installBySilentService(context, id, file)) {
                info.getTempCacheData().put(decodeString(392, 420, 2108), Boolean.TRUE);
                return 1;
            }
            // May return null when no Uri can be made, or when a handler or listener takes over
            // the UI; in the second case it sets techFlag to 1.
            intent = buildInstallIntent(context, info, file, autoInstall, techFlag);
        }

        if (intent == null) {
            // techFlag 1 means a handler took over, which gives 2; any other null intent gives 0.
            if (techFlag[0] != 1) {
                isInitApp = true;
            }
            return !isInitApp ? 2 : 0;
        } else {
            // Needed because context may be an application or service context, which cannot start
            // an activity without a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Only link-mode tasks with this per-task setting equal to 1 get the extra boolean
            // flag on the intent.
            if (info.getLinkMode() > 0 && DownloadSetting.obtain(info.getId()).optInt(decodeString(420,
                    445, 5024), 0) == 1) {
                intent.putExtra(decodeString(445, 479, 4211), true);
            }
            // InstallAfterHelper is consulted only when techFlag is 0. If it accepts the intent,
            // the method returns 1 without launching the intent here.
            boolean multiInstall = techFlag[0] == 0 && InstallAfterHelper.tryInstall(context, info, intent, autoInstall);
            if (!multiInstall) {
                return launchInstallIntent(context, intent);
            }
            return 1;
        }
    }

    /**
     * Tries the configured app installer first and returns 1 if it accepts the intent. A false
     * answer or an exception falls through to startActivity. Returns 0 only when both paths fail.
     */
    public static int launchInstallIntent(Context context, Intent intent) {
        try {
            if (DownloadConfigHolder.getInstance().getAppInstaller() != null) {
                if (DownloadConfigHolder.getInstance().getAppInstaller().installApp(intent)) {
                    return 1;
                }
            }
        } catch (Throwable e) {
            //ignore;
        }
        try {
            context.startActivity(intent);
            return 1;
        } catch (Throwable e) {
            //ignore;
        }
        return 0;
    }

    /**
     * Acts only when the archive was parsed and its package name differs from the task's expected
     * name; a null expected name also counts as a difference. The global notification handler gets
     * event 8 with both names and can intercept. Otherwise the per-task listener, if present, is
     * notified, and the answer depends on the configured interceptor. With neither handler
     * interception nor a listener, a mismatch is not intercepted.
     */
    public static boolean shouldInterceptPackageMismatch(Context context, DownloadInfo info, PackageInfo packageInfo) {
        if (packageInfo != null && !packageInfo.packageName.equals(info.getPackageName())) {
            NotificationHandler notificationHandler = DownloadConfigHolder.getInstance().getNotificationHandler();
            if (notificationHandler != null) {
                notificationHandler.handleNotificationEvent(info.getId(), 8,
                        info.getPackageName(), packageInfo.packageName, "");
                // When the handler does not intercept, the per-task listener below can still be
                // notified for the same mismatch.
                if (notificationHandler.shouldIntercept()) {
                    return true;
                }
            }
            IDownloadNotificationEventListener listener = Downloader.getInstance(context).getDownloadNotificationEventListener(info.getId());
            if (listener != null) {
                listener.onNotificationEvent(8, info, packageInfo.packageName, "");
                InstallInterceptor interceptor = DownloadConfigHolder.getInstance().getInstallInterceptor();
                // Intercepts only when the configured interceptor is a SilentInstallInterceptor
                // with interception enabled; any other interceptor type, or none, returns false.
                return interceptor instanceof SilentInstallInterceptor && ((SilentInstallInterceptor) interceptor).isInterceptEnabled();
            }
        }
        return false;
    }

    /**
     * Disabled by default: the setting defaults to 1, and 1 returns false at once. Otherwise it is
     * attempted only when one of the two RomDetector checks passes and the named service exists.
     * The service gets the APK path and its own package name in a bundle, along with two fixed
     * integer fields. Returns true when startService does not throw.
     */
    public static boolean installBySilentService(Context context, int id, File apkFile) {
        if (DownloadSetting.obtain(id).optInt(decodeString(676, 700, 5372), 1) == 1) {
            return false;
        } else if (RomDetector.isRomPropTypeA() || RomDetector.isRomPropTypeB()) {
            String servicePackageName = decodeString(700, 721, 2250);
            String serviceClassName = decodeString(721, 766, 5620);
            // Skips the start when the service is not found, which avoids an exception from
            // starting a missing component.
            if (SystemUtils.checkServiceExists(context, servicePackageName, serviceClassName)) {
                Intent intent = new Intent();
                ComponentName componentName = new ComponentName(servicePackageName, serviceClassName);
                intent.setComponent(componentName);
                Bundle bundle = new Bundle();
                bundle.putInt(decodeString(766, 772, 1196), 0);
                bundle.putInt(decodeString(772, 776, 11553), 256);
                String filePath = apkFile.getPath();
                bundle.putString(decodeString(776, 783, 356), filePath);
                bundle.putString(decodeString(783, 795, 17), servicePackageName);
                intent.putExtras(bundle);
                try {
                    context.startService(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Every package lookup in this class uses these flags: 16384 when the config holder asks for
     * extra flags, otherwise 0.
     */
    public static int getPackageQueryFlags() {
        int queryFlags = 0;
        if (DownloadConfigHolder.getInstance().needExtraPackageFlags()) {
            queryFlags = 16384;
        }
        return queryFlags;
    }

    /**
     * Resolves the Uri in order. A per-task provider is used if given; otherwise the global
     * FileUriProvider is tried. Exceptions from either leave the Uri null. The global provider is
     * skipped whenever a per-task provider exists, even if that provider returned null.
     */
    public static Uri getFileUri(
            int id,
            IDownloadFileUriProvider fileUriProvider,
            Context context,
            String providerAuthority,
            File file
    ) {
        Uri uri = null;
        if (fileUriProvider != null) {
            try {
                uri = fileUriProvider.getUriForFile(providerAuthority, file.getAbsolutePath());
            } catch (Throwable e) {
            }
        } else {
            FileUriProvider fup = DownloadConfigHolder.getInstance().getFileUriProvider();
            if (fup != null) {
                try {
                    uri = fup.getUriForFile(id, providerAuthority, file.getAbsolutePath());
                } catch (Throwable e) {
                }
            }
        }

        // The fallback uses FileProvider only on API 24 and above with a non-empty authority;
        // older devices, or an empty authority, get a plain file Uri. A failure here returns null.
        if (uri == null) {
            try  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !TextUtils.isEmpty(providerAuthority)) {
                    uri = FileProvider.getUriForFile(context, providerAuthority, file);
                } else {
                    uri = Uri.fromFile(file);
                }
            } catch (Throwable e3) {
                e3.printStackTrace();
            }
        }
        return uri;
    }

    /**
     * Returns null when no Uri can be made, leaving techFlag at 0, so doInstall returns 0.
     * Otherwise it builds an intent with a fixed action and MIME type and asks the notification
     * handler, then the per-task listener, whether they take over the UI. Whenever a listener
     * exists, its answer replaces the handler's.
     */
    private static Intent buildInstallIntent(final Context context, final DownloadInfo info,
                                             File file, final boolean isAutoInstall,
                                             int[] techFlag) {
        IDownloadFileUriProvider fileUriProvider = Downloader.getInstance(context)
                .getDownloadFileUriProvider(info.getId());
        String providerAuthority = DownloadConfigHolder.getInstance().getFileProviderAuthority();
        Uri uri = getFileUri(info.getId(), fileUriProvider, context, providerAuthority, file);
        if (uri == null) {
            return null;
        } else {
            Intent intent = new Intent(decodeString(479, 505, 2200));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 the installer reads the APK through a content Uri and needs this
                // grant.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setDataAndType(uri, decodeString(505, 544, 1574));
            NotificationHandler handler = DownloadConfigHolder.getInstance().getNotificationHandler();
            boolean customUi = false;
            if (handler != null) {
                customUi = handler.interceptInstall(info.getId(), isAutoInstall);
            }

            IDownloadNotificationEventListener notificationEventListener = Downloader.getInstance(context)
                    .getDownloadNotificationEventListener(info.getId());
            if (notificationEventListener != null) {
                // Assignment, not OR: a listener returning false cancels an earlier true from the
                // handler.
                customUi = notificationEventListener.interceptAfterNotificationSuccess(isAutoInstall);
            }

            // Writes 1 back to the caller when intercepted, and returns null so doInstall reports
            // 2 instead of launching.
            techFlag[0] = customUi ? 1 : 0;
            return techFlag[0] != 0 ? null : intent;
        }
    }

    /**
     * An empty packageName never matches. Equality with the task's expected package name matches
     * at once. Otherwise the task must have a file name, and isPackageVersionMatched must find the
     * same package at the same installed version, checked with the application context.
     */
    public static boolean isDownloadedPackageMatch(DownloadInfo info, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        } else if (!TextUtils.isEmpty(info.getPackageName()) && packageName.equals(info.getPackageName())) {
            return true;
        } else {
            return !TextUtils.isEmpty(info.getName()) && isPackageVersionMatched(DownloadComponentManager.getAppContext(), info, packageName);
        }
    }

    /**
     * Matches only when the archive's package name equals packageName and its version code equals
     * the installed one exactly. File version 120 with installed 120 is true; with installed 121
     * it is false. When the file is gone and the bug-fix switch is on, cached values from temp
     * cache data are used instead. Any exception leaves the result false.
     */
    public static boolean isPackageVersionMatched(Context context, DownloadInfo info, String packageName) {
        boolean isMatched = false;
        if (context == null) {
            return false;
        } else {
            try {
                File packageFile = new File(info.getSavePath(), info.getName());
                boolean b = packageFile.exists();
                if (b) {
                    // Logs the file name, its length and the task URL at error level before
                    // parsing.
                    String msg = new StringBuilder(decodeString(841, 877, 7539))
                            .append(info.getName())
                            .append(decodeString(877, 890, 899))
                            .append(packageFile.length())
                            .append(decodeString(890, 899, 6194))
                            .append(info.getUrl()).toString();
                    Log.e(decodeString(825, 841, 8087), msg);
                    // Uses the PackageInfo cached on the task when present, so an earlier parse is
                    // reused.
                    PackageInfo packageInfo = getArchivePackageInfo(info, packageFile);
                    if (packageInfo == null) {
                        return false;
                    }
                    if (!packageInfo.packageName.equals(packageName)) {
                        return false;
                    }
                    int versionCode = packageInfo.versionCode;
                    PackageInfo pkgInfo = null;
                    try {
                        PackageManager m = context.getPackageManager();
                        // NameNotFoundException leaves pkgInfo null, meaning not installed and
                        // therefore not matched.
                        pkgInfo = m.getPackageInfo(packageName, getPackageQueryFlags());
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    if (pkgInfo != null && versionCode == pkgInfo.versionCode) {
                        isMatched = true;
                    }
                } else { //如果文件已删除，则依靠缓存
                    if (DownloadSetting.obtain(info.getId()).optBugFix(decodeString(899, 921, 366))) {
                        String packageNameCache = DownloadUtils.getString(info.getTempCacheData()
                                .get(decodeString(921, 943, 7467)), null);
                        // A missing cached version defaults to 0, which only matches an installed
                        // version code of 0.
                        int versionCodeCache = DownloadUtils.getInt(info.getTempCacheData()
                                .get(decodeString(943, 965, 11680)), 0);
                        // A null or empty cached package name leaves the result false without any
                        // package lookup.
                        if (packageNameCache != null && !TextUtils.isEmpty(packageNameCache)) {
                            if (!packageNameCache.equals(packageName)) {
                                return false;
                            }
                            PackageInfo pkgInfo = null;
                            try {
                                pkgInfo = context.getPackageManager().getPackageInfo(packageName, getPackageQueryFlags());
                            } catch (PackageManager.NameNotFoundException e) {
                            }
                            if (pkgInfo != null && versionCodeCache == pkgInfo.versionCode) {
                                isMatched = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isMatched;
        }
    }


    /**
     * Shorthand for isOlderThanInstalled with the version-key fallback off, so the per-task
     * setting picks strict or non-strict comparison.
     */
    public static boolean isInstalledVersionNotNewer(Context context, DownloadInfo info,
                                                     PackageInfo filePkgInfo) {
        return isOlderThanInstalled(context, info, filePkgInfo, false);
    }

    /**
     * Returns false for a null archive PackageInfo or when the package is not installed. As a side
     * effect, it stores the archive's version code on info before the lookup, even when the result
     * is false. With the fallback flag, or the per-task setting equal to 1, the file must be
     * strictly older. Otherwise equal versions also count. File 10 against installed 10 gives true
     * by default and false in strict mode.
     */
    public static boolean isOlderThanInstalled(Context context, DownloadInfo info,
                                               PackageInfo filePkgInfo, boolean enableVersionKeyFallback) {
        if (filePkgInfo == null) {
            return false;
        } else {
            String packageName = filePkgInfo.packageName;
            int versionCode = filePkgInfo.versionCode;
            if (info != null) {
                info.setAppVersionCode(versionCode);
            }

            PackageInfo pkgInfo = null;
            try {
                PackageManager m = context.getPackageManager();
                pkgInfo = m.getPackageInfo(packageName, getPackageQueryFlags());
            } catch (PackageManager.NameNotFoundException e) {
            }

            if (pkgInfo == null) {
                return false;
            } else {
                int installedVersionCode = pkgInfo.versionCode;
                if (enableVersionKeyFallback) {
                    return versionCode < installedVersionCode;
                } else if (info != null && DownloadSetting.obtain(info.getId()).optInt(decodeString(795,
                        825, 4443), 0) == 1) {
                    return versionCode < installedVersionCode;
                } else {
                    return versionCode <= installedVersionCode;
                }
            }
        }
    }

    /**
     * Allows the legacy archive check when the task has no stored version code.
     */
    public static boolean isAlreadyInstalled(Context context, DownloadInfo downloadInfo) {
        return isInstalledWithVersion(context, downloadInfo, true);
    }

    /**
     * With no stored version code and allowLegacyCheck true, the decision comes from the archive
     * on disk. Otherwise the stored version code is compared with the installed package named by
     * the task. With allowLegacyCheck false and a stored code of 0, any installed version of at
     * least 0 passes, because 0 <= installed.
     */
    public static boolean isInstalledWithVersion(Context context, DownloadInfo downloadInfo,
                                                 boolean allowLegacyCheck) {
        if (downloadInfo == null) {
            return false;
        } else {
            String packageName = downloadInfo.getPackageName();
            int appVersionCode = downloadInfo.getAppVersionCode();
            if (appVersionCode <= 0 && allowLegacyCheck) {
                return isDownloadedApkInstalled(context, downloadInfo);
            } else {
                PackageInfo pkgInfo = null;
                try {
                    PackageManager m = context.getPackageManager();
                    pkgInfo = m.getPackageInfo(packageName, getPackageQueryFlags());
                } catch (PackageManager.NameNotFoundException e) {
                }

                if (pkgInfo == null) {
                    return false;
                } else {
                    // A per-task setting of 1 requires the stored version to be strictly older
                    // than the installed one; by default equal versions also count.
                    if (DownloadSetting.obtain(downloadInfo.getId()).optInt(decodeString(965,
                            995, 12230), 0) == 1) {
                        return appVersionCode < pkgInfo.versionCode;
                    } else {
                        return appVersionCode <= pkgInfo.versionCode;
                    }
                }
            }
        }
    }

    /**
     * Prefers the version code already stored on the task. When that is 0 or less, the archive is
     * parsed and the result is stored, so later calls skip the parse. Returns 0 on missing inputs,
     * a failed parse or any exception.
     */
    public static int getApkVersionCode(Context context, DownloadInfo downloadInfo) {
        if (context != null && downloadInfo != null &&
                !TextUtils.isEmpty(downloadInfo.getSavePath())
                && !TextUtils.isEmpty(downloadInfo.getName())) {
            int appVersionCode = downloadInfo.getAppVersionCode();
            if (appVersionCode > 0) {
                return appVersionCode;
            } else {
                try {
                    PackageInfo packageInfo = getPackageInfoFromFile(context, downloadInfo,
                            downloadInfo.getSavePath(), downloadInfo.getName());
                    if (packageInfo != null) {
                        appVersionCode = packageInfo.versionCode;
                        downloadInfo.setAppVersionCode(appVersionCode);
                        return appVersionCode;
                    }
                } catch (Throwable e) {
                }
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Reads the archive from the task's save path and name, then applies the non-strict-by-default
     * version comparison. Returns false on any missing input or unreadable file.
     */
    public static boolean isDownloadedApkInstalled(Context context, DownloadInfo downloadInfo) {
        if (context != null && downloadInfo != null &&
                !TextUtils.isEmpty(downloadInfo.getSavePath())
                && !TextUtils.isEmpty(downloadInfo.getName())) {
            PackageInfo filePkgInfo = getPackageInfoFromFile(context, downloadInfo,
                    downloadInfo.getSavePath(), downloadInfo.getName());
            return isInstalledVersionNotNewer(context, downloadInfo, filePkgInfo);
        } else {
            return false;
        }
    }

    /**
     * Returns null for an empty path or name and for a missing file. Otherwise it logs the path
     * and size and parses through the task's PackageInfo cache.
     */
    public static PackageInfo getPackageInfoFromFile(Context context, DownloadInfo downloadInfo,
                                                     String savePath, String name) {
        if (!TextUtils.isEmpty(savePath) && !TextUtils.isEmpty(name)) {
            File dst = new File(savePath, name);
            if (!dst.exists()) {
                return null;
            } else {
                String msg = new StringBuilder(decodeString(544, 580, 11666))
                        .append(dst.getPath())
                        .append(decodeString(580, 592, 7109))
                        .append(dst.length()).toString();
                Log.e(decodeString(592, 608, 6801), msg);
                return getArchivePackageInfo(downloadInfo, dst);
            }
        } else {
            return null;
        }
    }

    /**
     * An empty URL gives an empty string. With newTaskFixed, a non-empty name is kept; otherwise
     * the URL's last segment is used unless it is empty or contains a two-character marker, in
     * which case a default name is used. Without newTaskFixed, a valid last segment is preferred,
     * then name, then the default. For last segment "y" and name "x", the fixed path gives "x" and
     * the other gives "y".
     */
    public static String getFileName(String url, String name, String realName, boolean newTaskFixed) {
        final String emptyString = "";
        String fileName = name;
        if (TextUtils.isEmpty(url)) {
            return emptyString;
        } else {
            Uri uri = Uri.parse(url);
            final String defaultFileName = decodeString(659, 670, 11840);
            final String invalidSegmentMarker = decodeString(670, 672, 4831);
            if (newTaskFixed) {
                if (TextUtils.isEmpty(name)) {
                    if (TextUtils.isEmpty(uri.getLastPathSegment())
                            || uri.getLastPathSegment().contains(invalidSegmentMarker)) {
                        fileName = defaultFileName;
                    } else {
                        fileName = uri.getLastPathSegment();
                    }
                }
            } else {
                fileName = emptyString;
                if (!TextUtils.isEmpty(uri.getLastPathSegment())
                        && !uri.getLastPathSegment().contains(invalidSegmentMarker)) {
                    fileName = uri.getLastPathSegment();
                }
                if (!TextUtils.isEmpty(fileName)) {
                    // An empty branch: a usable URL segment is kept as is.
                    ;
                } else if (TextUtils.isEmpty(name)) {
                    fileName = defaultFileName;
                } else {
                    fileName = name;
                }
            }

            // Only when realName equals the fixed default name is a four-character suffix
            // appended, and only if fileName does not already end with it.
            if (isDefaultName(realName)) {
                final String suffix = decodeString(672, 676, 2500);
                if (!fileName.endsWith(suffix)) {
                    fileName = fileName + suffix;
                }
            }
            return fileName;
        }
    }

    /**
     * Delegates to the download library's own default path.
     */
    public static String getDefaultDownloadPath() {
        return DownloadUtils.getDownloadPath();
    }

    // Names the download library calls these helpers by.
    public static String generateFileName(String url, String name, String realName, boolean newTaskFixed) {
        return getFileName(url, name, realName, newTaskFixed);
    }

    public static String getDefaultSavePath() {
        return getDefaultDownloadPath();
    }

    public static String resolvePathName(String defaultName, DownloadSetting setting) {
        return getFormattedNameFromSetting(defaultName, setting);
    }

    /**
     * Returns an empty string when setting is null or has no JSON object under the fixed key. A
     * missing format key makes optString return an empty string, which is returned as is. A
     * leading one-character prefix is stripped. Without a two-character placeholder, defaultName
     * is appended; with one, String.format inserts it, and a formatting failure keeps the
     * unformatted text.
     */
    public static String getFormattedNameFromSetting(String defaultName, DownloadSetting setting) {
        if (setting != null) {
            JSONObject jsonObject = setting.optJSONObject(decodeString(636, 648, 1203));
            if (jsonObject != null) {
                String formatName = jsonObject.optString(decodeString(648, 656, 7861));
                if (!TextUtils.isEmpty(formatName) && formatName.startsWith(decodeString(656, 657, 4459))) {
                    formatName = formatName.substring(1);
                }

                if (!TextUtils.isEmpty(formatName)) {
                    if (!formatName.contains(decodeString(657, 659, 11057))) {
                        formatName += defaultName;
                    } else {
                        try {
                            formatName = String.format(formatName, defaultName);
                        } catch (Throwable e) {
                        }
                    }
                    // Keeps the last 255 characters, so the end of the name survives; a
                    // 300-character result becomes substring(45).
                    if (formatName.length() > 255) {
                        formatName = formatName.substring(formatName.length() - 255);
                    }
                }
                return formatName;
            }
        }
        return "";
    }

    /**
     * True when the first key is true, or when the second key is explicitly false. Because the
     * second key defaults to true, a missing key never counts. Null, empty or malformed JSON gives
     * false.
     */
    public static boolean isJsonFlagSet(String installerJson) {
        boolean result = false;
        if (TextUtils.isEmpty(installerJson)) {
            return result;
        }
        try {
            JSONObject jsonObject = new JSONObject(installerJson);
            if (jsonObject.optBoolean(decodeString(240, 248, 613), false)
                    || !jsonObject.optBoolean(decodeString(248, 278, 3565),
                            true)) {
                result = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps 0 to 0, -2 to 2 and 1 to 4, and these checks come first whatever DownloadStatus says
     * about those values. Then statuses that count as downloading map to 1, as does 11. Finished
     * statuses map to 3 and everything else maps to 0.
     */
    public static int mapDownloadStatus(int downloadStatus) {
        final int newStatus = 0;
        if (downloadStatus == 0) {
            return newStatus;
        } else if (downloadStatus == -2) {
            return 2;
        } else if (downloadStatus == 1) {
            return 4;
        } else {
            if (!DownloadStatus.isDownloading(downloadStatus)) {
                if (downloadStatus == 11) {
                    return 1;
                } else {
                    return DownloadStatus.isDownloadOver(downloadStatus) ? 3 : newStatus;
                }
            } else {
                return 1;
            }
        }
    }

    /**
     * Null or empty names are never the default; otherwise this is an exact comparison with one
     * fixed string.
     */
    public static boolean isDefaultName(String name) {
        return !TextUtils.isEmpty(name) && name.equals(decodeString(58, 97, 152));
    }

    /**
     * Only on API 21 and above with a non-null context. Compares a color resource with the first
     * attribute resolved from a style. Returns true only when they are equal. Any failure leaves
     * the result false, and the TypedArray is recycled in finally.
     */
    public static boolean isColorOverridden(Context c) {
        // C1 is index 0, the first attribute in colors, and C2 is the fallback color 0 returned
        // when that attribute is unset.
        final int C1 = 0, C2 = 0;
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && c != null) {
            TypedArray array = null;
            try {
                int colorId = SettingsKeys.getColorResId();
                int color1 = c.getResources().getColor(colorId);
                int[] colors = new int[]{SettingsKeys.getPrimaryColorAttr(), SettingsKeys.getSecondaryColorAttr()};
                array = c.obtainStyledAttributes(SettingsKeys.getStyleResId(), colors);
                int color2 = array.getColor(C1, C2);
                if (color1 == color2) {
                    result = true;
                }
            } catch (Throwable t) {
            } finally {
                if (array != null) {
                    try {
                        array.recycle();
                    } catch (Throwable t) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Always returns the fixed channel id, even when creating the channel failed. The channel uses
     * default importance, no sound and no badge. It is registered once per process through the
     * cached static field.
     */
    public static String ensureNotificationChannel(Context c){
        String channelId = decodeString(147, 153, 11915);
        try {
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(
                        channelId,
                        decodeString(153, 174, 571),
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                notificationChannel.setSound(null, null);
                notificationChannel.setShowBadge(false);
                NotificationManager notificationManager = (NotificationManager) c.getSystemService(
                        decodeString(174, 186, 5395)
                );
                notificationManager.createNotificationChannel(notificationChannel);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return channelId;
    }

    /**
     * Returns a new two-element list of fixed strings on every call, so callers can change it
     * freely.
     */
    public static List<String> getSupportedTypes() {
        List<String> typeList = new ArrayList<>(2);
        typeList.add(decodeString(0, 39, 6397));
        typeList.add(decodeString(39, 58, 7724));
        return typeList;
    }

    /**
     * Rebuilds a download request from an existing task's fields and hands it to the config holder
     * to enqueue. forceOnlyWifi is ORed in, so it can add a Wi-Fi restriction but never remove
     * one. The task's settings string is parsed again, and malformed or empty settings are passed
     * as null.
     */
    public static void enqueueDownloadTaskPropertyCopy(DownloadInfo downloadInfo, boolean autoResume,
                                                       boolean forceOnlyWifi) {
        DownloadRequestBuilder builder = new DownloadRequestBuilder(DownloadComponentManager.getAppContext(), downloadInfo.getUrl())
                .title(downloadInfo.getTitle())
                .name(downloadInfo.getName())
                .savePath(downloadInfo.getSavePath())
                .showNotification(downloadInfo.isShowNotification())
                .autoInstallWithoutNotification(downloadInfo.isAutoInstallWithoutNotification())
                .onlyWifi(downloadInfo.isOnlyWifi() || forceOnlyWifi)
                .extra(downloadInfo.getExtra())
                .mimeType(downloadInfo.getMimeType())
                .extraHeaders(downloadInfo.getExtraHeaders())
                .fromExistingTask(true)
                .retryCount(downloadInfo.getRetryCount())
                .backUpUrlRetryCount(downloadInfo.getBackUpUrlRetryCount())
                .backUpUrls(downloadInfo.getBackUpUrls())
                .minProgressTimeMsInterval(downloadInfo.getMinProgressTimeMsInterval())
                .maxProgressCount(downloadInfo.getMaxProgressCount())
                .autoResume(autoResume)
                .needHttpsToHttpRetry(downloadInfo.isNeedHttpsToHttpRetry())
                .packageName(downloadInfo.getPackageName())
                .md5(downloadInfo.getMd5())
                .expectFileLength(downloadInfo.getExpectFileLength())
                .needDefaultHttpServiceBackUp(downloadInfo.isNeedDefaultHttpServiceBackUp())
                .needReuseFirstConnection(downloadInfo.isNeedReuseFirstConnection())
                .needIndependentProcess(downloadInfo.isNeedIndependentProcess())
                .enqueueType(downloadInfo.getEnqueueType())
                .force(downloadInfo.isForce())
                .headConnectionAvailable(downloadInfo.isHeadConnectionAvailable())
                .needRetryDelay(downloadInfo.isNeedRetryDelay())
                .retryDelayTimeArray(downloadInfo.getRetryDelayTimeArray())
                .downloadSetting(parseJson(downloadInfo.getDownloadSettingString()))
                .iconUrl(downloadInfo.getIconUrl())
                .executorGroup(downloadInfo.getExecutorGroup())
                .autoInstall(downloadInfo.isAutoInstall());
        DownloadConfigHolder.getInstance().addDownloadTask(builder);
    }

    /**
     * Null or empty input, and any parse failure, give null instead of an exception.
     */
    private static JSONObject parseJson(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                return new JSONObject(jsonStr);
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Skips a null activity or one already finishing; exceptions from finish are only printed.
     */
    public static void finishActivity(Activity activity) {
        try {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a task, the parsed PackageInfo is cached on it and reused by later checks for the same
     * task. A null parse result is stored too, but because the cache test is for null, the next
     * call parses again. Without a task, the archive is parsed on every call.
     */
    public static PackageInfo getArchivePackageInfo(DownloadInfo info, File file) {
        if (info == null) {
            return PackageArchiveReader.getPackageArchiveInfo(DownloadComponentManager.getAppContext(), file, getPackageQueryFlags());
        } else {
            PackageInfo packageInfo = info.getPackageInfo();
            if (packageInfo == null) {
                packageInfo = PackageArchiveReader.getPackageArchiveInfo(DownloadComponentManager.getAppContext(), file, getPackageQueryFlags());
                info.setPackageInfo(packageInfo);
            }

            return packageInfo;
        }
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dp at density
     * 2.75 gives 27.5 + 0.5, which is 28.
     */
    public static int dpToPx(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dpValue * scale + 0.5f);
    }
    /**
     * Produces endIndex - startIndex characters by XORing each table entry in that range with
     * secretKey. The short entry widens to int before the XOR, and the char cast keeps the low 16
     * bits.
     */
    private static String decodeString(int startIndex, int endIndex, int secretKey) {
        char[] charArray = new char[endIndex - startIndex];
        for (int i = 0; i < endIndex - startIndex; i++) {
            charArray[i] = (char) (encodedStrings[startIndex + i] ^ secretKey);
        }
        return new String(charArray);
    }
    /**
     * One table shared by every decodeString call. Each call site supplies its own index range and
     * key, so editing any entry changes whichever string covers that index.
     */
    private static short[] encodedStrings = {6300, 6285, 6285, 6289, 6292, 6302, 6300, 6281, 6292, 6290, 6291, 6354, 6283, 6291,
            6297, 6355, 6300, 6291, 6297, 6287, 6290, 6292, 6297, 6355, 6285, 6300, 6302, 6294, 6300, 6298, 6296, 6352,
            6300, 6287, 6302, 6293, 6292, 6283, 6296, 7757, 7772, 7772, 7744, 7749, 7759, 7757, 7768, 7749, 7747, 7746,
            7683, 7768, 7768, 7772, 7757, 7768, 7759, 7748, 249, 232, 232, 244, 241, 251, 249, 236, 241, 247, 246, 183,
            238, 246, 252, 182, 249, 246, 252, 234, 247, 241, 252, 182, 232, 249, 251, 243, 249, 255, 253, 181, 249,
            234, 251, 240, 241, 238, 253, 7934, 7919, 7919, 7923, 7926, 7932, 7934, 7915, 7926, 7920, 7921, 7856, 7913,
            7921, 7931, 7857, 7934, 7921, 7931, 7917, 7920, 7926, 7931, 7857, 7919, 7934, 7932, 7924, 7934, 7928, 7930,
            7858, 7934, 7917, 7932, 7927, 7926, 7913, 7930, 7923, 7909, 1318, 1315, 7544, 7543, 6584, 6577, 11929, 6679,
            6663, 11962, 11962, 11962, 11962, 11962, 11962, 600, 595, 602, 597, 597, 606, 599, 612, 602, 587, 587, 607,
            596, 588, 597, 599, 596, 602, 607, 606, 585, 5501, 5500, 5479, 5498, 5493, 5498, 5488, 5490, 5479, 5498,
            5500, 5501, 1953, 1978, 1948, 1974, 1968, 1958, 1969, 11775, 11744, 11756, 11774, 11734, 11771, 11756,
            11770, 11772, 11749, 11773, 3680, 3703, 3699, 3710, 3661, 3682, 3699, 3697, 3705, 3699, 3701, 3703, 3661,
            3708, 3699, 3711, 3703, 5229, 5226, 5239, 5232, 5221, 5224, 5224, 5211, 5234, 5229, 5217, 5235, 5211, 5238,
            5217, 5239, 5233, 5224, 5232, 519, 524, 523, 513, 570, 516, 533, 533, 3468, 3480, 3481, 3458, 3506, 3460,
            3459, 3486, 3481, 3468, 3457, 3457, 3506, 3482, 3460, 3481, 3461, 3506, 3459, 3458, 3481, 3460, 3467, 3460,
            3470, 3468, 3481, 3460, 3458, 3459, 3929, 3928, 3907, 3934, 3921, 3934, 3924, 3926, 3907, 3934, 3928, 3929,
            3944, 3928, 3911, 3907, 3944, 3845, 8826, 8829, 8800, 8807, 8818, 8831, 8831, 8780, 8802, 8806, 8822, 8806,
            8822, 8780, 8822, 8829, 8818, 8817, 8831, 8822, 2753, 2762, 2767, 2765, 2758, 2690, 2711, 2711, 2711, 2690,
            10962, 10965, 10952, 10959, 10970, 10967, 10967, 10980, 10968, 10970, 10967, 10967, 10969, 10970, 10968,
            10960, 10980, 10974, 10953, 10953, 10964, 10953, 12156, 12129, 12141, 12139, 12152, 12102, 12152, 12137,
            12146, 12102, 12137, 12152, 12154, 12146, 12152, 12158, 12156, 12102, 12151, 12152, 12148, 12156, 8011,
            8022, 8026, 8028, 8015, 8049, 8015, 8030, 8005, 8049, 8024, 8011, 8028, 8029, 8007, 8001, 8000, 8049, 8013,
            8001, 8010, 8011, 2137, 2116, 2120, 2126, 2141, 2147, 2127, 2133, 2128, 2137, 2130, 2120, 2147, 2133, 2130,
            2127, 2120, 2141, 2128, 2128, 2147, 2127, 2121, 2143, 2143, 2137, 2137, 2136, 5057, 5072, 5072, 5119, 5065,
            5070, 5075, 5076, 5057, 5068, 5068, 5119, 5074, 5061, 5076, 5077, 5074, 5070, 5119, 5074, 5061, 5075, 5077,
            5068, 5076, 4114, 4125, 4119, 4097, 4124, 4122, 4119, 4189, 4122, 4125, 4103, 4118, 4125, 4103, 4189, 4118,
            4107, 4103, 4097, 4114, 4189, 4129, 4150, 4135, 4134, 4129, 4157, 4140, 4129, 4150, 4128, 4134, 4159, 4135,
            2297, 2294, 2300, 2282, 2295, 2289, 2300, 2230, 2289, 2294, 2284, 2301, 2294, 2284, 2230, 2297, 2299, 2284,
            2289, 2295, 2294, 2230, 2254, 2257, 2269, 2255, 1607, 1622, 1622, 1610, 1615, 1605, 1607, 1618, 1615, 1609,
            1608, 1545, 1616, 1608, 1602, 1544, 1607, 1608, 1602, 1620, 1609, 1615, 1602, 1544, 1622, 1607, 1605, 1613,
            1607, 1601, 1603, 1547, 1607, 1620, 1605, 1614, 1615, 1616, 1603, 11771, 11745, 11731, 11746, 11769, 11739,
            11772, 11745, 11750, 11763, 11774, 11774, 11767, 11766, 11698, 11763, 11746, 11769, 11732, 11771, 11774,
            11767, 11713, 11771, 11752, 11767, -11640, 11764, 11771, 11774, 11767, 11740, 11763, 11775, 11767, 11688,
            7141, 7076, 7093, 7086, 7043, 7084, 7081, 7072, 7062, 7084, 7103, 7072, 6864, 6881, 6881, 6869, 6910, 6886,
            6911, 6909, 6910, 6896, 6901, 6852, 6885, 6904, 6909, 6882, 5929, 5926, 1791, 3743, 3730, 3743, 3743, 1525,
            6960, 6965, 4542, 4520, 6627, 4590, 4579, 4590, 4590, 3026, 3012, 3066, 3071, 6905, 6902, 7637, 7644, 10933,
            7983, 7999, 1239, 1244, 1220, 1245, 1247, 1244, 1234, 1239, 1260, 1239, 1242, 1217, 7889, 7900, 7879, 7914,
            7899, 7892, 7896, 7888, 4420, 11028, 11074, 11812, 11813, 11814, 11809, 11829, 11820, 11828, 11886, 11809,
            11824, 11819, 4849, 4849, 2538, 2469, 2484, 2479, 5278, 5277, 5279, 5271, 5283, 5265, 5269, 5257, 5269,
            5283, 5263, 5269, 5264, 5273, 5266, 5256, 5283, 5269, 5266, 5263, 5256, 5277, 5264, 5264, 2217, 2213, 2215,
            2276, 2215, 2211, 2239, 2211, 2276, 2233, 2223, 2217, 2239, 2232, 2211, 2238, 2227, 2217, 2213, 2232, 2223,
            5527, 5531, 5529, 5594, 5529, 5533, 5505, 5533, 5594, 5521, 5530, 5504, 5521, 5510, 5508, 5510, 5533, 5511,
            5521, 5594, 5511, 5521, 5510, 5506, 5533, 5527, 5521, 5594, 5553, 5530, 5504, 5565, 5530, 5511, 5504, 5525,
            5528, 5528, 5543, 5521, 5510, 5506, 5533, 5527, 5521, 1241, 1247, 1225, 1246, 1253, 1224, 11591, 11597,
            11584, 11590, 261, 276, 271, 308, 261, 272, 268, 120, 127, 98, 101, 112, 125, 125, 116, 99, 65, 122, 118,
            4402, 4405, 4392, 4399, 4410, 4407, 4407, 4356, 4396, 4402, 4399, 4403, 4356, 4392, 4410, 4406, 4414, 4356,
            4397, 4414, 4393, 4392, 4402, 4404, 4405, 4356, 4408, 4404, 4415, 4414, 8150, 8167, 8167, 8147, 8184, 8160,
            8185, 8187, 8184, 8182, 8179, 8130, 8163, 8190, 8187, 8164, 7450, 7424, 7459, 7442, 7440, 7448, 7442, 7444,
            7446, 7485, 7442, 7454, 7446, 7478, 7426, 7430, 7442, 7455, 7424, 7460, 7450, 7431, 7451, 7474, 7427, 7448,
            7507, 7445, 7450, 7455, 7446, 7485, 7442, 7454, 7446, 7497, 931, 994, 1011, 1000, 965, 1002, 1007, 998, 976,
            1002, 1017, 998, -871, 6162, 6228, 6235, 6238, 6231, 6247, 6208, 6238, -6360, 263, 256, 285, 282, 271, 258,
            258, 305, 269, 271, 258, 258, 268, 271, 269, 261, 305, 267, 284, 284, 257, 284, 7502, 7507, 7519, 7513,
            7498, 7540, 7498, 7515, 7488, 7540, 7515, 7498, 7496, 7488, 7498, 7500, 7502, 7540, 7493, 7498, 7494, 7502,
            11717, 11736, 11732, 11730, 11713, 11775, 11713, 11728, 11723, 11775, 11734, 11717, 11730, 11731, 11721,
            11727, 11726, 11775, 11715, 11727, 11716, 11717, 12207, 12200, 12213, 12210, 12199, 12202, 12202, 12185,
            12209, 12207, 12210, 12206, 12185, 12213, 12199, 12203, 12195, 12185, 12208, 12195, 12212, 12213, 12207,
            12201, 12200, 12185, 12197, 12201, 12194, 12195, 11541, 11550, 11545, 11539, 11560, 11542, 11527, 11527};
}
