/*
 * Schedules delayed follow-up checks for an ad download; each check may re-post the download's
 * progress notification and always reports what it did. There are three check families. Each has a
 * public entry point with a fixed 5-second delay and another whose delay comes from a per-download
 * setting that defaults to 5. Each family returns early unless its own per-download switch setting
 * equals 1, then caches the download icon and schedules a Runnable on DownloadThreadPool. The
 * Runnable reads the DownloadInfo again when it fires and fills a JSON object with a type number
 * (1, 2 or 3), the base download info and, when it skips the notification, a result code. It calls
 * showDownloadNotification when its condition passes, then sends one event with that JSON object.
 */
package com.ss.android.downloadlib.event;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.DownloadThreadPool;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.database.AdEventReporter;
import com.ss.android.downloadlib.report.AdReporter;
import com.ss.android.downloadlib.report.DisplayUtils;
import com.ss.android.socialbase.appdownloader.notification.DownloadProgressNotification;
import com.ss.android.socialbase.appdownloader.notification.NotificationIconCache;
import com.ss.android.socialbase.appdownloader.notification.PermissionChecker;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.notification.AbsNotificationItem;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationManager;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import org.json.JSONObject;

public class DownloadTaskManager {
    // XOR-encoded string table, read through decode()
    private static short[] ENCODED = {837, 836, 863, 834, 845, 834, 840, 842, 863, 834, 836, 837, 884, 836, 859, 863, 884,
            793, 6594, 6595, 6616, 6597, 6602, 6597, 6607, 6605, 6616, 6597, 6595, 6594, 6643, 6595, 6620, 6616, 6643,
            6558, 4802, 4821, 4821, 4808, 4821, 4856, 4804, 4808, 4803, 4802, 3962, 3953, 3945, 3952, 3954, 3953, 3967,
            3962, 3905, 3952, 3953, 3946, 3959, 3960, 3959, 3965, 3967, 3946, 3959, 3953, 3952, 3905, 3949, 3958, 3953,
            3945, 2134, 2135, 2124, 2129, 2151, 2139, 2135, 2134, 2124, 2129, 2134, 2125, 2141, 2151, 2140, 2141, 2132,
            2137, 2113, 2151, 2123, 2141, 2139, 2123, 4779, 4778, 4785, 4780, 4762, 4780, 4779, 4790, 4785, 4772, 4777,
            4777, 4762, 4769, 4768, 4777, 4772, 4796, 4762, 4790, 4768, 4774, 4790, 4845, 4844, 4855, 4842, 4837, 4842,
            4832, 4834, 4855, 4842, 4844, 4845, 4828, 4844, 4851, 4855, 4828, 4785, 3229, 3228, 3207, 3226, 3244, 3228,
            3203, 3222, 3229, 3244, 3223, 3222, 3231, 3218, 3210, 3244, 3200, 3222, 3216, 3200};

    /**
     * The holder class is initialized only on the first getInstance call, and JVM class
     * initialization ensures the instance is created once.
     */
    private static class SingletonHolder {
        private static DownloadTaskManager instance = new DownloadTaskManager();
    }

    public static DownloadTaskManager getInstance() {
        return SingletonHolder.instance;
    }

    private DownloadTaskManager(){
    }

    /**
     * Uses the fixed 5-second delay; the delay is converted to milliseconds only when the task is
     * scheduled.
     */
    public void scheduleDefaultCheck(final DownloadAdInfo adInfo){
        scheduleWifiPauseCheck(adInfo, 5L);
    }

    /**
     * A null adInfo is ignored here, because scheduleWifiPauseCheck dereferences adInfo at once.
     */
    public void scheduleConfiguredCheck(final DownloadAdInfo adInfo){
        if(adInfo==null)
            return;
        // The delay comes from a per-download setting with a default of 5. A setting of 12, for
        // example, schedules the task 12000 ms later.
        scheduleWifiPauseCheck(adInfo, DownloadSetting.obtain(adInfo.getDownloadId()).optInt(decode(72, 96, 2104),5));
    }

