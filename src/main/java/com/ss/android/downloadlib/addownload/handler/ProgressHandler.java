/*
 * Shows a confirmation dialog with the current progress of an ad download and records which button
 * the user picks. handle runs only when an ad setting flag equals 1 and the ad is valid. It then
 * looks up the DownloadInfo and builds the tip text from the downloaded and remaining sizes. It
 * stores a ProgressListener in a static field, and also a wrapping DeleteListener when one is
 * passed; the getters expose both. Each listener clears progressListener and reports a v3 event
 * through sendEvent, then continues the click, stops, or forwards the delete. Returning true tells
 * the caller the dialog took over the click.
 */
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

    /**
     * Holds the listener for the most recently shown dialog only; each handle call replaces it and
     * any answer sets it back to null.
     */
    private static ProgressListener progressListener;
    /**
     * Replaced only when handle receives a non-null DeleteListener; otherwise the previously
     * stored one stays.
     */
    private static DeleteListener deleteListener;
    private static short[] encoded = {213, 196, 208, 214, 192, 250, 202, 213, 209, 204, 200, 204, 214, 192,
            250, 213, 215, 202, 194, 215, 192, 214, 214, 250, 193, 204, 196, 201, 202, 194, 250, 213, 192,
            215, 198, 192, 203, 209, 250, 201, 204, 200, 204, 209, 6096, 6081, 6101, 6099, 6085, 6143, 6095,
            6096, 6100, 6089, 6093, 6089, 6099, 6085, 6143, 6100, 6105, 6096, 6085, 11634, 11619, 11639,
            11633, 11623, 11613, 11629, 11634, 11638, 11627, 11631, 11627, 11633, 11623, 11613, 11619, 11617,
            11638, 11627, 11629, 11628, 4379, 4368, 4360, 4369, 4371, 4368, 4382, 4379, 4384, 4367, 4378,
            4365, 4380, 4378, 4369, 4363, 7903, 7892, 7884, 7893, 7895, 7892, 7898, 7903, 7908, 7896, 7886,
            7881, 7881, 7902, 7893, 7887, 7908, 7894, 7897, 7874, 7887, 7902, 4779, 4768, 4792, 4769, 4771,
            4768, 4782, 4779, 4752, 4795, 4768, 4795, 4782, 4771, 4752, 4770, 4781, 4790, 4795, 4778, 5082,
            5067, 5087, 5081, 5071, 5109, 5061, 5082, 5086, 5059, 5063, 5059, 5081, 5071, 5109, 5070, 5059,
            5067, 5062, 5061, 5069, 580, 597, 577, 583, 593, 619, 603, 580, 576, 605, 601, 605, 583, 593,
            619, 580, 582, 603, 595, 582, 593, 583, 583, 619, 592, 605, 597, 600, 603, 595, 619, 583, 579,
            605, 576, 599, 604, 619, 594, 603, 582, 619, 597, 592, 619, 583, 593, 576, 576, 605, 602, 595,
            19456, 24569, -24945, 4567, 4481, -4354, -25046, 17307, 4567, 4481, -4354, 30576, 16814, 17916,
            -30990, 29625, 17242, 28437, 28447, -4354, 27036, 19048, 30576, 16814, -4371, 28975, 25302,
            -23648, 11512, 11438, -11311, 19039, 31873, 30931, -17443, -23204, 20118, 32373, 21050, 21040,
            25302, -23648, -11311, 21683, 30535, 19039, 31873, -11326, 32542, 26100, 28303, 22609, 21984,
            21994};

    public static ProgressListener getProgressListener() {
        return progressListener;
    }

    public static DeleteListener getDeleteListener() {
        return deleteListener;
    }

    public static void setDeleteListener(DeleteListener deleteListener) {
        ProgressHandler.deleteListener = deleteListener;
    }

    /**
     * Returns false with no dialog when the info is null, the ad is not eligible, no DownloadInfo
     * is found, or the byte counts are unusable; otherwise it shows the dialog and returns true.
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
        long curBytes = downloadInfo.getCurBytes();
        long totalBytes = downloadInfo.getTotalBytes();
        // A zero total would divide by zero in the percentage below, and a negative count would
        // give a meaningless size, so both cases stop here.
        if (curBytes < 0 || totalBytes <= 0) {
            return false;
        }
        // The raw percentage uses integer division: 30 MiB of 120 MiB gives 3000 / 120 = 25, which
        // DownloadProgress.computeProgress then receives together with this download's id.
        int percent = DownloadProgress.computeProgress(downloadInfo.getId(), (int) ((curBytes * 100) / totalBytes));
        // Whole mebibytes, truncated, so 1.5 MiB becomes 1; both listeners capture these ints for
        // the event payload.
        int megaBytes = (int) (curBytes / (1024 * 1024));
        int totalMegaBytes = (int) (totalBytes / (1024 * 1024));
        // Strict greater-than: with the default threshold of 50, the 25 above picks the
        // one-argument text, while 51 would pick the text that also shows the remaining size.
        boolean isDownloading = percent > getPercentThreshold(downloadAdInfo.getDownloadId());
        progressListener = new ProgressListener() {
            private final short[] encoded = {5296, 5281, 5301, 5299, 5285, 5279, 5295, 5296, 5300, 5289,
                    5293, 5289, 5299, 5285, 5279, 5296, 5298, 5295, 5287, 5298, 5285, 5299, 5299, 2661, 2676,
                    2656, 2662, 2672, 2673, 7483, 7466, 7486, 7480, 7470, 7444, 7460, 7483, 7487, 7458, 7462,
                    7458, 7480, 7470, 7444, 7483, 7481, 7460, 7468, 7481, 7470, 7480, 7480, 7200, 7214, 7214,
                    7227, 7188, 7204, 7205};

            @Override
            public void onCancel() {
                // Cleared before reporting so getProgressListener returns null once the dialog is
                // answered; cancel never calls callback.proceed, so the click goes no further on
                // this path.
                progressListener = null;
                sendEvent(percent, megaBytes, totalMegaBytes, downloadAdInfo, decode(29, 52, 7499),
                        decode(52, 59, 7243));
            }

            @Override
            public void onConfirm() {
                progressListener = null;
                sendEvent(percent, megaBytes, totalMegaBytes, downloadAdInfo, decode(0, 23, 5312), decode(23, 29, 2581));
                // Confirm is the only button that continues the original click, and it does so
                // after the event is sent.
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
        // The shown size comes from DownloadProgress.getProgressBytes rather than raw curBytes,
        // while the remaining size below uses the raw difference.
        String currentSize = DisplayUtils.formatSize(DownloadProgress.getProgressBytes(downloadAdInfo.getDownloadId(),
                curBytes, totalBytes));
        String tipText;
        if (isDownloading) {
            String remainSize = DisplayUtils.formatSize(totalBytes - curBytes);
            // Passes the current size, then the remaining size, to a template decoded from the
            // table.
            tipText = String.format(decode(215, 240, 4594), currentSize, remainSize);
        } else {
            // This branch passes only the current size.
            tipText = String.format(decode(240, 263, 11485), currentSize);
        }
        if (deleteListener != null) {
            setDeleteListener(new DeleteListener() {
                private final short[] encoded = {-23662, -23677, -23657, -23663, -23673, -23619, -23667,
                        -23662, -23658, -23669, -23665, -23669, -23663, -23673, -23619, -23662, -23664,
                        -23667, -23675, -23664, -23673, -23663, -23663, -24134, -24133, -24142, -24133,
                        -24150, -24133};

                @Override
                public void delete() {
                    progressListener = null;
                    sendEvent(percent, megaBytes, totalMegaBytes, downloadAdInfo, decode(0, 23, -23582),
                            decode(23, 29, -24098));
                    // deleteListener here is the parameter of handle, which shadows the static
                    // field, so the caller's own listener runs after the event is reported.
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
        // tipText and three two-character strings decoded from the table go to the full prompt
        // dialog for this ad.
        TTDelegateActivity.startPromptDialogFull(downloadAdInfo, tipText, decode(263, 265, 7374), decode(265, 267, 2061), decode(267, 269, 11015));
        return true;
    }

    private int getPercentThreshold(int modelId) {
        // Percent threshold from the per-download setting, 50 when unset.
        return DownloadSetting.obtain(modelId).optInt(decode(0, 44, 165), 50);
    }

    private boolean isEligible(AdDownloadInfo downloadAdInfo) {
        // Needs the ad-level flag to equal exactly 1 (default 0); isValid is not called when the
        // flag is off, because of short-circuit evaluation.
        return DownloadSettingUtils.getAdSetting(downloadAdInfo).optInt(decode(163, 215, 564), 0) == 1
                && downloadAdInfo.isValid();
    }

    private void sendEvent(int progress, int currentSize, int totalSize, DownloadAdInfo downloadAdInfo, String clickTitle,
                           String clickContinue) {
        JSONObject extra = new JSONObject();
        try {
            // putOpt skips a null value, so a null title or label leaves its key out instead of
            // throwing.
            extra.putOpt(decode(44, 63, 6048), clickTitle);
            extra.putOpt(decode(63, 84, 11522), clickContinue);
            extra.putOpt(decode(84, 100, 4479), progress);
            extra.putOpt(decode(100, 122, 7867), currentSize);
            extra.putOpt(decode(122, 142, 4815), totalSize);
        } catch (JSONException e) {
            // A JSON failure is only printed, and the event is still sent with the keys added so
            // far.
            e.printStackTrace();
        }
        // The event name and every payload key come from slices of the class-level table.
        AdEventReporter.getInstance().sendV3Event(decode(142, 163, 5034), extra, downloadAdInfo);
    }

    // Decodes an obfuscated string from the encoded table.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            // Same XOR scheme as the listeners' decode, but applied to the class-level table:
            // slice [start, end) XOR key.
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }

}
