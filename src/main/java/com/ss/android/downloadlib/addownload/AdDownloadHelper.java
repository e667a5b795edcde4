/*
 * Prepares and submits an ad-driven download, records click info for the new task and may show a
 * start toast. startDownload checks the builder and gets a code from resolveSavePath that becomes
 * the retry limit. It attaches handlers, submits the task through the shared DownloadConfigHolder,
 * then builds the info object with buildDownloadModel and saves it through AdJumpInfoManager.
 * handleInstallRules scans a JSON rule array from the task's setting, and the toast can appear
 * only when it returns false. Setting keys and fixed texts come from decodeString slices of one
 * shared short array, so each index range must stay in step with that array.
 */
package com.ss.android.downloadlib.addownload;

import android.text.TextUtils;

import com.ss.android.download.api.config.IDownloadButtonClickListener;
import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.downloadad.api.download.AdDownloadModel;
import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.addownload.speed.AdJumpInfoManager;
import com.ss.android.downloadlib.addownload.speed.AdJumpParams;
import com.ss.android.downloadlib.event.DiskSpaceHandler;
import com.ss.android.downloadlib.event.DownloadCompleteHandler;
import com.ss.android.socialbase.appdownloader.ApkInstallHelper;
import com.ss.android.socialbase.appdownloader.DownloadConfigHolder;
import com.ss.android.socialbase.appdownloader.DownloadJsonInfo;
import com.ss.android.socialbase.appdownloader.DownloadRequestBuilder;
import com.ss.android.socialbase.appdownloader.InstallAfterHelper;
import com.ss.android.socialbase.appdownloader.env.JsonRuleMatcher;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdDownloadHelper {
    /**
     * True only for an ad model that is also an AdDownloadModel instance with model type 1; the
     * model must be non-null because isAd() is called first.
     */
    public static boolean isAdDownloadModel(DownloadModel downloadModel) {
        return downloadModel.isAd() && (downloadModel instanceof AdDownloadModel) && downloadModel.getModelType() == 1;
    }

    /**
     * Unlike the other checks, this one accepts null and returns false for it.
     */
    public static boolean isTypeTwoModel(DownloadModel downloadModel) {
        return downloadModel != null && downloadModel.getModelType() == 2;
    }

    /**
     * Only checks that the model is an ad and a listener exists; the model must be non-null.
     */
    public static boolean canHandleAdClick(DownloadModel downloadModel, IDownloadButtonClickListener iDownloadButtonClickListener) {
        return downloadModel.isAd() && iDownloadButtonClickListener != null;
    }

    /**
     * Returns 0 without submitting anything when the builder is null, has an empty URL or has no
     * context; otherwise returns the id from addDownloadTask.
     */
    public static int startDownload(AdJumpParams params, boolean showNotification, DownloadRequestBuilder downloadRequestBuilder) {
        int saveResult;
        if (downloadRequestBuilder == null || TextUtils.isEmpty(downloadRequestBuilder.getDownloadUrl()) || downloadRequestBuilder.getContext() == null) {
            return 0;
        }
        try {
            // If resolving the save path throws, the error is reported and code 4 is used instead.
            saveResult = resolveSavePath(downloadRequestBuilder, downloadRequestBuilder.getDownloadUrl());
        } catch (Throwable th) {
            AdConfigHolder.getExceptionReporter().reportThrowable(th, decodeString(0, 26, 337));
            saveResult = 4;
        }
        // The save-path code becomes the retry limit, so it can be -1 (not configured), 0, 4, 8 or
        // 9; for example, with no save-directory config this is -1.
        downloadRequestBuilder.setRetryLimit(saveResult);
        // The completion handler is attached only when path resolution fully succeeded.
        if (saveResult == 0) {
            downloadRequestBuilder.addCompleteHandler(new DownloadCompleteHandler());
        }
        // A disk space handler is set only for builders that are not sequential.
        if (!downloadRequestBuilder.getSequential()) {
            downloadRequestBuilder.setDiskSpaceHandler(new DiskSpaceHandler());
        }
        DownloadConfigHolder configHolder = DownloadConfigHolder.getInstance();
        int downloadId = configHolder.addDownloadTask(downloadRequestBuilder);
        // The info object needs the download id, so it can only be built after the task is
        // submitted; the timestamps below are set after it is handed to the manager.
        DownloadAdInfo downloadAdInfo = buildDownloadModel(params, downloadId);
        AdJumpInfoManager.getInstance().saveInfo(downloadAdInfo);
        downloadAdInfo.setDownloadId(downloadId);
        downloadAdInfo.setTimestamp(System.currentTimeMillis());
        downloadAdInfo.setFinishTimestamp(0L);
        // This setting is looked up by the builder's setting id, while buildDownloadModel looks
        // one up by the download id.
        DownloadSetting setting = DownloadSetting.obtain(downloadRequestBuilder.getSettingId());
        // A toast is shown only when no install rule was applied and the model asks for one. The
        // text comes from the model, then from the setting, then from one of two built-in texts
        // chosen by showNotification.
        if (!handleInstallRules(downloadRequestBuilder, setting, downloadId) && params.model.isShowToast()) {
            String startToast = params.model.getStartToast();
            if (TextUtils.isEmpty(startToast)) {
                startToast = setting.optString(decodeString(26, 51, 911));
            }
            if (TextUtils.isEmpty(startToast)) {
                startToast = showNotification ? decodeString(51, 68, 10846) : decodeString(68, 73, 6310);
            }
            AdConfigHolder.getUiFactory().showToast(2, downloadRequestBuilder.getContext(), params.model, startToast, null, 0);
        }
        return downloadId;
    }

    /**
     * Creates the info object from the click parameters for the download id. The jumped flag is
     * touched only when the setting is above its default of 1 and a package name exists.
     */
    private static DownloadAdInfo buildDownloadModel(AdJumpParams adJumpParams, int downloadId) {
        // getPackageInfo throws for a package that is not installed; the empty catch swallows
        // that, so in that case setJumped is never called.
        DownloadAdInfo downloadAdInfo = new DownloadAdInfo(adJumpParams.model, adJumpParams.eventConfig, adJumpParams.controller, downloadId);
        DownloadSetting setting = DownloadSetting.obtain(downloadId);
        // The default of 1 means nothing happens unless the setting is configured above 1.
        if (setting.optInt(decodeString(132, 150, 4415), 1) > 1) {
            try {
                String packageName = adJumpParams.model.getPackageName();
                if (!TextUtils.isEmpty(packageName)) {
                    boolean jumped = true;
                    if (AdConfigHolder.getContext().getPackageManager().getPackageInfo(packageName, 0) == null) {
                        jumped = false;
                    }
                    downloadAdInfo.setJumped(jumped);
                }
            } catch (Throwable th) {
            }
        }
        return downloadAdInfo;
    }

    /**
     * Returns false when the rule array is missing or empty, and true only when a recorded type-2
     * rule has its flag set to 1 and applyInstallRule succeeds.
     */
    private static boolean handleInstallRules(DownloadRequestBuilder downloadRequestBuilder, DownloadSetting downloadSetting, int downloadId) {
        JSONArray rules = downloadSetting.optJSONArray(decodeString(171, 179, 3660));
        if (rules == null || rules.length() == 0) {
            return false;
        }
        int length = rules.length();
        JSONObject appliedRule = null;
        scan:
        for (int index = 0; index < length; index++) {
            JSONObject rule = rules.optJSONObject(index);
            if (rule != null) {
                String type = rule.optString(decodeString(179, 183, 374));
                // Rules of the type-2 kind skip JsonRuleMatcher; every other rule must match it
                // before its type is considered.
                if (type.equals(decodeString(183, 189, 6744)) || JsonRuleMatcher.matches(rule)) {
                    // Starting from 65535 means an unrecognised type falls to the default case and
                    // scanning moves on to the next rule.
                    char c = 65535;
                    // The hash only narrows the candidates; each case still compares the full
                    // string, so a colliding hash does not pick the wrong type.
                    switch (type.hashCode()) {
                        case -985763637:
                            if (type.equals(decodeString(225, 231, 3152))) {
                                c = 0;
                                break;
                            }
                            break;
                        case -985763636:
                            if (type.equals(decodeString(219, 225, 659))) {
                                c = 1;
                                break;
                            }
                            break;
                        case -985763635:
                            if (type.equals(decodeString(183, 189, 6744))) {
                                c = 2;
                                break;
                            }
                            break;
                        case -985763634:
                            if (type.equals(decodeString(213, 219, 3790))) {
                                c = 3;
                                break;
                            }
                            break;
                        case -985763633:
                            if (type.equals(decodeString(207, 213, 1053))) {
                                c = 4;
                                break;
                            }
                            break;
                        case -985763632:
                            if (type.equals(decodeString(201, 207, 2908))) {
                                c = 5;
                                break;
                            }
                            break;
                        case -985763631:
                            if (type.equals(decodeString(195, 201, 10774))) {
                                c = 6;
                                break;
                            }
                            break;
                        case -985763630:
                            if (type.equals(decodeString(189, 195, 7265))) {
                                c = 7;
                                break;
                            }
                            break;
                    }
                    // Scanning stops at the first rule that applies; type 2 only remembers its rule
                    switch (c) {
                        case 0:
                        case 1:
                        case 4:
                        case 5:
                            // Types 0, 1, 4 and 5 stop the scan only when checkInstallRule reports
                            // code 0; any other code moves on to the next rule.
                            if (InstallAfterHelper.checkInstallRule(rule, downloadSetting).code == 0) {
                                break scan;
                            }
                            break;
                        case 2:
                            // A later type-2 rule overwrites an earlier one, so the last one seen
                            // before the scan ends is the one applied.
                            appliedRule = rule;
                            break;
                        case 3:
                        // Types 3 and 7 end the scan at once, so type-2 rules after them are never
                        // recorded.
                        case 7:
                            break scan;
                        case 6:
                            if (InstallAfterHelper.checkOtherInstallRule(rule, downloadSetting).code == 0) {
                                break scan;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        if (appliedRule != null) {
            // Here the app context comes from DownloadComponentManager rather than the builder,
            // and a fresh DownloadJsonInfo is passed each time.
            return appliedRule.optInt(decodeString(231, 261, 5490)) == 1 ? InstallAfterHelper.applyInstallRule(DownloadComponentManager.getAppContext(), null, appliedRule, downloadId, new DownloadJsonInfo()) : false;
        }
        return false;
    }

    /**
     * Returns null for null info, an empty extra, a missing key or malformed JSON; parse errors
     * are only printed.
     */
    public static String getExtraString(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return null;
        }
        try {
            String extra = downloadInfo.getExtra();
            if (!TextUtils.isEmpty(extra)) {
                return new JSONObject(extra).optString(decodeString(150, 171, 1263), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Returns -1 when not configured, 0 on success, 8 or 9 when the path cannot be used
    private static int resolveSavePath(DownloadRequestBuilder downloadRequestBuilder, String url) {
        DownloadSetting setting = DownloadSetting.obtain(downloadRequestBuilder.getSettingId());
        JSONObject saveDirConfig = setting.optJSONObject(decodeString(73, 85, 3309));
        // Both the config object and a non-empty entry inside it are required; otherwise -1 is
        // returned and the builder is left unchanged.
        if (saveDirConfig == null || TextUtils.isEmpty(saveDirConfig.optString(decodeString(85, 93, 10836)))) {
            return -1;
        }
        String name = downloadRequestBuilder.getName();
        String fileName = downloadRequestBuilder.getFileName();
        if (TextUtils.isEmpty(fileName)) {
            fileName = ApkInstallHelper.generateFileName(url, name, downloadRequestBuilder.getFileMimeType(), true);
        }
        // Keeps the last 255 characters so the end of the name, including its extension, survives;
        // a 300-character name loses its first 45.
        if (fileName.length() > 255) {
            fileName = fileName.substring(fileName.length() - 255);
        }
        // The display name falls back to the file name, trimmed if it was too long.
        if (TextUtils.isEmpty(name)) {
            name = fileName;
        }
        String saveDir = downloadRequestBuilder.getSavePath();
        if (TextUtils.isEmpty(saveDir)) {
            saveDir = ApkInstallHelper.getDefaultSavePath();
        }
        String pathName = ApkInstallHelper.resolvePathName(name, setting);
        String savePath = saveDir + File.separator + pathName;
        // An existing download for the same URL decides which branch runs below.
        DownloadInfo downloadInfo = DownloadConfigHolder.getInstance().getDownloadInfo(downloadRequestBuilder.getContext(), url);
        int code = 0;
        // Existing and redirected: reuse its path with code 0. Existing but not redirected: code
        // 8. None existing: the MIME check below, or code 9 if the type does not match.
        if (downloadInfo == null || !downloadInfo.isSavePathRedirected()) {
            if (downloadInfo == null) {
                // The directory is checked only when no download exists yet and the MIME type
                // matches the fixed string (case-insensitive). The save path is set only when that
                // check returns 0, and the check's own code is returned.
                String mimeType = DownloadConfigHolder.getInstance().getMimeType(fileName, downloadRequestBuilder.getFileMimeType());
                if (decodeString(93, 132, 670).equalsIgnoreCase(mimeType)) {
                    int result = InstallAfterHelper.checkSaveDirectory(setting);
                    if (result == 0) {
                        downloadRequestBuilder.setSavePath(savePath);
                    }
                    return result;
                }
            }
            // In both the 8 and 9 cases, the builder's save path is left untouched.
            if (downloadInfo != null) {
                code = 8;
            } else {
                code = 9;
            }
        } else {
            downloadRequestBuilder.setSavePath(downloadInfo.getSavePath());
            try {
                // If the stored settings string fails to parse, the error is ignored; the reused
                // path is kept and the result is still 0.
                downloadRequestBuilder.setJsonExtra(new JSONObject(downloadInfo.getDownloadSettingString()));
            } catch (Throwable th) {
            }
        }
        return code;
    }

    // XOR-decodes the slice [i, i2) of encodedStrings with key i3
    private static String decodeString(int i, int i2, int i3) {
        // The slice length is i2 - i, so i must not exceed i2, and i2 must not exceed the array
        // length.
        char[] cArr = new char[(i2 - i)];
        for (int i4 = 0; i4 < i2 - i; i4++) {
            cArr[i4] = (char) (encodedStrings[i + i4] ^ i3);
        }
        return new String(cArr);
    }

    /**
     * Every decodeString call in this class reads a slice of this one array, and all the ranges
     * used lie within its first 261 entries.
     */
    private static short[] encodedStrings = {291, 308, 309, 312, 291, 308, 306, 293, 258, 304, 295, 308, 257, 304, 293, 313, 280, 311, 257, 318, 290, 290, 312, 307, 317, 308, 1003, 992, 1016, 993, 995, 992, 1006, 1003, 976, 1020, 1019, 1006, 1021, 1019, 976, 1019, 992, 1006, 1020, 1019, 976, 1019, 1002, 1015, 1019, 30636, 30046, 29589, 25685, -23261, -10926, 31153, 32118, 10876, 18511, 23770, 10876, -17518, 19899, 23893, 20991, 24152, 17748, 18342, 16749, 22189, -26661, 3209, 3202, 3226, 3203, 3201, 3202, 3212, 3209, 3250, 3209, 3204, 3231, 10800, 10813, 10790, 10763, 10810, 10805, 10809, 10801, 767, 750, 750, 754, 759, 765, 767, 746, 759, 753, 752, 689, 744, 752, 762, 688, 767, 752, 762, 748, 753, 759, 762, 688, 750, 767, 765, 757, 767, 761, 763, 691, 767, 748, 765, 758, 759, 744, 763, 4443, 4432, 4424, 4433, 4435, 4432, 4446, 4443, 4448, 4442, 4425, 4442, 4433, 4427, 4448, 4432, 4431, 4427, 1153, 1152, 1179, 1158, 1161, 1158, 1164, 1166, 1179, 1158, 1152, 1153, 1200, 1157, 1178, 1154, 1183, 1200, 1178, 1181, 1155, 3629, 3620, 3603, 3644, 3616, 3629, 3618, 3647, 258, 271, 262, 275, 6696, 6708, 6713, 6710, 6663, 6715, 7185, 7181, 7168, 7183, 7230, 7177, 10854, 10874, 10871, 10872, 10825, 10865, 2860, 2864, 2877, 2866, 2819, 2874, 1133, 1137, 1148, 1139, 1090, 1144, 3774, 3746, 3759, 3744, 3729, 3754, 739, 767, 754, 765, 716, 753, 3104, 3132, 3121, 3134, 3087, 3121, 5377, 5402, 5405, 5381, 5421, 5383, 5404, 5401, 5404, 5405, 5381, 5404, 5421, 5377, 5405, 5383, 5376, 5393, 5399, 5421, 5405, 5404, 5421, 5377, 5382, 5395, 5376, 5382, 5383, 5378};

    public static boolean isActiveStatus(int status) {
        // Status 1 counts as both active here and idle in isIdleStatus.
        return status == 2 || status == 1;
    }

    public static boolean isIdleStatus(int status) {
        return status == 0 || status == 1;
    }
}
