package com.ss.android.downloadlib.addownload.handler;

import android.text.TextUtils;

import com.ss.android.downloadad.api.task.AdDownloadInfo;
import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.activity.TTDelegateActivity;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.addownload.DownloadProgress;
import com.ss.android.downloadlib.addownload.listener.DeleteListener;
import com.ss.android.downloadlib.addownload.listener.ProgressListener;
import com.ss.android.downloadlib.database.AdEventReporter;
import com.ss.android.downloadlib.DownloadInfoRepository;
import com.ss.android.downloadlib.report.DisplayUtils;
import com.ss.android.downloadlib.report.DownloadSettingUtils;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgressHandler implements ActionHandler {

    private static ProgressListener progressListener;
    private static DeleteListener deleteListener;
    private static short[] encoded = {};

    public static ProgressListener getProgressListener() {
        return progressListener;
    }

    public static DeleteListener getDeleteListener() {
        return deleteListener;
    }

    public static void setDeleteListener(DeleteListener deleteListener) {
        ProgressHandler.deleteListener = deleteListener;
    }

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
        if (!TextUtils.isEmpty(downloadAdInfo.getTaskKey2())) {
            downloadInfo = DownloadInfoRepository.getInstance(AdConfigHolder.getContext())
                    .getDownloadInfo(downloadAdInfo.getTaskKey2(), null, true);
        } else {
            downloadInfo = DownloadInfoRepository.getInstance(AdConfigHolder.getContext()).getDownloadInfo(downloadAdInfo
                    .getDownloadId());
        }
        if (downloadInfo == null) {
            return false;
        }
        long curBytes = downloadInfo.getCurBytes();
        long totalBytes = downloadInfo.getTotalBytes();
        if (curBytes < 0 || totalBytes <= 0) {
            return false;
        }
        int percent = DownloadProgress.adjustPercent(downloadInfo.getId(), (int) ((curBytes * 100) / totalBytes));
        int megaBytes = (int) (curBytes / (1024 * 1024));
        boolean isDownloading = percent > getPercentThreshold(downloadAdInfo.getModelId());
        progressListener = new ProgressListener() {
            private final short[] encoded = {};

            @Override
            public void onCancel() {
                progressListener = null;
                sendEvent(percent, megaBytes, megaBytes, downloadAdInfo, decode(29, 52, 7499),
                        decode(52, 59, 7243));
            }

            @Override
            public void onConfirm() {
                progressListener = null;
                sendEvent(percent, megaBytes, megaBytes, downloadAdInfo, decode(0, 23, 5312), decode(23, 29, 2581));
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
        String currentSize = DisplayUtils.formatSize(DownloadProgress.getProgressBytes(downloadAdInfo.getModelId(),
                curBytes, totalBytes));
        String tipText;
        if (isDownloading) {
            String remainSize = DisplayUtils.formatSize(totalBytes - curBytes);
            tipText = String.format(decode(215, 240, 4594), currentSize, remainSize);
        } else {
            tipText = String.format(decode(240, 263, 11485), currentSize);
        }
        if (deleteListener != null) {
            setDeleteListener(new DeleteListener() {
                private final short[] encoded = {};

                @Override
                public void delete() {
                    progressListener = null;
                    sendEvent(percent, megaBytes, megaBytes, downloadAdInfo, decode(0, 23, -23582),
                            decode(23, 29, -24098));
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
        TTDelegateActivity.startPromptDialogFull(downloadAdInfo, tipText, decode(263, 265, 7374), decode(265, 267, 2061), decode(267, 269, 11015));
        return true;
    }

    private int getPercentThreshold(int modelId) {
        return DownloadSetting.obtain(modelId).optInt(decode(0, 44, 165), 50);
    }

    private boolean isEligible(AdDownloadInfo downloadAdInfo) {
        return DownloadSettingUtils.getAdSetting(downloadAdInfo).optInt(decode(163, 215, 564), 0) == 1
                && downloadAdInfo.isValid();
    }

    private void sendEvent(int progress, int currentSize, int totalSize, DownloadAdInfo downloadAdInfo, String clickTitle,
                           String clickContinue) {
        JSONObject extra = new JSONObject();
        try {
            extra.putOpt(decode(44, 63, 6048), clickTitle);
            extra.putOpt(decode(63, 84, 11522), clickContinue);
            extra.putOpt(decode(84, 100, 4479), progress);
            extra.putOpt(decode(100, 122, 7867), currentSize);
            extra.putOpt(decode(122, 142, 4815), totalSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdEventReporter.getInstance().sendV3Event(decode(142, 163, 5034), extra, downloadAdInfo);
    }

    // Decodes an obfuscated string from the encoded table.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }

}
