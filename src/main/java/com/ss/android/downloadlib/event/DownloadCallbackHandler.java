/*
 * Turns download lifecycle callbacks from the app downloader into ad event reports. Most callbacks
 * look the download up through Downloader with the application context saved at construction, then
 * find the matching ad record through AdJumpInfoManager, and stop silently when either is missing.
 * A finish event goes to DownloadEventHelper and, for one mime type, to DownloadFinishHandler;
 * other event types send labelled events through AdEventReporter. Cancel checks defer to an
 * optional checker from AdConfigHolder, and a resolved package name for a download in status -3 is
 * stored and handed to InstallEventManager.
 */
package com.ss.android.downloadlib.event;

import android.content.Context;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.DownloadEventHelper;
import com.ss.android.downloadlib.ThreadPoolHolder;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.addownload.InstallEventManager;
import com.ss.android.downloadlib.addownload.speed.AdJumpInfoManager;
import com.ss.android.downloadlib.database.AdEventReporter;
import com.ss.android.socialbase.appdownloader.depend.AppDownloadEventHandler;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import org.json.JSONObject;

public class DownloadCallbackHandler implements AppDownloadEventHandler {
    // XOR-encoded string table, read through decode()
    private static short[] ENCODED = {5995, 5984, 6008, 5985, 5987, 5984, 5998, 5995, 5968, 5985, 5984, 6011, 5990, 5993,
            5990, 5996, 5998, 6011, 5990, 5984, 5985, 712, 707, 731, 706, 704, 707, 717, 712, 755, 706, 707, 728, 709,
            714, 709, 719, 717, 728, 709, 707, 706, 755, 719, 704, 709, 719, 711, 4491, 4480, 4504, 4481, 4483, 4480,
            4494, 4491, 4528, 4481, 4480, 4507, 4486, 4489, 4486, 4492, 4494, 4507, 4486, 4480, 4481, 4528, 4492, 4480,
            4481, 4507, 4486, 4481, 4506, 4490, 3904, 3915, 3923, 3914, 3912, 3915, 3909, 3904, 3963, 3914, 3915, 3920,
            3917, 3906, 3917, 3911, 3909, 3920, 3917, 3915, 3914, 3963, 3924, 3909, 3921, 3927, 3905, 6342, 6349, 6357,
            6348, 6350, 6349, 6339, 6342, 6397, 6348, 6349, 6358, 6347, 6340, 6347, 6337, 6339, 6358, 6347, 6349, 6348,
            6397, 6347, 6348, 6353, 6358, 6339, 6350, 6350, 11838, 11823, 11823, 11827, 11830, 11836, 11838, 11819,
            11830, 11824, 11825, 11888, 11817, 11825, 11835, 11889, 11838, 11825, 11835, 11821, 11824, 11830, 11835,
            11889, 11823, 11838, 11836, 11828, 11838, 11832, 11834, 11890, 11838, 11821, 11836, 11831, 11830, 11817,
            11834, 3959, 3936, 3957, 3946, 3959, 3953, 3930, 3937, 3946, 3954, 3947, 3945, 3946, 3940, 3937, 3930, 3942,
            3940, 3947, 3942, 3936, 3945};

    /**
     * Holds the application context rather than the caller's, so the handler does not keep a
     * shorter-lived context such as an Activity alive.
     */
    private Context appContext;

    public DownloadCallbackHandler(Context context) {
        // The constructor needs a non-null context, because it dereferences it at once.
        appContext = context.getApplicationContext();
    }

    @Override
    public void handleUrl(Context context, String url) {
        // The context argument is not used; the URL goes straight to the DownloadEventHelper
        // singleton.
        DownloadEventHelper.getInstance().processUrl(url);
    }

