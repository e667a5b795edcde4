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
        SizeLimitHandler.deleteListener = deleteListener;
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
        long progress = DownloadProgress.getProgressBytes(downloadInfo.getId(), downloadInfo.getCurBytes(),
                downloadInfo.getTotalBytes());
        long totalBytes = downloadInfo.getTotalBytes();
        if (progress < 0 || totalBytes <= 0) {
            return false;
        }
        long sizeLimit = getSizeLimitBytes(downloadAdInfo.getModelId());
        if (totalBytes > sizeLimit) {
            return false;
        }
        int megaBytes = (int) (progress / (1024 * 1024));
        progressListener = new ProgressListener() {
            private final short[] encoded = {};

            @Override
            public void onCancel() {
                progressListener = null;
                sendEvent(megaBytes, megaBytes, downloadAdInfo, decode(21, 36, 816), decode(36, 43, 10998));
            }

            @Override
            public void onConfirm() {
                progressListener = null;
                sendEvent(megaBytes, megaBytes, downloadAdInfo, decode(0, 15, 11348), decode(15, 21, 10474));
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
        String remainSize = DisplayUtils.formatSize(totalBytes - progress);
        String tipText = String.format(decode(172, 196, 10798), remainSize);
        if (deleteListener != null) {
            setDeleteListener(new DeleteListener() {
                private final short[] encoded = {};

                @Override
                public void delete() {
                    progressListener = null;
                    sendEvent(megaBytes, megaBytes, downloadAdInfo, decode(0, 15, -32240), decode(15, 21, -32494));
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
        TTDelegateActivity.startAdOpenDialog(downloadAdInfo, tipText, decode(196, 198, 195), decode(198, 200, 5492), decode(200, 202, 556));
        return true;
    }

    private int getSizeLimitBytes(int modelId) {
        return DownloadSetting.obtain(modelId).optInt(decode(0, 30, 7746), 100) * (1024 * 1024);
    }

    private boolean isEligible(AdDownloadInfo downloadAdInfo) {
        return DownloadSettingUtils.getAdSetting(downloadAdInfo).optInt(decode(133, 172, 907), 0) == 1
                && downloadAdInfo.isValid();
    }

    private void sendEvent(int progress, int currentSize, DownloadAdInfo downloadAdInfo, String clickTitle,
                           String clickContinue) {
        JSONObject extra = new JSONObject();
        try {
            extra.putOpt(decode(30, 49, 200), clickTitle);
            extra.putOpt(decode(49, 70, 3289), clickContinue);
            extra.putOpt(decode(70, 92, 6283), progress);
            extra.putOpt(decode(92, 112, 3042), currentSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdEventReporter.getInstance().sendV3Event(decode(112, 133, 12174), extra, downloadAdInfo);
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
