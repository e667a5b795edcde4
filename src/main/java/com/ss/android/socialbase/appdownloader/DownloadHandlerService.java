/*
 * Handles intents sent to this service, mostly from download notifications. Each one carries an
 * action and a task id. handleAction looks up the task's DownloadInfo and picks a branch. It can
 * open the delete-task page, hide the notification, restart every failed task, or call
 * dispatchDownloadStatus, which installs, pauses, restarts or resumes the task depending on its
 * status. Results are reported to the global NotificationHandler and to the task's own listener,
 * each when present, as numeric event codes. Work that may outlast the call runs on the shared CPU
 * executor, because the service stops itself after every start. Every string is built at runtime
 * by decode from XOR-keyed slices of a short table.
 */
package com.ss.android.socialbase.appdownloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.ss.android.socialbase.appdownloader.depend.NotificationHandler;
import com.ss.android.socialbase.appdownloader.view.DownloadTaskDeleteActivity;
import com.ss.android.socialbase.downloader.depend.IDownloadNotificationEventListener;
import com.ss.android.socialbase.downloader.depend.INotificationClickCallback;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadProcessDispatcher;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.logger.Logger;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.notification.AbsNotificationItem;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationManager;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadHandlerService extends Service {

    /**
     * Each string is a contiguous slice [start, end) of this table, XORed with its own key. Every
     * decode call hard-codes its slice bounds, so inserting or removing an entry shifts all later
     * slices.
     */
    private static short[] encodedStrings = {10286, 10291, 10303, 10297, 10282, 10260, 10280, 10279, 10274, 10280, 10272, 10260,
            10287, 10276, 10300, 10277, 10279, 10276, 10282, 10287, 10260, 10274, 10287, 10296, 1910, 1865, 1884, 1879,
            1817, 1919, 1880, 1872, 1877, 1816, 3250, 3235, 3235, 3263, 3258, 3248, 3250, 3239, 3258, 3260, 3261, 3324,
            3237, 3261, 3255, 3325, 3250, 3261, 3255, 3233, 3260, 3258, 3255, 3325, 3235, 3250, 3248, 3256, 3250, 3252,
            3254, 3326, 3250, 3233, 3248, 3259, 3258, 3237, 3254, 12091, 12090, 12065, 12092, 12083, 12092, 12086,
            12084, 12065, 12092, 12090, 12091, 12042, 12086, 12089, 12092, 12086, 12094, 12042, 12092, 12091, 12070,
            12065, 12084, 12089, 12089, 12042, 12084, 12064, 12065, 12090, 12042, 12086, 12084, 12091, 12086, 12080,
            12089, 11419, 11408, 11423, 11420, 11410, 11419, 11425, 11408, 11409, 11402, 11415, 11416, 11415, 11421,
            11423, 11402, 11415, 11409, 11408, 11425, 11403, 11415, 11566, 11571, 11583, 11577, 11562, 11540, 11560,
            11559, 11554, 11560, 11552, 11540, 11567, 11556, 11580, 11557, 11559, 11556, 11562, 11567, 11540, 11554,
            11567, 11576, 7088, 7085, 7073, 7079, 7092, 7050, 7094, 7097, 7100, 7094, 7102, 7050, 7089, 7098, 7074,
            7099, 7097, 7098, 7092, 7089, 7050, 7100, 7089, 7078, 6588, 6561, 6573, 6571, 6584, 6534, 6586, 6581, 6576,
            6586, 6578, 6534, 6589, 6582, 6574, 6583, 6581, 6582, 6584, 6589, 6534, 6573, 6560, 6569, 6588, 2068, 2057,
            2053, 2051, 2064, 2094, 2071, 2051, 2078, 2076, 2094, 2079, 2078, 2053, 2072, 2071, 2072, 2066, 2064, 2053,
            2072, 2078, 2079, 11303, 11302, 11325, 11296, 11311, 11296, 11306, 11304, 11325, 11296, 11302, 11303, 11286,
            11302, 11321, 11325, 11286, 11387, 1466, 1461, 1471, 1449, 1460, 1458, 1471, 1525, 1448, 1448, 1525, 1458,
            1461, 1455, 1470, 1461, 1455, 1525, 1466, 1464, 1455, 1458, 1460, 1461, 1525, 1439, 1428, 1420, 1429, 1431,
            1428, 1434, 1439, 1412, 1432, 1431, 1426, 1432, 1424, 1412, 1432, 1428, 1429, 1423, 1438, 1429, 1423, 2938,
            2933, 2943, 2921, 2932, 2930, 2943, 2869, 2920, 2920, 2869, 2930, 2933, 2927, 2942, 2933, 2927, 2869, 2938,
            2936, 2927, 2930, 2932, 2933, 2869, 2911, 2900, 2892, 2901, 2903, 2900, 2906, 2911, 2884, 2900, 2891, 2910,
            2901, 3075, 3084, 3078, 3088, 3085, 3083, 3078, 3148, 3089, 3089, 3148, 3083, 3084, 3094, 3079, 3084, 3094,
            3148, 3075, 3073, 3094, 3083, 3085, 3084, 3148, 3110, 3117, 3125, 3116, 3118, 3117, 3107, 3110, 3133, 3105,
            3118, 3115, 3105, 3113, 3133, 3104, 3126, 3116, 2874, 2875, 2827, 2876, 2877, 2864, 2865, 2827, 2874, 2875,
            2848, 2877, 2866, 2877, 2871, 2869, 2848, 2877, 2875, 2874, 4875, 4864, 4879, 4876, 4866, 4875, 4913, 4864,
            4865, 4890, 4871, 4872, 4871, 4877, 4879, 4890, 4871, 4865, 4864, 4913, 4891, 4871, 8148, 8155, 8145, 8135,
            8154, 8156, 8145, 8091, 8134, 8134, 8091, 8156, 8155, 8129, 8144, 8155, 8129, 8091, 8148, 8150, 8129, 8156,
            8154, 8155, 8091, 8177, 8186, 8162, 8187, 8185, 8186, 8180, 8177, 8170, 8177, 8176, 8185, 8176, 8161, 8176,
            6651, 6644, 6654, 6632, 6645, 6643, 6654, 6580, 6633, 6633, 6580, 6643, 6644, 6638, 6655, 6644, 6638, 6580,
            6651, 6649, 6638, 6643, 6645, 6644, 6580, 6622, 6613, 6605, 6612, 6614, 6613, 6619, 6622, 6597, 6610, 6611,
            6622, 6623, 6080, 6095, 6085, 6099, 6094, 6088, 6085, 6031, 6088, 6095, 6101, 6084, 6095, 6101, 6031, 6080,
            6082, 6101, 6088, 6094, 6095, 6031, 6115, 6126, 6126, 6133, 6142, 6114, 6126, 6124, 6129, 6125, 6116, 6133,
            6116, 6117, 3755, 3748, 3758, 3768, 3749, 3747, 3758, 3812, 3747, 3748, 3774, 3759, 3748, 3774, 3812, 3755,
            3753, 3774, 3747, 3749, 3748, 3812, 3719, 3727, 3726, 3715, 3723, 3733, 3719, 3717, 3743, 3716, 3742, 3727,
            3726, -4637, -4638, -4641, -4616, -4627, -4610, -4616, -4657, -4637, -4639, -4639, -4627, -4638, -4632,
            11091, 11128, 11104, 11129, 11131, 11128, 11126, 11123, 11103, 11126, 11129, 11123, 11131, 11122, 11109,
            11076, 11122, 11109, 11105, 11134, 11124, 11122};

    /**
     * Built once, when the class loads, from table slice 580–602.
     */
    private static String TAG = decode(580, 602, 11031);

    /**
     * The intent a tap on a task's notification sends here: the click action and the task id,
     * under the same names handleAction reads them by.
     */
    public static Intent createClickIntent(Context context, int downloadId) {
        // The intent names this class directly, so only this service receives the click.
        Intent intent = new Intent(context, DownloadHandlerService.class);
        intent.setAction(decode(332, 375, 3170));
        intent.putExtra(decode(157, 181, 7125), downloadId);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stores the service as the app context, so later getAppContext calls have a context to
        // use. These include the install in the -3 branch and the retry runnable.
        DownloadComponentManager.setAppContext(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if(Logger.debug()){
            Logger.d(TAG, decode(566, 580, -4724));
        }
        // Runs on the main thread. The returned boolean is ignored here.
        handleAction(intent);
        // Stops right after handling, so any longer work must go to the executor, as the retry and
        // package-check paths do. START_NOT_STICKY means a killed service is not restarted just to
        // get a null intent.
        stopSelf();
        return Service.START_NOT_STICKY;
    }

    /**
     * 处理动作
     */
    private boolean handleAction(Intent intent) {
        // With no intent or an empty action there is nothing to route, so the method returns false
        // without touching any task.
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return false;
        }
        // A missing id extra reads as 0. The DownloadInfo lookup below then decides whether
        // anything happens.
        int downloadId = intent.getIntExtra(decode(157, 181, 7125), 0);
        intent.getIntExtra(decode(181, 206, 6617), 0);
        // 获取通知接口
        final NotificationHandler notificationHandler = DownloadConfigHolder.getInstance().getNotificationHandler();
        // May be null. Every use below is guarded.
        final IDownloadNotificationEventListener downloadNotificationEventListener  = Downloader.getInstance(this).getDownloadNotificationEventListener(downloadId);

        boolean canHidePromptUI = intent.getBooleanExtra(decode(206, 229, 2161), false);
        // Cancelling here depends only on the flag and the setting being exactly 1. It happens
        // even if the task lookup below then fails.
        if (canHidePromptUI && DownloadSetting.obtain(downloadId).optInt(decode(229, 247, 11337)) == 1) {
            DownloadNotificationManager.getInstance().cancelNotification(downloadId);
        }
        DownloadInfo downloadInfo = Downloader.getInstance(this).getDownloadInfo(downloadId);
        // If no DownloadInfo is found, every action is ignored.
        if (downloadInfo == null) {
            return false;
        }
        if (action.equals(decode(247, 294, 1499))) {
            // Gives the task's click callback the first chance to handle the click. If it does
            // not, the delete page opens.
            handleClickWhenUnSuccess(downloadInfo, notificationHandler, downloadNotificationEventListener);
        } else if (action.equals(decode(294, 332, 2843))) {
            dispatchDownloadStatus(this, downloadInfo, notificationHandler, downloadNotificationEventListener);
        } else if (action.equals(decode(332, 375, 3170))) {
            if (downloadInfo.getStatus() == 0) {
                return false;
            } else {
                dispatchDownloadStatus(this, downloadInfo, notificationHandler, downloadNotificationEventListener);
                // Checked after dispatch, so it reads the status as it stands then. Example: an
                // over status with the first setting at its default 0 and the second setting below
                // 2 clears the notification. With the second setting at 2 or more, it clears only
                // when the status is not -1.
                if (downloadInfo.isDownloadOverStatus() && DownloadSetting.obtain(downloadId).optInt(decode(375, 395, 2900), 0) == 0 && (DownloadSetting.obtain(downloadId).optInt(decode(395, 417, 4974)) < 2 || downloadInfo.getStatus() != -1)) {
                    DownloadNotificationManager.getInstance().hideNotification(downloadId);
                    DownloadNotificationManager.getInstance().cancelNotification(downloadId);
                }
            }
        } else if (action.equals(decode(417, 457, 8117))) {
            showDeleteTaskPage(downloadInfo, notificationHandler, downloadNotificationEventListener);
        } else if (action.equals(decode(457, 495, 6554))) {
            // Hides the notification but leaves the task itself untouched.
            DownloadNotificationManager.getInstance().hideNotification(downloadId);
        } else if (action.equals(decode(495, 531, 6049)) || action.equals(decode(531, 566, 3786))) {
            // The restart is handed to the executor, and this branch returns true at once without
            // waiting for it.
            DownloadComponentManager.getCPUThreadExecutor().execute(new Runnable() {
                // A separate table with two slices, 0–39 and 39–52, each decoded with its own key.
                private final short[] retryData = {-24068, -24083, -24083, -24079, -24076, -24066, -24068, -24087, -24076,
                        -24078, -24077, -24142, -24085, -24077, -24071, -24141, -24068, -24077, -24071, -24081, -24078,
                        -24076, -24071, -24141, -24083, -24068, -24066, -24074, -24068, -24070, -24072, -24144, -24068,
                        -24081, -24066, -24075, -24076, -24085, -24072, -26036, -26040, -26036, -26044, -25986, -26027,
                        -26024, -26031, -26044, -25986, -26031, -26035, -26042};

                @Override
                public void run() {
                    try {
                        List<String> mimeTypes = new ArrayList<>();
                        // Two decoded strings are collected and passed together as the list
                        // restartAllFailedDownloadTasks filters with.
                        mimeTypes.add(decodeRetry(0, 39, -24163));
                        mimeTypes.add(decodeRetry(39, 52, -26079));
                        Downloader.getInstance(DownloadComponentManager.getAppContext()).restartAllFailedDownloadTasks(mimeTypes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Decodes a slice of the XOR-encoded table.
                private String decodeRetry(int start, int end, int key) {
                    char[] chars = new char[end - start];
                    for (int index = 0; index < end - start; index++) {
                        chars[index] = (char) (retryData[start + index] ^ key);
                    }
                    return new String(chars);
                }
            });
            // This is the only branch that returns true. The other handled actions fall through to
            // the false below.
            return true;
        } else {
            return false;
        }
        return false;
    }

    /**
     * The wait-for-wifi reservation is cleared only when the device is on wifi and the task is
     * holding one. It is called right after a pause.
     */
    private static void stopPauseReserveIfWifi(Context context, DownloadInfo downloadInfo) {
        if (DownloadUtils.isWifi(context.getApplicationContext()) && downloadInfo.isPauseReserveOnWifi()) {
            downloadInfo.stopPauseReserveOnWifi();
        }
    }

    /**
     * After an install is started, this reads the package name from the downloaded archive off the
     * main thread and reports event 3. It does nothing when neither receiver exists.
     */
    private static void checkInstalledPackage(final Context context, final NotificationHandler notificationHandler, final DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return;
        }
        final IDownloadNotificationEventListener eventListener = Downloader.getInstance(context).getDownloadNotificationEventListener(downloadInfo.getId());
        if (notificationHandler != null || eventListener != null) {
            DownloadComponentManager.getCPUThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The archive is looked up as save path plus file name. If that file is
                        // missing, no event is sent.
                        File file = new File(downloadInfo.getSavePath(), downloadInfo.getName());
                        if (file.exists()) {
                            try {
                                // Stays empty when there is no app context or the archive yields
                                // no PackageInfo. The event is still sent, with the empty name.
                                String packageName = "";
                                Context appContext = DownloadComponentManager.getAppContext();
                                if (appContext != null) {
                                    PackageInfo packageInfo = ApkInstallHelper.getArchivePackageInfo(downloadInfo, file);
                                    if (packageInfo != null) {
                                        packageName = packageInfo.packageName;
                                    }
                                }
                                if (notificationHandler != null) {
                                    // The status is passed as -3 directly, matching the only
                                    // status this is called from.
                                    notificationHandler.handleNotificationEvent(downloadInfo.getId(), 3, packageName, -3, downloadInfo.getDownloadTime());
                                }
                                if (eventListener != null) {
                                    eventListener.onNotificationEvent(3, downloadInfo, packageName, "");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The click callback gets the first say. A true result ends handling, while a throw counts as
     * not handled and falls back to opening the delete page.
     */
    private void handleClickWhenUnSuccess(DownloadInfo downloadInfo, final NotificationHandler notificationHandler, final IDownloadNotificationEventListener downloadNotificationEventListener) {
        int id = downloadInfo.getId();
        boolean isHandle = false;
        INotificationClickCallback notificationClickCallback = DownloadProcessDispatcher.getInstance().getNotificationClickCallback(id);
        if (notificationClickCallback != null) {
            try {
                isHandle = notificationClickCallback.onClickWhenUnSuccess(downloadInfo);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (!isHandle) {
            Intent intent;
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
            // context, not from an activity.
            intent = new Intent(this, DownloadTaskDeleteActivity.class);
            intent.putExtra(decode(133, 157, 11595), id);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // The download time is updated before the event, so event 7 carries the new time to
            // both receivers.
            DownloadNotificationManager.getInstance().hideNotification(id);
            downloadInfo.updateDownloadTime();
            if (notificationHandler != null) {
                notificationHandler.handleNotificationEvent(id, 7, "", downloadInfo.getStatus(), downloadInfo.getDownloadTime());
            }
            if (downloadNotificationEventListener != null) {
                downloadNotificationEventListener.onNotificationEvent(7, downloadInfo, "", "");
            }
        }
    }


    /**
     * Does the same work as the fallback in handleClickWhenUnSuccess, but without asking a click
     * callback first.
     */
    private void showDeleteTaskPage(DownloadInfo downloadInfo, final NotificationHandler notificationHandler, final IDownloadNotificationEventListener downloadNotificationEventListener) {
        int id = downloadInfo.getId();
        Intent intent = new Intent(this, DownloadTaskDeleteActivity.class);
        intent.putExtra(decode(0, 24, 10315), id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        DownloadNotificationManager.getInstance().hideNotification(id);
        downloadInfo.updateDownloadTime();
        if (notificationHandler != null) {
            notificationHandler.handleNotificationEvent(id, 7, "", downloadInfo.getStatus(), downloadInfo.getDownloadTime());
        }
        if (downloadNotificationEventListener != null) {
            downloadNotificationEventListener.onNotificationEvent(7, downloadInfo, "", "");
        }
    }

    /**
     * 已下载完成
     */
    private static void handleClickWhenSuccess(Context context, int downloadId, boolean clickInstall) {
        // With clickInstall false, the callback is skipped and the install always starts. The only
        // caller in this class passes true.
        boolean isHandle = false;
        if (clickInstall) {
            INotificationClickCallback notificationClickCallback = DownloadProcessDispatcher.getInstance().getNotificationClickCallback(downloadId);
            if (notificationClickCallback != null) {
                try {
                    // The task is looked up again by id. If it is not found, the install is not
                    // handled by the callback and goes ahead.
                    DownloadInfo downloadInfo = Downloader.getInstance(context).getDownloadInfo(downloadId);
                    if (downloadInfo != null) {
                        isHandle = notificationClickCallback.onClickWhenSuccess(downloadInfo);
                    } else {
                        isHandle = false;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } else {
            isHandle = false;
        }
        if (isHandle) {
            return;
        }
        // A result of 0 shows a short toast with a decoded message. Any other result shows
        // nothing.
        int code = ApkInstallHelper.startInstall(context, downloadId, true);
        if (code == 0) {
            Toast.makeText(context, decode(24, 34, 1849), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 根据下载状态进行分发
     */
    public static void dispatchDownloadStatus(Context context, DownloadInfo downloadInfo, NotificationHandler notificationHandler, IDownloadNotificationEventListener downloadNotificationEventListener) {
        // Public and static, so it can be called without a service instance. The callback can
        // consume the click only when both conditions hold: the MIME type equals the decoded
        // string and the task is already installed. Otherwise the status switch below runs.
        int status;
        int id = downloadInfo.getId();
        INotificationClickCallback notificationClickCallback = DownloadProcessDispatcher.getInstance().getNotificationClickCallback(id);
        String mimeType = downloadInfo.getMimeType();
        if (decode(34, 73, 3283).equals(mimeType) && notificationClickCallback != null) {
            if (ApkInstallHelper.isAlreadyInstalled(context, downloadInfo)) {
                boolean isHandle = notificationClickCallback.onClickWhenInstalled(downloadInfo);
                if (isHandle) {
                    return;
                }
            }
        }
        status = downloadInfo.getStatus();
        switch (status) {
            case -3:
                // download finished: install
                handleClickWhenSuccess(DownloadComponentManager.getAppContext(), id, true);
                checkInstalledPackage(context, notificationHandler, downloadInfo);
                // 点击安装后是否隐藏
                AbsNotificationItem notificationItem;
                // The setting defaults to 1, so by default the notification is hidden. Only an
                // explicit 0 with an existing notification item keeps the notification, records
                // the install click and refreshes it as finished.
                if (DownloadSetting.obtain(id).optInt(decode(73, 111, 12117), 1) == 0
                        && (notificationItem = DownloadNotificationManager.getInstance().getNotificationItem(id)) != null) {
                    notificationItem.recordClickInstall();
                    notificationItem.refreshStatus(-3, null, false, true);
                } else {
                    DownloadNotificationManager.getInstance().hideNotification(id);
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // in progress: pause
                Downloader.getInstance(context).pause(id);
                stopPauseReserveIfWifi(context, downloadInfo);
                if (notificationHandler != null) {
                    // Event 5 carries the status read after the pause call.
                    notificationHandler.handleNotificationEvent(id, 5, "", downloadInfo.getStatus(), downloadInfo.getDownloadTime());
                }
                if (downloadNotificationEventListener != null) {
                    downloadNotificationEventListener.onNotificationEvent(5, downloadInfo, "", "");
                }
                break;
            case -4:
            case -1:
                // failed: restart
                if (DownloadSetting.obtain(id).optInt(decode(111, 133, 11518)) >= 2 && downloadInfo.isOnlyWifi()) {
                    downloadInfo.setOnlyWifi(false);
                }
                Downloader.getInstance(context).restart(id);
                break;
            case -2:
                // paused: resume
                if (DownloadProcessDispatcher.getInstance().canResume(id)) {
                    Downloader.getInstance(context).resume(id);
                } else {
                    ApkInstallHelper.enqueueDownloadTaskPropertyCopy(downloadInfo, true, false);
                }
                if (notificationHandler != null) {
                    notificationHandler.handleNotificationEvent(id, 6, "", downloadInfo.getStatus(), downloadInfo.getDownloadTime());
                }
                if (downloadNotificationEventListener != null) {
                    downloadNotificationEventListener.onNotificationEvent(6, downloadInfo, "", "");
                }
                break;
            // Any other status, including 0, is ignored.
            default:
                break;
        }
    }

    // Decodes a slice of the XOR-encoded table.
    private static String decode(int start, int end, int key) {
        // The result has end − start chars. For example, decode(566, 580, key) yields 14 chars,
        // each being the table entry XOR key.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encodedStrings[start + index] ^ key);
        }
        return new String(chars);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only through startService and cannot be bound.
        return null;
    }
}