    @Override
    public void onDownloadEvent(int id, int type, String city, int fatherId, long cost) {

        if (appContext == null) {
            return;
        }

        DownloadInfo model = Downloader.getInstance(appContext).getDownloadInfo(id);
        // A download with status 0 is treated like a missing one, and nothing is reported for it.
        if (model == null || model.getStatus() == 0) {
            return;
        }
        // Only downloads tied to an ad record produce events; city, fatherId and cost are never
        // read.
        DownloadAdInfo adInfo = AdJumpInfoManager.getInstance().getAdInfo(model);
        if (adInfo == null) {
            return;
        }

        // Type 1 is the finish path; every other type goes to the labelled-event branch, where
        // only 3, 5, 6 and 7 send anything.
        if (type == 1) {
            DownloadEventHelper.handleDownloadFinish(model, adInfo);
            final String mimeType = model.getMimeType();
            // equals is called on the decoded constant, so a null mime type simply fails the test
            // instead of throwing.
            if (decode(134, 173, 11871).equals(mimeType)) {
                com.ss.android.downloadlib.addownload.DownloadFinishHandler.getInstance().handleFinishedDownload(model,
                        adInfo.getAdId(), adInfo.getExtValue(), adInfo.getPackageName(),
                        model.getTitle(), adInfo.getLogExtra(), model.getTargetFilePath());
            }
        } else {
            // The label is shared by all four reported types, and each type pairs it with its own
            // decoded tag.
            String label = decode(0, 21, 5903);

            if (type == 3) {

                // Type 3 is the only type whose event carries extra JSON, built from the
                // download's own fields.
                JSONObject extraJson = DownloadEventHelper.buildDownloadJson(new JSONObject(), model);

                AdEventReporter.getInstance().sendLabelEventWithExtra(label, decode(105, 134, 6306), extraJson,
                        adInfo);
                return;
            }
            if (type == 5) {
                AdEventReporter.getInstance().sendLabelEventForModel(label, decode(78, 105, 3876), adInfo);
                return;
            }
            if (type == 6) {
                AdEventReporter.getInstance().sendLabelEventForModel(label, decode(48, 78, 4591), adInfo);
                return;
            }
            if (type == 7) {
                AdEventReporter.getInstance().sendLabelEventForModel(label, decode(21, 48, 684), adInfo);
            }
        }

    }

    @Override
    public boolean checkCancel(int id, boolean isCancel) {
        // With no checker configured, cancellation is refused by returning false; the id argument
        // is ignored.
        if (AdConfigHolder.getCancelChecker() != null) {
            return AdConfigHolder.getCancelChecker().allowCancel(isCancel);
        }
        return false;
    }

    @Override
    public void onDownloadFailed(DownloadInfo model) {

        if (model == null) {
            return;
        }

        // The failed download goes to ThreadPoolHolder before any event is sent.
        ThreadPoolHolder.getInstance().handle(model);

        // The per-download setting defaults to 1 when the key is absent. With 1, a status event is
        // sent; any other value sends a fail event. Both carry a BaseException with code 1012 and
        // an empty message.
        int settingFlag = DownloadSetting.obtain(model.getId()).optInt(decode(173, 195, 3845), 1);
        if (settingFlag == 1) {
            AdEventReporter.getInstance().sendDownloadStatusEvent(model, new BaseException(1012, ""));
        } else {
            AdEventReporter.getInstance().sendDownloadFailEvent(model, new BaseException(1012, ""));
        }
    }


    @Override
    public void onPackageNameResolved(int id, int status, String city, String packageName, String label) {
        if (appContext == null) {
            return;
        }

        DownloadInfo model = Downloader.getInstance(appContext).getDownloadInfo(id);
        if (model == null) {
            return;
        }
        // Only a download in status -3 gets its package name updated; status, city and label from
        // the callback are ignored.
        if (model.getStatus() != -3) {
            return;
        }
        // The package name is set on the model before InstallEventManager receives it, so that
        // manager sees the resolved name.
        model.setPackageName(packageName);
        InstallEventManager.getInstance().handleDownloadInfo(appContext, model);
    }

    @Override
    public boolean isInstallEventEnabled() {
        return InstallEventManager.getInstance().isAvailable();
    }

    /**
     * Builds a string of end - start chars, each being ENCODED[start + i] XOR key, cut to 16 bits.
     * For example, decode(0, 21, 5903) reads entries 0 to 20 and returns a 21-char string. If end
     * is less than start, the array allocation throws; if end runs past the table, the read
     * throws.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCODED[start + index] ^ key);
        }
        return new String(chars);
    }
}
