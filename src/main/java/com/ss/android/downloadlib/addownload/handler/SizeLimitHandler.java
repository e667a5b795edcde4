/*
 * Shows a dialog for ad downloads whose total size is at most a configured limit, telling the user
 * how much remains, and reports the user's answer. handle checks an ad setting flag and validity,
 * then finds the DownloadInfo by task key or id. It computes progress bytes through
 * DownloadProgress and compares the total against getSizeLimitBytes. It then stores a
 * ProgressListener in a static field, plus a wrapping DeleteListener when one is passed, both
 * exposed by the getters. Each listener clears progressListener and sends a v3 event through
 * sendEvent before confirming, stopping or forwarding the delete. Returning true means the dialog
 * took over the click.
 */
package com.ss.android.downloadlib.addownload.handler;

import android.text.TextUtils;

import com.ss.android.downloadad.api.task.AdDownloadInfo;
import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.DownloadInfoRepository;
import com.ss.android.downloadlib.activity.TTDelegateActivity;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.addownload.DownloadProgress;
import com.ss.android.downloadlib.addownload.listener.DeleteListener;
import com.ss.android.downloadlib.addownload.listener.ProgressListener;
import com.ss.android.downloadlib.database.AdEventReporter;
import com.ss.android.downloadlib.report.DisplayUtils;
import com.ss.android.downloadlib.report.DownloadSettingUtils;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import org.json.JSONException;
import org.json.JSONObject;

public class SizeLimitHandler implements ActionHandler {

    /**
     * Only the latest dialog's listener is kept; a second handle call overwrites it and any answer
     * resets it to null.
     */
    private static ProgressListener progressListener;
    /**
     * Left unchanged when handle gets a null DeleteListener, so an earlier wrapper can remain.
     */
    private static DeleteListener deleteListener;
    private static short[] encoded = {7730, 7715, 7735, 7729, 7719, 7709, 7725, 7730, 7734, 7723, 7727, 7723,
            7729, 7719, 7709, 7729, 7723, 7736, 7719, 7709, 7726, 7723, 7727, 7723, 7734, 7709, 7727, 7719,
            7717, 7715, 184, 169, 189, 187, 173, 151, 167, 184, 188, 161, 165, 161, 187, 173, 151, 188, 177,
            184, 173, 3241, 3256, 3244, 3242, 3260, 3206, 3254, 3241, 3245, 3248, 3252, 3248, 3242, 3260,
            3206, 3256, 3258, 3245, 3248, 3254, 3255, 6383, 6372, 6396, 6373, 6375, 6372, 6378, 6383, 6356,
            6376, 6398, 6393, 6393, 6382, 6373, 6399, 6356, 6374, 6377, 6386, 6399, 6382, 2950, 2957, 2965,
            2956, 2958, 2957, 2947, 2950, 3005, 2966, 2957, 2966, 2947, 2958, 3005, 2959, 2944, 2971, 2966,
            2951, 12286, 12271, 12283, 12285, 12267, 12241, 12257, 12286, 12282, 12263, 12259, 12263, 12285,
            12267, 12241, 12266, 12263, 12271, 12258, 12257, 12265, 1019, 1002, 1022, 1016, 1006, 980, 996,
            1019, 1023, 994, 998, 994, 1016, 1006, 980, 1016, 998, 1002, 999, 999, 980, 1016, 994, 1009,
            1006, 980, 1007, 994, 1002, 999, 996, 1004, 980, 1016, 1020, 994, 1023, 1000, 995, 31172, 30791,
            10763, 10845, 30239, 25637, -23213, 29090, 25768, -10974, 19628, 31346, 32288, -17106, 18533,
            30854, 21705, 21699, -10974, 21056, 29108, 19628, 31346, -10959, 25363, 31225, 29686, 17704,
            31947, 31937};

    public static ProgressListener getProgressListener() {
        return progressListener;
    }

    public static DeleteListener getDeleteListener() {
        return deleteListener;
    }

    public static void setDeleteListener(DeleteListener deleteListener) {
        SizeLimitHandler.deleteListener = deleteListener;
    }

