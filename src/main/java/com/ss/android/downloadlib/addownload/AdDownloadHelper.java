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
    public static boolean isAdDownloadModel(DownloadModel downloadModel) {
        return downloadModel.isAd() && (downloadModel instanceof AdDownloadModel) && downloadModel.getModelType() == 1;
    }

    public static boolean isTypeTwoModel(DownloadModel downloadModel) {
        return downloadModel != null && downloadModel.getModelType() == 2;
    }

    public static boolean canHandleAdClick(DownloadModel downloadModel, IDownloadButtonClickListener iDownloadButtonClickListener) {
        return downloadModel.isAd() && iDownloadButtonClickListener != null;
    }

    /**
     * Returns 0 without queuing anything when the builder, its URL or its context is missing.
     * Otherwise it returns the id from addDownloadTask. A throw from resolveSavePath is reported
     * and then handled as the value 4.
     */
    public static int startDownload(AdJumpParams params, boolean showNotification, DownloadRequestBuilder downloadRequestBuilder) {
        int saveResult;
        if (downloadRequestBuilder == null || TextUtils.isEmpty(downloadRequestBuilder.getDownloadUrl()) || downloadRequestBuilder.getContext() == null) {
            return 0;
        }
        try {
            saveResult = resolveSavePath(downloadRequestBuilder, downloadRequestBuilder.getDownloadUrl());
        } catch (Throwable th) {
            AdConfigHolder.getExceptionReporter().reportThrowable(th, decodeString(0, 26, 337));
            saveResult = 4;
        }
        // The resolveSavePath result is passed on as is, so -1, 0, 4, 8 or 9 can be handed to
        // setRetryLimit.
        downloadRequestBuilder.setRetryLimit(saveResult);
        // The completion handler is added only when the save path was resolved and accepted
        // (result 0).
        if (saveResult == 0) {
            downloadRequestBuilder.addCompleteHandler(new DownloadCompleteHandler());
        }
        if (!downloadRequestBuilder.getSequential()) {
            downloadRequestBuilder.setDiskSpaceHandler(new DiskSpaceHandler());
        }
        DownloadConfigHolder configHolder = DownloadConfigHolder.getInstance();
        int downloadId = configHolder.addDownloadTask(downloadRequestBuilder);
        // The info is registered first. Its id and start time are set afterwards, and the finish
        // time is reset to 0L.
        DownloadAdInfo downloadAdInfo = buildDownloadModel(params, downloadId);
        AdJumpInfoManager.getInstance().saveInfo(downloadAdInfo);
        downloadAdInfo.setDownloadId(downloadId);
        downloadAdInfo.setTimestamp(System.currentTimeMillis());
        downloadAdInfo.setFinishTimestamp(0L);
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
        DownloadAdInfo downloadAdInfo = new DownloadAdInfo(adJumpParams.model, adJumpParams.eventConfig, adJumpParams.controller, downloadId);
        DownloadSetting setting = DownloadSetting.obtain(downloadId);
        if (setting.optInt(decodeString(132, 150, 4415), 1) > 1) {
            try {
                String packageName = adJumpParams.model.getPackageName();
                if (!TextUtils.isEmpty(packageName)) {
                    boolean jumped = true;
                    // getPackageInfo throws for a package that is not installed. The catch below
                    // swallows that, so the flag keeps its constructor value rather than being set
                    // to false.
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
     * Returns true only when a type-2 rule was recorded, its flag field equals 1, and
     * applyInstallRule succeeds. A missing or empty rule array returns false.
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
                if (type.equals(decodeString(183, 189, 6744)) || JsonRuleMatcher.matches(rule)) {
                    // 65535 is outside 0 to 7, so an unrecognised type falls to default and the
                    // scan moves on to the next rule.
                    char c = 65535;
                    // The hash only narrows the candidates. equals confirms the type before c is
                    // set.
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
                            // code 0. Any other code moves on to the next rule.
                            if (InstallAfterHelper.checkInstallRule(rule, downloadSetting).code == 0) {
                                break scan;
                            }
                            break;
                        case 2:
                            // A later type-2 rule replaces an earlier one, so the last one seen
                            // before the scan stops is the one applied.
                            appliedRule = rule;
                            break;
                        case 3:
                        // Types 3 and 7 end the scan whatever they contain.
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
            return appliedRule.optInt(decodeString(231, 261, 5490)) == 1 ? InstallAfterHelper.applyInstallRule(DownloadComponentManager.getAppContext(), null, appliedRule, downloadId, new DownloadJsonInfo()) : false;
        }
        return false;
    }

    /**
     * Returns null for a null info, empty extra, unparseable JSON (stack trace printed) or a
     * missing key.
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
        if (saveDirConfig == null || TextUtils.isEmpty(saveDirConfig.optString(decodeString(85, 93, 10836)))) {
            return -1;
        }
        String name = downloadRequestBuilder.getName();
        String fileName = downloadRequestBuilder.getFileName();
        if (TextUtils.isEmpty(fileName)) {
            fileName = ApkInstallHelper.generateFileName(url, name, downloadRequestBuilder.getFileMimeType(), true);
        }
        // Keeps the last 255 characters. For example, a 300-character value loses its first 45.
        if (fileName.length() > 255) {
            fileName = fileName.substring(fileName.length() - 255);
        }
        // With no explicit name, the value computed above is used as the name.
        if (TextUtils.isEmpty(name)) {
            name = fileName;
        }
        String saveDir = downloadRequestBuilder.getSavePath();
        if (TextUtils.isEmpty(saveDir)) {
            saveDir = ApkInstallHelper.getDefaultSavePath();
        }
        String pathName = ApkInstallHelper.resolvePathName(name, setting);
        String savePath = saveDir + File.separator + pathName;
        DownloadInfo downloadInfo = DownloadConfigHolder.getInstance().getDownloadInfo(downloadRequestBuilder.getContext(), url);
        int code = 0;
        // An existing redirected download reuses its save path and stored settings and returns 0.
        // Settings JSON that fails to parse is ignored.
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
            // An existing download that is not redirected gives 8. No download together with a
            // non-matching attribute gives 9.
            if (downloadInfo != null) {
                code = 8;
            } else {
                code = 9;
            }
        } else {
            downloadRequestBuilder.setSavePath(downloadInfo.getSavePath());
            try {
                downloadRequestBuilder.setJsonExtra(new JSONObject(downloadInfo.getDownloadSettingString()));
            } catch (Throwable th) {
            }
        }
        return code;
    }

    // XOR-decodes the slice [i, i2) of encodedStrings with key i3
    private static String decodeString(int i, int i2, int i3) {
        // Requires 0 <= i <= i2 <= table length. Negative shorts sign-extend before the XOR, and
        // the char cast keeps the low 16 bits.
        char[] cArr = new char[(i2 - i)];
        for (int i4 = 0; i4 < i2 - i; i4++) {
            cArr[i4] = (char) (encodedStrings[i + i4] ^ i3);
        }
        return new String(cArr);
    }

    private static short[] encodedStrings = {(short) 291, (short) 308, (short) 309, (short) 312, (short) 291, (short) 308, (short) 306, (short) 293, (short) 258, (short) 304, (short) 295, (short) 308, (short) 257, (short) 304, (short) 293, (short) 313, (short) 280, (short) 311, (short) 257, (short) 318, (short) 290, (short) 290, (short) 312, (short) 307, (short) 317, (short) 308, (short) 1003, (short) 992, (short) 1016, (short) 993, (short) 995, (short) 992, (short) 1006, (short) 1003, (short) 976, (short) 1020, (short) 1019, (short) 1006, (short) 1021, (short) 1019, (short) 976, (short) 1019, (short) 992, (short) 1006, (short) 1020, (short) 1019, (short) 976, (short) 1019, (short) 1002, (short) 1015, (short) 1019, (short) 30636, (short) 30046, (short) 29589, (short) 25685, (short) -23261, (short) -10926, (short) 31153, (short) 32118, (short) 10876, (short) 18511, (short) 23770, (short) 10876, (short) -17518, (short) 19899, (short) 23893, (short) 20991, (short) 24152, (short) 17748, (short) 18342, (short) 16749, (short) 22189, (short) -26661, (short) 3209, (short) 3202, (short) 3226, (short) 3203, (short) 3201, (short) 3202, (short) 3212, (short) 3209, (short) 3250, (short) 3209, (short) 3204, (short) 3231, (short) 10800, (short) 10813, (short) 10790, (short) 10763, (short) 10810, (short) 10805, (short) 10809, (short) 10801, (short) 767, (short) 750, (short) 750, (short) 754, (short) 759, (short) 765, (short) 767, (short) 746, (short) 759, (short) 753, (short) 752, (short) 689, (short) 744, (short) 752, (short) 762, (short) 688, (short) 767, (short) 752, (short) 762, (short) 748, (short) 753, (short) 759, (short) 762, (short) 688, (short) 750, (short) 767, (short) 765, (short) 757, (short) 767, (short) 761, (short) 763, (short) 691, (short) 767, (short) 748, (short) 765, (short) 758, (short) 759, (short) 744, (short) 763, (short) 4443, (short) 4432, (short) 4424, (short) 4433, (short) 4435, (short) 4432, (short) 4446, (short) 4443, (short) 4448, (short) 4442, (short) 4425, (short) 4442, (short) 4433, (short) 4427, (short) 4448, (short) 4432, (short) 4431, (short) 4427, (short) 1153, (short) 1152, (short) 1179, (short) 1158, (short) 1161, (short) 1158, (short) 1164, (short) 1166, (short) 1179, (short) 1158, (short) 1152, (short) 1153, (short) 1200, (short) 1157, (short) 1178, (short) 1154, (short) 1183, (short) 1200, (short) 1178, (short) 1181, (short) 1155, (short) 3629, (short) 3620, (short) 3603, (short) 3644, (short) 3616, (short) 3629, (short) 3618, (short) 3647, (short) 258, (short) 271, (short) 262, (short) 275, (short) 6696, (short) 6708, (short) 6713, (short) 6710, (short) 6663, (short) 6715, (short) 7185, (short) 7181, (short) 7168, (short) 7183, (short) 7230, (short) 7177, (short) 10854, (short) 10874, (short) 10871, (short) 10872, (short) 10825, (short) 10865, (short) 2860, (short) 2864, (short) 2877, (short) 2866, (short) 2819, (short) 2874, (short) 1133, (short) 1137, (short) 1148, (short) 1139, (short) 1090, (short) 1144, (short) 3774, (short) 3746, (short) 3759, (short) 3744, (short) 3729, (short) 3754, (short) 739, (short) 767, (short) 754, (short) 765, (short) 716, (short) 753, (short) 3104, (short) 3132, (short) 3121, (short) 3134, (short) 3087, (short) 3121, (short) 5377, (short) 5402, (short) 5405, (short) 5381, (short) 5421, (short) 5383, (short) 5404, (short) 5401, (short) 5404, (short) 5405, (short) 5381, (short) 5404, (short) 5421, (short) 5377, (short) 5405, (short) 5383, (short) 5376, (short) 5393, (short) 5399, (short) 5421, (short) 5405, (short) 5404, (short) 5421, (short) 5377, (short) 5382, (short) 5395, (short) 5376, (short) 5382, (short) 5383, (short) 5378};

    /**
     * Status 1 counts as both active and idle.
     */
    public static boolean isActiveStatus(int status) {
        return status == 2 || status == 1;
    }

    public static boolean isIdleStatus(int status) {
        return status == 0 || status == 1;
    }
}