    private void scheduleWifiPauseCheck(final DownloadAdInfo adInfo, long delayInSecond){
        final int downloadId = adInfo.getDownloadId();
        // The check continues only when this switch setting equals exactly 1; any other value
        // schedules nothing and skips the icon caching.
        if(DownloadSetting.obtain(downloadId).optInt(decode(18, 36, 6572))!=1){
            return;
        }
        //缓存图标
        cacheDownloadIcon(downloadId);
        //显示通知
        DownloadThreadPool.getInstance().schedule(new Runnable(){
            // The Runnable has its own table, which hides the outer ENCODED, and its decode reads
            // only this table. The negative shorts and keys sign-extend to int before the XOR, and
            // the cast back to char keeps the low 16 bits.
            private static short[] ENCODED = {-21111, -21111, -21095, -21102, -21110, -21101, -21103, -21102, -21092,
                    -21095, -21096, -21105, -21086, -21111, -21116, -21107, -21096, -20507, -20494, -20494, -20497,
                    -20494, -20513, -20509, -20497, -20508, -20507, -19587, -19594, -19602, -19593, -19595, -19594,
                    -19592, -19587, -19642, -19593, -19594, -19603, -19600, -19585, -19600, -19590, -19592, -19603,
                    -19600, -19594, -19593, -19642, -19603, -19605, -19616, -19642, -19606, -19599, -19594, -19602};

            @Override
            public void run() {
                // The download is read when the task runs, so the check sees the state after the
                // delay; the result may be null.
                DownloadInfo downloadInfo = Downloader.getInstance(AdConfigHolder.getContext()).getDownloadInfo(downloadId);
                JSONObject extraValud = new JSONObject();
                // Type number 1 marks this family in the reported JSON; the base download info is
                // added next, even when downloadInfo is null.
                DisplayUtils.putSafely(extraValud, decode(0, 17, -20995), Integer.valueOf(1));
                AdReporter.putBaseDownloadInfo(downloadInfo, extraValud);

                // The notification is shown only when the download exists, its real status is -2
                // and it is not reserved to resume on Wi-Fi. In every other case, result code 1001
                // is recorded instead.
                if(downloadInfo==null || -2!=downloadInfo.getRealStatus() || downloadInfo.isPauseReserveOnWifi()){
                    DisplayUtils.putSafely(extraValud, decode(17, 27, -20608), Integer.valueOf(1001));
                }else{
                    showDownloadNotification(downloadId, adInfo, extraValud);
                }

                // This event is sent on both branches, after any result code has been added.
                AdEventReporter.getInstance().sendEventWithExtraData(decode(27, 57, -19687),extraValud,adInfo);
            }

            // Same XOR scheme as the outer decode, applied to the Runnable's own table.
            private static String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (ENCODED[start + index] ^ key);
                }
                return new String(chars);
            }

        }, delayInSecond*1000L);
    }

    /**
     * This entry point uses the fixed 5-second delay.
     */
    public void scheduleRetryCheck(final DownloadAdInfo adInfo){
        scheduleRetryCheckAfter(adInfo, 5L);
    }

    /**
     * Unlike scheduleConfiguredCheck, this method does not check for a null adInfo before
     * dereferencing it.
     */
    public void scheduleConfiguredRetryCheck(final DownloadAdInfo adInfo){
        scheduleRetryCheckAfter(adInfo, DownloadSetting.obtain(adInfo.getDownloadId()).optInt(decode(96, 119, 4805),5));
    }

    private void scheduleRetryCheckAfter(final DownloadAdInfo adInfo, long delayInSecond){
        final int downloadId = adInfo.getDownloadId();
        // This family has its own switch setting; only the exact value 1 lets it schedule.
        if(DownloadSetting.obtain(downloadId).optInt(decode(0, 18, 811))!=1){
            return;
        }
        cacheDownloadIcon(downloadId);
        //显示通知
        DownloadThreadPool.getInstance().schedule(new Runnable(){
            private static short[] ENCODED = {-24929, -24929, -24945, -24956, -24932, -24955, -24953, -24956, -24950,
                    -24945, -24946, -24935, -24908, -24929, -24942, -24933, -24946, -21754, -21743, -21743, -21748,
                    -21743, -21700, -21760, -21748, -21753, -21754, -25882, -25875, -25867, -25876, -25874, -25875,
                    -25885, -25882, -25891, -25876, -25875, -25866, -25877, -25884, -25877, -25887, -25885, -25866,
                    -25877, -25875, -25876, -25891, -25866, -25872, -25861, -25891, -25871, -25878, -25875, -25867};

            @Override
            public void run() {
                // Here downloadInfo only feeds the base fields; whether to notify depends solely
                // on the install state.
                DownloadInfo downloadInfo = Downloader.getInstance(AdConfigHolder.getContext()).getDownloadInfo(downloadId);
                JSONObject extraValud = new JSONObject();
                // Type number 2 marks this family.
                DisplayUtils.putSafely(extraValud, decode(0, 17, -24853), Integer.valueOf(2));
                AdReporter.putBaseDownloadInfo(downloadInfo, extraValud);

                // If the ad's package is already installed, result code 1002 is recorded and no
                // notification is shown.
                if(DisplayUtils.isAppInstalled(adInfo.getPackageName())){
                    DisplayUtils.putSafely(extraValud, decode(17, 27, -21661), Integer.valueOf(1002));
                }else {
                    showDownloadNotification(downloadId, adInfo, extraValud);
                }

                // The event is sent whichever branch ran.
                AdEventReporter.getInstance().sendEventWithExtraData(decode(27, 57, -25982),extraValud,adInfo);
            }

            private static String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (ENCODED[start + index] ^ key);
                }
                return new String(chars);
            }

        }, delayInSecond*1000L);
    }

    /**
     * This entry point uses the fixed 5-second delay; the method it calls is public, so callers
     * can also pass their own delay.
     */
    public void scheduleInstallCheck(final DownloadAdInfo adInfo){
        scheduleInstallCheckAfter(adInfo, 5L);
    }

    public void scheduleConfiguredInstallCheck(final DownloadAdInfo adInfo){
        // The delay setting has a default of 5 seconds, read through its own decoded key.
        scheduleInstallCheckAfter(adInfo, DownloadSetting.obtain(adInfo.getDownloadId()).optInt(decode(137, 157, 3315),5));
    }

    public void scheduleInstallCheckAfter(final DownloadAdInfo adInfo, long delayInSecond){
        final int downloadId = adInfo.getDownloadId();
        // This family also has its own switch setting, which must equal 1.
        if(DownloadSetting.obtain(downloadId).optInt(decode(119, 137, 4739))!=1){
            return;
        }
        cacheDownloadIcon(downloadId);
        //显示通知
        DownloadThreadPool.getInstance().schedule(new Runnable(){
            private static short[] ENCODED = {-18800, -18800, -18816, -18805, -18797, -18806, -18808, -18805, -18811,
                    -18816, -18815, -18794, -18757, -18800, -18787, -18796, -18815, -25624, -25601, -25601, -25630,
                    -25601, -25646, -25618, -25630, -25623, -25624, -20969, -20964, -20988, -20963, -20961, -20964,
                    -20974, -20969, -20948, -20963, -20964, -20985, -20966, -20971, -20966, -20976, -20974, -20985,
                    -20966, -20964, -20963, -20948, -20985, -20991, -20982, -20948, -20992, -20965, -20964, -20988};

            @Override
            public void run() {
                DownloadInfo downloadInfo = Downloader.getInstance(AdConfigHolder.getContext()).getDownloadInfo(downloadId);
                JSONObject extraValud = new JSONObject();
                // Type number 3 marks this family.
                DisplayUtils.putSafely(extraValud, decode(0, 17, -18716), Integer.valueOf(3));
                AdReporter.putBaseDownloadInfo(downloadInfo, extraValud);

                // An installed package records result code 1003 and skips the notification;
                // otherwise this family behaves like the previous one.
                if(DisplayUtils.isAppInstalled(adInfo.getPackageName())){
                    DisplayUtils.putSafely(extraValud, decode(17, 27, -25715), Integer.valueOf(1003));
                } else {
                    showDownloadNotification(downloadId, adInfo, extraValud);
                }

                AdEventReporter.getInstance().sendEventWithExtraData(decode(27, 57, -20877),extraValud,adInfo);
            }

            private static String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (ENCODED[start + index] ^ key);
                }
                return new String(chars);
            }

        }, delayInSecond*1000L);
    }

    /**
     * The permission check runs before the lookup: without permission, code 1004 is recorded and
     * the method returns. A missing download records 1005. Otherwise the method builds, registers
     * and shows a progress notification, then sends its own event. The eventData object is the
     * caller's, so codes written here reach the caller's later event.
     */
    private void showDownloadNotification(int downloadId, DownloadAdInfo adInfo, JSONObject eventData){
        String resultKey = decode(36, 46, 4775);
        if(!PermissionChecker.hasPermission()){
            DisplayUtils.putSafely(eventData, resultKey, Integer.valueOf(1004));
            return;
        }

        DownloadInfo downloadInfo = Downloader.getInstance(AdConfigHolder.getContext()).getDownloadInfo(downloadId);
        if(downloadInfo==null){
            DisplayUtils.putSafely(eventData, resultKey, Integer.valueOf(1005));
            return;
        }
        // Any existing notification for this id is cancelled, so the new item replaces it rather
        // than sitting beside it.
        if(DownloadNotificationManager.getInstance().getNotificationItem(downloadId)!=null){
            DownloadNotificationManager.getInstance().cancelNotification(downloadId);
        }
        AbsNotificationItem notificationItem =  new DownloadProgressNotification(AdConfigHolder.getContext(), downloadId,
                downloadInfo.getTitle(), downloadInfo.getSavePath(), downloadInfo.getName(),
                downloadInfo.getExtra());
        // Byte counts and status are set on the item before it is registered with the manager.
        // updateNotification runs only after addNotification.
        notificationItem.setCurBytes(downloadInfo.getCurBytes());
        notificationItem.setTotalBytes(downloadInfo.getTotalBytes());
        notificationItem.refreshStatus(downloadInfo.getStatus(), null,false, false);
        DownloadNotificationManager.getInstance().addNotification(notificationItem);
        notificationItem.updateNotification(null,false);

        // This event is sent only when a notification was posted. The same JSON object is sent
        // again by the caller's run() afterwards.
        AdEventReporter.getInstance().sendEventWithExtraData(decode(46, 72, 3870),eventData,adInfo);
    }


    public void cacheDownloadIcon(int downloadId){
        // The icon is cached at most once per id: only when none is stored yet and the download
        // exists. The notification shown after the delay can then use it.
        if(NotificationIconCache.getInstance().getIcon(downloadId)==null ){
            DownloadInfo downloadInfo = Downloader.getInstance(AdConfigHolder.getContext()).getDownloadInfo(downloadId);
            if(downloadInfo!=null){
                NotificationIconCache.getInstance().cacheIcon(downloadId, downloadInfo.getIconUrl());
            }
        }

    }

    /**
     * Same XOR scheme as the other decode methods. For example, decode(36, 46, 4775) reads 10
     * entries and yields the 10-char result key used in showDownloadNotification.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCODED[start + index] ^ key);
        }
        return new String(chars);
    }
}