    /**
     * Returns false with no side effects when the ad is missing or ineligible, no DownloadInfo
     * exists, the byte counts are unusable, or the file is over the limit.
     */
    @Override
    public boolean handle(DownloadAdInfo downloadAdInfo, int confirmCancelFlag, Callback callback,
                          DeleteListener deleteListener) {
        if (downloadAdInfo == null) {
            return false;
        }
        if (!isEligible(downloadAdInfo)) {
            return false;
        }
        DownloadInfo downloadInfo;
        if (!TextUtils.isEmpty(downloadAdInfo.getTaskKey())) {
            downloadInfo = DownloadInfoRepository.getInstance(AdConfigHolder.getContext())
                    .getDownloadInfo(downloadAdInfo.getTaskKey(), null, true);
        } else {
            downloadInfo = DownloadInfoRepository.getInstance(AdConfigHolder.getContext()).getDownloadInfo(downloadAdInfo
                    .getDownloadId());
        }
        if (downloadInfo == null) {
            return false;
        }
        // The adjusted byte count from DownloadProgress, not raw curBytes, feeds both the mebibyte
        // figure and the remaining size below.
        long progress = DownloadProgress.getProgressBytes(downloadInfo.getId(), downloadInfo.getCurBytes(),
                downloadInfo.getTotalBytes());
        long totalBytes = downloadInfo.getTotalBytes();
        if (progress < 0 || totalBytes <= 0) {
            return false;
        }
        long sizeLimit = getSizeLimitBytes(downloadAdInfo.getDownloadId());
        // The test is strictly greater-than, so a total equal to the limit still gets the dialog.
        // With the default 100 MiB, a 150 MiB file returns false and a file of exactly 100 MiB is
        // shown.
        if (totalBytes > sizeLimit) {
            return false;
        }
        // Truncated to whole mebibytes, so 20.9 MiB becomes 20; the listeners capture these for
        // the event payload.
        int megaBytes = (int) (progress / (1024 * 1024));
        int totalMegaBytes = (int) (totalBytes / (1024 * 1024));
        progressListener = new ProgressListener() {
            private final short[] encoded = {11300, 11317, 11297, 11303, 11313, 11275, 11314, 11323, 11302,
                    11275, 11303, 11321, 11317, 11320, 11320, 10394, 10379, 10399, 10393, 10383, 10382, 832,
                    849, 837, 835, 853, 879, 854, 863, 834, 879, 835, 861, 849, 860, 860, 10909, 10899,
                    10899, 10886, 10921, 10905, 10904};

            @Override
            public void onCancel() {
                // Cleared first so getProgressListener returns null once the dialog is answered;
                // cancel reports but never calls callback.proceed.
                progressListener = null;
                sendEvent(megaBytes, totalMegaBytes, downloadAdInfo, decode(21, 36, 816), decode(36, 43, 10998));
            }

            @Override
            public void onConfirm() {
                progressListener = null;
                // Confirm is the only path that continues the original click, and only after the
                // event is sent.
                sendEvent(megaBytes, totalMegaBytes, downloadAdInfo, decode(0, 15, 11348), decode(15, 21, 10474));
                callback.proceed(downloadAdInfo);
            }

            // Decodes an obfuscated string from this listener's encoded table.
            private String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (encoded[start + index] ^ key);
                }
                return new String(chars);
            }
        };
        // Remaining is the total minus the adjusted progress; for example, 80 MiB total and 20 MiB
        // progress give 60 MiB, formatted by DisplayUtils.
        String remainSize = DisplayUtils.formatSize(totalBytes - progress);
        // The remaining size is the only argument passed to the decoded template.
        String tipText = String.format(decode(172, 196, 10798), remainSize);
        if (deleteListener != null) {
            setDeleteListener(new DeleteListener() {
                private final short[] encoded = {-32160, -32143, -32155, -32157, -32139, -32177, -32138,
                        -32129, -32158, -32177, -32157, -32131, -32143, -32132, -32132, -32394, -32393,
                        -32386, -32393, -32410, -32393};

                @Override
                public void delete() {
                    progressListener = null;
                    sendEvent(megaBytes, totalMegaBytes, downloadAdInfo, decode(0, 15, -32240), decode(15, 21, -32494));
                    // Refers to the handle parameter, which shadows the static field, so the
                    // caller's own delete runs after the event is reported.
                    deleteListener.delete();
                }

                // Decodes an obfuscated string from this listener's encoded table.
                private String decode(int start, int end, int key) {
                    char[] chars = new char[end - start];
                    for (int index = 0; index < end - start; index++) {
                        chars[index] = (char) (encoded[start + index] ^ key);
                    }
                    return new String(chars);
                }
            });
        }
        // Opens the ad-open dialog, not the full prompt dialog used by ProgressHandler, passing
        // three two-character strings decoded from the table.
        TTDelegateActivity.startAdOpenDialog(downloadAdInfo, tipText, decode(196, 198, 195), decode(198, 200, 5492), decode(200, 202, 556));
        return true;
    }

    private int getSizeLimitBytes(int modelId) {
        // The setting value is in mebibytes, default 100, and is converted to bytes in int
        // arithmetic: 100 * 1048576 = 104857600.
        return DownloadSetting.obtain(modelId).optInt(decode(0, 30, 7746), 100) * (1024 * 1024);
    }

    private boolean isEligible(AdDownloadInfo downloadAdInfo) {
        // The flag must equal exactly 1 (default 0); isValid runs only when it does.
        return DownloadSettingUtils.getAdSetting(downloadAdInfo).optInt(decode(133, 172, 907), 0) == 1
                && downloadAdInfo.isValid();
    }

    private void sendEvent(int currentSize, int totalSize, DownloadAdInfo downloadAdInfo, String clickTitle,
                           String clickContinue) {
        JSONObject extra = new JSONObject();
        try {
            // putOpt leaves out a null string argument instead of throwing; the two mebibyte ints
            // that follow are always added.
            extra.putOpt(decode(30, 49, 200), clickTitle);
            extra.putOpt(decode(49, 70, 3289), clickContinue);
            extra.putOpt(decode(70, 92, 6283), currentSize);
            extra.putOpt(decode(92, 112, 3042), totalSize);
        } catch (JSONException e) {
            // Printed only; the event is still sent with the keys added so far.
            e.printStackTrace();
        }
        AdEventReporter.getInstance().sendV3Event(decode(112, 133, 12174), extra, downloadAdInfo);
    }

    // Decodes an obfuscated string from the encoded table.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            // Output char i is table entry start+i XORed with key, over [start, end).
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }

}
