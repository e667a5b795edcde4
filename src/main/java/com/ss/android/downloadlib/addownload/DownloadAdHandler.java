/*
 * Runs one app download tied to an ad or download button, from configuration through clicks to
 * status updates. Callers set the model, controller, event config, context and status listeners,
 * call start() to bind the helper and look up any existing DownloadInfo on a background task, then
 * call performAction on each click. A click tries compliance submission, a direct open or a quick
 * app first, and otherwise reaches startDownload, which either creates a new task (after any
 * compliance dialog and permission request) or acts on the existing task's status through a
 * handler chain. Downloader updates arrive on the main thread through mainHandler as message 3,
 * replace downloadInfo and are passed to the listeners in listenerMap. Removing the last listener
 * stops the handler, unregisters it from the downloader and drops the cached info.
 */
package com.ss.android.downloadlib.addownload;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.ss.android.download.api.config.DefaultStatusChangeListener;
import com.ss.android.download.api.config.IDownloadButtonClickListener;
import com.ss.android.download.api.config.OnItemClickListener;
import com.ss.android.download.api.config.PermissionCallback;
import com.ss.android.download.api.download.DefaultDownloadController;
import com.ss.android.download.api.download.DownloadController;
import com.ss.android.download.api.download.DownloadEventConfig;
import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.download.api.download.DownloadStatusChangeListener;
import com.ss.android.download.api.download.config.EventConfigBuilder;
import com.ss.android.download.api.model.DownloadShortInfo;
import com.ss.android.downloadad.api.download.AdDownloadModel;
import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.addownload.listener.DeleteListener;
import com.ss.android.downloadlib.addownload.compliance.ComplianceCallback;
import com.ss.android.downloadlib.addownload.compliance.ComplianceManager;
import com.ss.android.downloadlib.addownload.compliance.ComplianceRequester;
import com.ss.android.downloadlib.addownload.handler.Callback;
import com.ss.android.downloadlib.addownload.handler.DeleteHandlerChain;
import com.ss.android.downloadlib.addownload.handler.DownloadHandlerChain;
import com.ss.android.downloadlib.addownload.speed.AdInfoStore;
import com.ss.android.downloadlib.addownload.speed.AdJumpInfoManager;
import com.ss.android.downloadlib.addownload.speed.AdJumpParams;
import com.ss.android.downloadlib.addownload.speed.SpeedInfo;
import com.ss.android.downloadlib.addownload.speed.SpeedReporter;
import com.ss.android.downloadlib.database.AdEventReporter;
import com.ss.android.downloadlib.event.DownloadTaskManager;
import com.ss.android.downloadlib.exception.ExceptionReporter;
import com.ss.android.downloadlib.report.DisplayUtils;
import com.ss.android.downloadlib.report.DownloadLogger;
import com.ss.android.downloadlib.report.DownloadSettingUtils;
import com.ss.android.downloadlib.report.JumpUtils;
import com.ss.android.downloadlib.report.MainThreadHandler;
import com.ss.android.downloadlib.report.PermissionTracker;
import com.ss.android.downloadlib.report.QuickAppUtils;
import com.ss.android.downloadlib.report.TaskExecutor;
import com.ss.android.downloadlib.ThreadPoolHolder;
import com.ss.android.socialbase.appdownloader.DownloadConfigHolder;
import com.ss.android.socialbase.appdownloader.DownloadHandlerService;
import com.ss.android.socialbase.appdownloader.notification.NotificationHandler;
import com.ss.android.socialbase.downloader.depend.IDownloadListener;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadProcessDispatcher;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.logger.Logger;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationManager;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Implements DownloadActions for callers and MainThreadHandler.HandlerCallback, so messages posted
 * to mainHandler come back into handleMessage on the main looper.
 */
public class DownloadAdHandler implements DownloadActions, MainThreadHandler.HandlerCallback {

    /**
     * Table read only by decode(start, end, key): each string constant is the slice [start, end)
     * of this array, with every element XORed with that call's key. The offsets used across the
     * class depend on this exact layout, so inserting or removing elements shifts every later
     * string.
     */
    private static short[] ENCODED = {5425, 5425, 5409, 5418, 5426, 5419, 5417, 5418, 5412, 5409, 5408, 5431, 5402, 5414,
            5412, 5417, 5417, 5415, 5412, 5414, 5422, 5402, 5425, 5426, 5420, 5414, 5408, 4416, 4473, 4467, 4468, 1199,
            1174, 1180, 1179, 1279, 1181, 1180, 5788, 5797, 5807, 5800, 5836, 5797, 5807, 5701, 5700, 5727, 5698, 5709,
            5698, 5704, 5706, 5727, 5698, 5700, 5701, 5748, 5700, 5723, 5727, 5748, 5657, 3127, 3128, 3113, 3086, 3122,
            3133, 3128, 3122, 3130, 3086, 3106, 3109, 3120, 3107, 3109, 4871, 4872, 4889, 4926, 4866, 4877, 4872, 4866,
            4874, 4926, 4882, 4885, 4864, 4883, 4885, 4637, 4655, 4654, 4649, 11893, 11847, 11846, 11841, 11813, 11878,
            11882, 11883, 11889, 11884, 11883, 11888, 11872, 11813, 11873, 11882, 11890, 11883, 11881, 11882, 11876,
            11873, 11817, 11813, 11894, 11889, 11876, 11889, 11888, 11894, 11839, 5643, 5641, 5638, 5643, 5645, 5636,
            5687, 5656, 5641, 5661, 5659, 5645, 5687, 5639, 5656, 5660, 5633, 5637, 5633, 5659, 5645, 5687, 5659, 5663,
            5633, 5660, 5643, 5632, 11935, 11908, 11907, 11931, 11955, 11932, 11917, 11929, 11935, 11913, 11955, 11919,
            11907, 11906, 11928, 11909, 11906, 11929, 11913, 11955, 11928, 11907, 11917, 11935, 11928, 9470, 9465, 9467,
            9461, 9458, 9432, 9459, 9451, 9458, 9404, 9461, 9464, 9382, 2219, 2212, 2229, 2194, 2222, 2209, 2212, 2222,
            2214, 2194, 2238, 2233, 2220, 2239, 2233, 9071, 9064, 9085, 9070, 9064, 9020, 9080, 9075, 9067, 9074, 9072,
            9075, 9085, 9080, 9020, 9082, 9085, 9077, 9072, 9081, 9080, 9008, 9020, 9077, 9080, 8993, 9004, 5867, 5868,
            5870, 5856, 5863, 5837, 5862, 5886, 5863, 217, 222, 220, 210, 213, 255, 212, 204, 213, 155, 242, 248, 155,
            210, 223, 129, 1139, 1124, 1124, 1145, 1124, 1078, 1143, 1141, 1122, 1151, 1145, 1144, 1090, 1135, 1126,
            1139, 505, 496, 511, 501, 509, 500, 469, 510, 486, 511, 509, 510, 496, 501, 433, 476, 510, 501, 500, 509,
            467, 510, 489, 433, 432, 504, 482, 450, 485, 483, 504, 498, 485, 455, 496, 509, 504, 501, 7594, 7587, 7596,
            7590, 7598, 7591, 7558, 7597, 7605, 7596, 7598, 7597, 7587, 7590, 7650, 7595, 7590, 7672, 7208, 7284, 7238,
            7239, 7230, 10342, 10298, 10243, 10249, 10352, 7516, 7512, 7492, 7502, 7494, 7538, 7500, 7517, 7517, 7538,
            7496, 7491, 7500, 7503, 7489, 7496, 7538, 7518, 7514, 7492, 7513, 7502, 7493, 713, 710, 716, 730, 711, 705,
            716, 646, 705, 710, 732, 717, 710, 732, 646, 713, 715, 732, 705, 711, 710, 646, 766, 737, 749, 767, 1058,
            1035, 1056, 1080, 1057, 1059, 1056, 1070, 1067, 1037, 1082, 1083, 1083, 1056, 1057, 1036, 1059, 1062, 1068,
            1060, 1027, 1062, 1084, 1083, 1066, 1057, 1066, 1085, 1135, 1063, 1070, 1084, 1135, 1085, 1066, 1068, 1078,
            1068, 1059, 1066, 1067, 8135, 8145, 8128, 8185, 8155, 8144, 8145, 8152, 8189, 8144, 10887, 10884, 10886,
            10894, 10938, 10896, 10902, 10880, 10938, 10902, 10890, 10883, 10897, 10903, 10880, 10883, 10938, 10889,
            10892, 10902, 10897, 10880, 10891, 10880, 10903, 5277, 5275, 5261, 5303, 5279, 5261, 5257, 5251, 5274, 5261,
            5262, 5303, 5252, 5249, 5275, 5276, 5261, 5254, 5261, 5274, 7071, 7062, 7051, 7066, 7068, 7078, 7064, 7052,
            7053, 7062, 7078, 7062, 7049, 7068, 7063, 4092, 4083, 4066, 4037, 4073, 4082, 4085, 4077, 4037, 4094, 4083,
            4091, 4086, 4085, 4093, 4545, 4551, 4560, 4546, 4544, 4573, 4561, 4567, 4545, 4545, 3673, 3663, 3678, 3694,
            3653, 3677, 3652, 3654, 3653, 3659, 3662, 3687, 3653, 3662, 3663, 3654, 3594, 3659, 3662, 3594, 3663, 3672,
            3672, 3653, 3672, 11530, 11548, 11533, 11581, 11542, 11534, 11543, 11541, 11542, 11544, 11549, 11572, 11542,
            11549, 11548, 11541, 11609, 11536, 11549, 11588, 11593, 4318, 4305, 4288, 4327, 4309, 4311, 4316, 4317,
            4308, 4327, 4305, 4316, 6188, 6183, 6184, 6187, 6181, 6188, 6166, 6188, 6180, 6201, 6205, 6192, 6166, 6181,
            6176, 6202, 6205, 6188, 6183, 6188, 6203, 3911, 3912, 3906, 3924, 3913, 3919, 3906, 3848, 3925, 3925, 3848,
            3919, 3912, 3922, 3907, 3912, 3922, 3848, 3911, 3909, 3922, 3919, 3913, 3912, 3848, 3938, 3945, 3953, 3944,
            3946, 3945, 3943, 3938, 3961, 3938, 3939, 3946, 3939, 3954, 3939, 2422, 2411, 2407, 2401, 2418, 2380, 2416,
            2431, 2426, 2416, 2424, 2380, 2423, 2428, 2404, 2429, 2431, 2428, 2418, 2423, 2380, 2426, 2423, 2400, 6822,
            6825, 6819, 6837, 6824, 6830, 6819, 6889, 6839, 6818, 6837, 6826, 6830, 6836, 6836, 6830, 6824, 6825, 6889,
            6800, 6805, 6798, 6803, 6786, 6808, 6786, 6815, 6803, 6786, 6805, 6793, 6790, 6795, 6808, 6804, 6803, 6792,
            6805, 6790, 6784, 6786, 3833, 3830, 3836, 3818, 3831, 3825, 3836, 3766, 3816, 3837, 3818, 3829, 3825, 3819,
            3819, 3825, 3831, 3830, 3766, 3786, 3805, 3801, 3804, 3783, 3797, 3805, 3804, 3793, 3801, 3783, 3793, 3797,
            3801, 3807, 3805, 3787, 279, 280, 274, 260, 281, 287, 274, 344, 262, 275, 260, 283, 287, 261, 261, 287, 281,
            280, 344, 292, 307, 311, 306, 297, 315, 307, 306, 319, 311, 297, 311, 291, 306, 319, 313, 10288, 10303,
            10293, 10275, 10302, 10296, 10293, 10367, 10273, 10292, 10275, 10300, 10296, 10274, 10274, 10296, 10302,
            10303, 10367, 10243, 10260, 10256, 10261, 10254, 10268, 10260, 10261, 10264, 10256, 10254, 10247, 10264,
            10261, 10260, 10270, 5568, 5618, 5619, 5620, 5520, 5598, 5599, 5572, 5520, 5571, 5572, 5585, 5570, 5572,
            166, 167, 156, 167, 171, 160, 167, 173, 233, 187, 172, 164, 166, 191, 172, 138, 168, 165, 165, 171, 168,
            170, 162, 186, 136, 167, 173, 132, 172, 186, 186, 168, 174, 172, 186, 229, 233, 173, 166, 190, 167, 165,
            166, 168, 173, 156, 187, 165, 243, 6310};
    /**
     * Built by decode during static initialization; ENCODED is declared above it and is therefore
     * already filled when this runs.
     */
    private static String TAG = decode(881, 882, 6356);
    /**
     * Created lazily by getShortInfo and reused for every listener notification; removeListener
     * sets it back to null once the last listener is gone.
     */
    private DownloadShortInfo shortInfo;
    /**
     * Held weakly so this handler does not keep a caller's Context alive; getContext falls back to
     * AdConfigHolder's context once this is cleared.
     */
    private WeakReference<Context> contextRef;
    /**
     * One-shot: notifyItemClick sets this to null after calling the listener once.
     */
    private SoftReference<OnItemClickListener> itemClickListenerRef;
    /**
     * Read by checkCompliance and notifyComplianceDialog; a successful notifyComplianceDialog sets
     * it to null, so the compliance dialog is triggered at most once per registration.
     */
    private SoftReference<IDownloadButtonClickListener> buttonClickListenerRef;
    /**
     * The current lookup of existing download state; it is cancelled when refreshInfoTask replaces
     * it or when the last listener is removed.
     */
    private InfoQueryTask infoTask;
    /**
     * Latest known task state. InfoQueryTask results and message 3 in handleMessage replace it,
     * and removeListener clears it. A null value makes needsNewDownload return true, so the next
     * click creates a new task.
     */
    private DownloadInfo downloadInfo;
    // 标识 download Handler 是否开始
    private boolean isRunning;
    /**
     * When set, InfoQueryTask gets it as a third argument and looks the task up by this URL
     * instead of the model's URL.
     */
    private String backupUrl;
    /**
     * Bound to the main looper with this object as callback; removeListener empties its queue when
     * the handler stops.
     */
    private final MainThreadHandler mainHandler = new MainThreadHandler(Looper.getMainLooper(), this);
    /**
     * Values are the listener itself or a Weak/SoftReference to it, depending on settings (see
     * addListener), so they are read through ListenerHelper.snapshot. Key Integer.MIN_VALUE holds
     * the default listener that start adds.
     */
    private final Map<Integer, Object> listenerMap = new ConcurrentHashMap<>();
    /**
     * Registered with the Downloader as the task's main-thread listener in
     * InfoQueryTask.handleResult and passed to helper.startDownload; it is built over mainHandler.
     */
    private final IDownloadListener downloadListener = new ListenerHelper.MainListener(mainHandler);
    /**
     * Stays -1 until a model or an id is set; setController, setEventConfig and start register
     * their objects in AdJumpInfoManager under this value.
     */
    private long downloadId = -1L;
    private DownloadModel downloadModel = null;
    private DownloadEventConfig eventConfig = null;
    private DownloadController controller = null;
    private ListenerHelper helper = new ListenerHelper(this);
    private EventDispatcher dispatcher = new EventDispatcher(mainHandler);
    /**
     * Global switch read once per instance; handleResult uses it to choose between the two
     * setMainThreadListener overloads.
     */
    private final boolean bugFixEnabled = DownloadSetting.obtainGlobal().optBugFix(decode(0, 27, 5445));
    /**
     * Time in milliseconds at which the last listener was removed; reported by getStopTime.
     */
    private long stopTime;
    /**
     * True when the event config's download scene is 0. startDownload then takes the
     * button-listener compliance path instead of ComplianceManager's dialog.
     */
    private boolean isDownloadSceneDefault;

    /**
     * Each DownloadActions setter here delegates to the matching method below, which returns this
     * so that calls can be chained.
     */
    @Override
    public DownloadActions addStatusListener(int id, DownloadStatusChangeListener listener) {
        return addListener(id, listener);
    }

    @Override
    public DownloadActions withContext(Context context) {
        return setContext(context);
    }

    @Override
    public DownloadActions withController(DownloadController controller) {
        return setController(controller);
    }

    @Override
    public DownloadActions withEventConfig(DownloadEventConfig config) {
        return setEventConfig(config);
    }

    @Override
    public DownloadActions withModel(DownloadModel model) {
        return setDownloadModel(model);
    }

    /**
     * A null context keeps any earlier reference but is still passed to AdConfigHolder.init.
     */
    public DownloadAdHandler setContext(Context context) {
        if (context != null) {
            this.contextRef = new WeakReference<Context>(context);
        }
        AdConfigHolder.init(context);
        return this;
    }

    /**
     * A null listener is ignored. Depending on two settings, the listener is stored strongly,
     * weakly or softly (the default); putting the same id again replaces the earlier listener.
     */
    public DownloadAdHandler addListener(int listenerIde, DownloadStatusChangeListener listener) {
        if (listener != null) {
            if (AdConfigHolder.getSettings().optInt(decode(443, 468, 10981)) == 1) {
                listenerMap.put(listenerIde, listener);
            } else if (AdConfigHolder.getSettings().optInt(decode(468, 488, 5352)) == 1) {
                listenerMap.put(listenerIde, new WeakReference<>(listener));
            } else {
                listenerMap.put(listenerIde, new SoftReference<>(listener));
            }
        }
        return this;
    }

    /**
     * Setting the model also sets downloadId, so this should run before setController and
     * setEventConfig, which register under downloadId. Ad models with a non-positive id or an
     * empty log extra are only reported and are still accepted.
     */
    public DownloadAdHandler setDownloadModel(DownloadModel downloadModel) {
        if (downloadModel != null) {
            if (downloadModel.isAd()) {
                if (downloadModel.getId() <= 0
                        || TextUtils.isEmpty(downloadModel.getLogExtra())) {
                    ExceptionReporter.getInstance().reportMessage(decode(528, 553, 3626));
                }
            } else {
                if (downloadModel.getId() == 0
                        && downloadModel instanceof AdDownloadModel) {
                    ExceptionReporter.getInstance().reportMessage(
                            false,
                            decode(553, 574, 11641)
                    );
                    // Behind a global switch, an AdDownloadModel with id 0 gets its URL's
                    // String.hashCode as its id; for a URL "a" the id becomes 97. A hash code can
                    // be negative.
                    if (DownloadSetting.obtainGlobal().optBugFix(decode(574, 586, 4280))) {
                        ((AdDownloadModel) downloadModel).setId(downloadModel.getDownloadUrl().hashCode());
                    }
                }
            }
            // The model is registered before its id is copied, so AdJumpInfoManager lookups by
            // downloadId below find this model.
            AdJumpInfoManager.getInstance().addModel(downloadModel);
            downloadId = downloadModel.getId();
            this.downloadModel = downloadModel;
            // Marks both the model and its stored ad info with extra value 3; the store is written
            // only when the stored value differs, which avoids repeated updates.
            if (AdDownloadHelper.isAdDownloadModel(downloadModel)) {
                ((AdDownloadModel) this.downloadModel).setExtraValue(3L);
                DownloadAdInfo adInfo = AdJumpInfoManager.getInstance().getAdInfo(downloadId);
                if (adInfo != null && adInfo.getExtraValue() != 3L) {
                    adInfo.setExtraValue(3L);
                    AdInfoStore.getInstance().update(adInfo);
                }
            }
        }
        return this;
    }

    /**
     * A null controller is replaced by a DefaultDownloadController through getController. Link
     * mode 1 is switched on when the model's settings hold 1 for the decoded key.
     */
    public DownloadAdHandler setController(DownloadController controller) {
        this.controller = controller;
        JSONObject adSettings = DownloadSettingUtils.getModelSetting(downloadModel);
        if (adSettings.optInt(decode(488, 503, 7161)) == 1) {
            getController().setLinkMode(1);
        }
        // Behind a global switch, a positive int in the model's extra under the decoded key turns
        // off the new activity; this reads downloadModel directly, so the model must already be
        // set.
        if (DownloadSetting.obtainGlobal().optBugFix(decode(503, 518, 3994))) {
            JSONObject extra = downloadModel.getExtra();
            if (extra != null && extra.optInt(decode(518, 528, 4530)) > 0) {
                getController().setEnableNewActivity(false);
            }
        }
        AdJumpInfoManager.getInstance().addController(downloadId, getController());
        return this;
    }

    /**
     * A null config is kept as null, and getEventConfig then builds a fresh default on every read,
     * so the scene flag comes from a default config.
     */
    public DownloadAdHandler setEventConfig(DownloadEventConfig eventConfig) {
        this.eventConfig = eventConfig;
        isDownloadSceneDefault = getEventConfig().getDownloadScene() == 0;
        AdJumpInfoManager.getInstance().addEventConfig(downloadId, getEventConfig());
        return this;
    }

    /**
     * Passing null removes the listener; otherwise it is held softly and may be collected before
     * notifyItemClick runs.
     */
    @Override
    public DownloadActions setItemClickListener(OnItemClickListener listener) {
        if (listener == null) {
            itemClickListenerRef = null;
        } else {
            itemClickListenerRef = new SoftReference<OnItemClickListener>(listener);
        }
        return this;
    }

    @Override
    public void start() {
        isRunning = true;
        AdJumpInfoManager.getInstance().addEventConfig(downloadId, getEventConfig());
        AdJumpInfoManager.getInstance().addController(downloadId, getController());
        helper.bindDownloadId(downloadId);
        refreshInfoTask();
        // Unless the setting holds a value other than 1 (1 is the default), a
        // DefaultStatusChangeListener is added under Integer.MIN_VALUE, once per handler.
        if (AdConfigHolder.getSettings().optInt(decode(586, 607, 6217), 1) == 1) {
            if (listenerMap.get(Integer.MIN_VALUE) == null) {
                addListener(Integer.MIN_VALUE, new DefaultStatusChangeListener());
            }
        }
    }

    /**
     * Id 0 removes every listener. Returns true only when the map ends up empty and the handler
     * has stopped. If the default Integer.MIN_VALUE listener is the only one left, the
     * notification is reset instead.
     */
    @Override
    public boolean removeListener(int listenerIde) {
        if (listenerIde == 0) {
            listenerMap.clear();
        } else {
            listenerMap.remove(listenerIde);
        }
        if (listenerMap.isEmpty()) {
            isRunning = false;
            stopTime = System.currentTimeMillis();
            if (downloadInfo != null) {
                // The downloader's listener is removed before downloadInfo is cleared below,
                // because its task id comes from that field.
                Downloader.getInstance(AdConfigHolder.getContext()).removeTaskMainListener(downloadInfo.getId());
            }
            if (infoTask != null && infoTask.getStatus() != AsyncTask.Status.FINISHED) {
                infoTask.cancel(true);
            }
            helper.unbindDownload(downloadInfo);
            DownloadLogger.log(TAG, decode(832, 881, 201) + (downloadInfo == null ? "" : downloadInfo.getUrl()),
                    null);
            //主动释放
            mainHandler.removeCallbacksAndMessages(null);
            this.shortInfo = null;
            this.downloadInfo = null;
            return true;
        } else if (listenerMap.size() == 1 && listenerMap.containsKey(Integer.MIN_VALUE)) {
            helper.resetNotification(downloadInfo);
        }
        return false;
    }

    /**
     * Does nothing while no task is known. A cancel tells the notification handler first and then
     * cancels the task by id; a pause sends the task id to DownloadHandlerService in an intent
     * with the decoded action and extra key.
     */
    @Override
    public void pauseOrCancel(boolean cancel) {
        if (downloadInfo != null) {
            if (cancel) {
                NotificationHandler handler = DownloadConfigHolder.getInstance().getHandler();
                if (handler != null) {
                    handler.onDelete(downloadInfo);
                }
                Downloader.getInstance(DownloadComponentManager.getAppContext()).cancel(downloadInfo.getId(), true);
            } else {
                Intent intent = new Intent(AdConfigHolder.getContext(), DownloadHandlerService.class);
                intent.setAction(decode(607, 647, 3878));
                int id = downloadInfo.getId();
                intent.putExtra(decode(647, 671, 2323), id);
                AdConfigHolder.getContext().startService(intent);
            }
        }
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Status 0 counts as not active, the same as having no task; notifyDownloadStart passes this
     * result to helper.shouldNotifyStart.
     */
    public boolean hasActiveDownload() {
        return downloadInfo != null && downloadInfo.getStatus() != 0;
    }


    @Override
    public long getStopTime() {
        return stopTime;
    }

    /**
     * Id 0 is only reported. A nonzero id changes state only when AdJumpInfoManager already has a
     * model for it; otherwise the call does nothing.
     */
    @Override
    public DownloadActions setDownloadId(long downloadId) {
        if (downloadId != 0) {
            DownloadModel downloadModel = AdJumpInfoManager.getInstance().getDownloadModel(downloadId);
            if (downloadModel != null) {
                this.downloadModel = downloadModel;
                this.downloadId = downloadId;
                helper.bindDownloadId(downloadId);
            }
        } else {
            ExceptionReporter.getInstance().reportMessage(false,
                    decode(433, 443, 8116));
        }
        return this;
    }

    /**
     * Action 1 leads to continueDownload and action 2 to resumeDownload; any other value throws.
     * The first path that handles the click wins: compliance submission, then a direct open, then
     * a quick app, then the download itself.
     */
    @Override
    public void performAction(final int action) {
        if (action != 1 && action != 2) {
            throw new IllegalArgumentException(decode(261, 277, 1046));
        }
        helper.bindDownloadId(downloadId);
        AdJumpParams params = AdJumpInfoManager.getInstance().getJumpParams(downloadId);
        // Invalid jump params are only reported, and the click is handled anyway.
        if (!params.isValid()) {
            ExceptionReporter.getInstance().reportMessage(
                    decode(277, 315, 401)
            );
        }
        // When the helper accepts the action, the rest of this method is skipped; the callback
        // decides later whether to open the app or fall back to downloading.
        if (helper.prepareAction(action, downloadModel)) {
            ComplianceRequester.getInstance().submitAppInfo(helper.adHandler, new ComplianceCallback() {
                private static short[] ENCODED = {1585, 1641, 1647, 1636, 1613, 1656, 1647, 1659, 1650, 1647, 1648,
                        1631, 1640, 1641, 1641, 1650, 1651, 1630, 1649, 1652, 1662, 1654, 1575, 761, 765, 737, 765, 692,
                        762, 753, 739, 692, 755, 753, 736, 692, 761, 765, 737, 765, 692, 752, 753, 753, 740, 760, 765,
                        762, 767, 692, 754, 757, 765, 760, 686, 692, 764, 757, 762, 752, 760, 753, 720, 763, 739, 762,
                        760, 763, 757, 752, 692, 765, 752, 686, 3219, 3224, 3200, 3225, 3227, 3224, 3222, 3219, 3240,
                        3226, 3230, 3202, 3230, 3240, 3225, 3218, 3200, 3240, 3226, 3222, 3205, 3228, 3218, 3203, 10964,
                        10975, 10951, 10974, 10972, 10975, 10961, 10964, 10991, 10973, 10969, 10949, 10969, 10991,
                        10973, 10961, 10946, 10971, 10965, 10948, 10991, 10964, 10965, 10965, 10944, 10972, 10969,
                        10974, 10971, 1254, 1261, 1269, 1260, 1262, 1261, 1251, 1254, 1245, 1263, 1259, 1271, 1259,
                        1245, 1256, 1271, 1263, 1266, 1245, 1263, 1251, 1264, 1257, 1255, 1270, 1245, 1265, 1271, 1249,
                        1249, 1255, 1265, 1265, 4747, 4819, 4821, 4830, 4855, 4802, 4821, 4801, 4808, 4821, 4810, 4837,
                        4818, 4819, 4819, 4808, 4809, 4836, 4811, 4814, 4804, 4812, 4765, 4265, 4269, 4273, 4269, 4324,
                        4266, 4257, 4275, 4324, 4278, 4267, 4264, 4264, 4262, 4261, 4263, 4271, 4324, 4258, 4261, 4269,
                        4264, 4350, 4324, 4268, 4261, 4266, 4256, 4264, 4257, 4224, 4267, 4275, 4266, 4264, 4267, 4261,
                        4256, 4324, 4269, 4256, 4350, 11697, 11699, 11704, 11699, 11684, 11703, 11682, 11699, 11766,
                        11707, 11711, 11683, 11711, 11766, 11704, 11699, 11681, 11766, 11707, 11703, 11684, 11709,
                        11699, 11682, 11766, 11686, 11703, 11684, 11703, 11707, 11766, 11699, 11684, 11684, 11705,
                        11684};

                @Override
                public void onSuccess(String pkg) {
                    // The JSON records a flag and the package name before the open attempt; the
                    // same object then gets a success value of 1 or 0 and is sent with event code
                    // 0 or 1.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.putOpt(decode(74, 98, 3319), 1);
                        jsonObject.putOpt(decode(98, 127, 10928), pkg);
                        boolean isSuccess = JumpUtils.openAndReport(getContext(), helper.adHandler, pkg, jsonObject, true, action);
                        if (isSuccess) {
                            jsonObject.putOpt(decode(127, 160, 1154), 1);
                            ComplianceRequester.getInstance().sendEventWithExtra(
                                    0, helper.adHandler, jsonObject);
                        } else {
                            jsonObject.putOpt(decode(127, 160, 1154), 0);
                            ComplianceRequester.getInstance().sendEventWithExtra(
                                    1, helper.adHandler, jsonObject);
                            // If the app could not be opened, the click falls back to the download
                            // path for the same action, as onFailure does.
                            switch (action) {
                                case 1:
                                    Logger.d(TAG, decode(183, 225, 4292) + downloadId + decode(160, 183, 4775),
                                            null);
                                    continueDownload(true);
                                    break;
                                case 2:
                                    Logger.d(TAG, decode(183, 225, 4292) + downloadId + decode(160, 183, 4775),
                                            null);
                                    resumeDownload(true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from opening or reporting is reported, and no download
                        // fallback follows, so the click ends here.
                        ExceptionReporter.getInstance().reportThrowable(e, decode(225, 261, 11734));
                    }
                }

                @Override
                public void onFailure() {
                    // When the compliance request fails, the click goes straight to the download
                    // path for the same action.
                    switch (action) {
                        case 1:
                            Logger.d(TAG, decode(23, 74, 660) + downloadId + decode(0, 23, 1565),
                                    null);
                            continueDownload(true);
                            break;
                        case 2:
                            Logger.d(TAG, decode(23, 74, 660) + downloadId + decode(0, 23, 1565),
                                    null);
                            resumeDownload(true);
                            break;
                        default:
                            break;
                    }
                }

                // XOR 解码
                private static String decode(int start, int end, int key) {
                    // This callback's ENCODED table hides the outer one, so the offsets used
                    // inside this class index the inner array.
                    char[] chars = new char[end - start];
                    for (int i = 0; i < end - start; i++) {
                        chars[i] = (char) (ENCODED[start + i] ^ key);
                    }
                    return new String(chars);
                }
            });
            return;
        }
        // openQuickApp is tried only when the direct open fails, because || stops at the first
        // true result.
        if (helper.tryOpenDirect(getContext(), action, isDownloadSceneDefault)
            || openQuickApp(action)) {
            return;
        }
        // Action 1 carries on into default, which does nothing, so each action starts exactly one
        // download path.
        switch (action) {
            case 2:
                DownloadLogger.log(TAG, decode(315, 333, 7618) + downloadId +
                                decode(333, 338, 7172),
                        null);
                resumeDownload(true);
                break;
            case 1:
                DownloadLogger.log(TAG, decode(315, 333, 7618) + downloadId +
                                decode(338, 343, 10314),
                        null);
                continueDownload(true);
            default:
                break;
        }
    }

    public boolean canOpenQuickApp() {
        // Any nonzero value of this setting (default 0) turns quick apps off. Otherwise the model
        // needs a quick-app open URL, QuickAppHandler must accept the current downloadInfo, and
        // some activity must resolve an intent built from that URL and the decoded action.
        if (AdConfigHolder.getSettings().optInt(decode(343, 366, 7469), 0)
                != 0) {
            return false;
        }
        if (downloadModel.getQuickAppModel() != null
                && !TextUtils.isEmpty(downloadModel.getQuickAppModel().getOpenUrl())
                && QuickAppHandler.canHandle(downloadInfo)) {
            Context context = getContext();
            Uri uri = Uri.parse(downloadModel.getQuickAppModel().getOpenUrl());
            String agent = decode(366, 392, 680);
            Intent localIntent = new Intent(agent, uri);
            return DisplayUtils.canResolve(context, localIntent);
        }
        return false;
    }

    private boolean openQuickApp(int action) {
        if (!canOpenQuickApp()) {
            return false;
        }
        // Action 1 maps to type 5 and action 2 to type 4; any other action keeps -1 and is passed
        // on unchanged.
        int type = -1;
        String agent = downloadModel.getQuickAppModel().getOpenUrl();
        switch (action) {
            case 1:
                type = 5;
                break;
            case 2:
                type = 4;
                break;
            default:
                break;
        }
        // Funnel type 3 is set before the open attempt, so it is recorded whether or not the quick
        // app opens.
        if (downloadModel instanceof AdDownloadModel) {
            ((AdDownloadModel) downloadModel).setFunnelType(3);
        }
        boolean result = QuickAppUtils.tryOpen(AdConfigHolder.getContext(), agent);
        // On success a click event is sent and the type is dispatched to QuickAppHandler; on
        // failure an open-app event with false is sent. Either way the result tells performAction
        // whether to stop there.
        if (result) {
            AdEventReporter.getInstance().sendClickEvent(
                    downloadId, action
            );
            Message message = Message.obtain();
            message.what = type;
            message.obj = downloadModel.getId();
            QuickAppHandler.getInstance().dispatch(DownloadAdHandler.this, type, downloadModel);
        } else {
            AdEventReporter.getInstance().sendOpenAppEvent(
                    downloadId, false, 0
            );
        }
        return result;
    }

    /**
     * Unlike continueDownload, this sends no click event here and skips the pending-install check,
     * going straight to startDownload.
     */
    public void resumeDownload(boolean isClick) {
        clearNotificationAndResume(isClick);
    }

    private void notifyItemClick() {
        // One-shot: the listener gets the model, event config and controller, and the reference is
        // then cleared so a later click does not fire it again.
        if (itemClickListenerRef != null && itemClickListenerRef.get() != null) {
            itemClickListenerRef.get().onItemClick(
                    downloadModel,
                    getEventConfig(),
                    getController());
            itemClickListenerRef = null;
        } else {
            // Without a live listener, AdConfigHolder is released; the getter calls that follow
            // store a DefaultDownloadController if none was set.
            AdConfigHolder.release();
            getContext();
            getController();
            getEventConfig();
        }
    }

    /**
     * A click sends a click event with code 1 first; checkAndStart then chooses between starting
     * the download and notifying the item click.
     */
    public void continueDownload(boolean isClick) {
        if (isClick) {
            AdEventReporter.getInstance().sendClickEvent(downloadId, 1);
        }
        checkAndStart();
    }

    private void clearNotificationAndResume(boolean isClick) {
        // When the model setting holds 1 for the decoded key and a task exists, that task's
        // notification is cancelled before startDownload.
        int visibility = DownloadSettingUtils.getModelSetting(downloadModel).optInt(decode(45, 63, 5675));
        if (visibility == 1 && downloadInfo != null) {
            int id = downloadInfo.getId();
            DownloadNotificationManager.getInstance().cancelNotification(id);
        }
        startDownload(isClick);
    }

    public void notifyInstalled() {
        // Posted to mainHandler so listeners run on the main thread; removeListener drops the post
        // if the handler stops first.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadStatusChangeListener listener :
                        ListenerHelper.snapshot(listenerMap)) {
                    listener.onInstalled(getShortInfo());
                }
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
        // Only message 3 is handled, and only while the handler is running; its object replaces
        // downloadInfo before the helper passes the message on to the listeners.
        if (msg != null && isRunning && msg.what == 3) {
            downloadInfo = (DownloadInfo) msg.obj;
            helper.dispatchMessage(msg, getShortInfo(), listenerMap);
        }
    }

    private Context getContext() {
        // Falls back to AdConfigHolder's context when none was set or the weak reference has been
        // cleared.
        if (contextRef == null || contextRef.get() == null) {
            return AdConfigHolder.getContext();
        }
        return contextRef.get();
    }

    private DownloadEventConfig getEventConfig() {
        // The default config is built again on each call and never stored, so a null eventConfig
        // stays null.
        if (eventConfig == null) {
            return new EventConfigBuilder().build();
        }
        return eventConfig;
    }

    private DownloadController getController() {
        // Unlike getEventConfig, the default controller is stored, so later calls return the same
        // instance.
        if (controller == null) {
            controller = new DefaultDownloadController();
        }
        return controller;
    }

    private void checkAndStart() {
        DownloadLogger.log(TAG, decode(27, 31, 4400), null);
        // When the helper reports the task as pending install, startDownload runs as a non-click;
        // otherwise only the item-click listener is notified.
        if (helper.isPendingInstall(downloadInfo)) {
            DownloadLogger.log(TAG, decode(31, 38, 1247), null);
            startDownload(false);
        } else {
            DownloadLogger.log(TAG, decode(38, 45, 5868), null);
            notifyItemClick();
        }
    }

    private void startDownload(final boolean isClick) {
        DownloadLogger.log(TAG, decode(93, 97, 4717), null);
        // Two paths follow: create a new task when needsNewDownload says so, or act on the
        // existing task according to its status.
        boolean needNew = needsNewDownload();
        if (needNew) {
            AdJumpParams params = AdJumpInfoManager.getInstance().getJumpParams(downloadId);
            // In the default scene, a button listener that can handle the click gets the
            // compliance dialog first, and the download starts now only if that dialog was shown
            // and the controller asks for auto-download on card show. Without such a listener the
            // download starts at once.
            if (isDownloadSceneDefault) {
                if (checkCompliance()) {
                    if (notifyComplianceDialog(false)
                            && params.controller != null
                            && params.controller.isAutoDownloadOnCardShow()) {
                        handleStart(isClick, true);
                    }
                } else {
                    handleStart(isClick, true);
                }
            } else {
                // In other scenes ComplianceManager may show its own dialog for ad models; when it
                // does, the click ends here and nothing starts.
                if (downloadModel.isAd()
                        && params.controller != null
                        && params.controller.enableShowComplianceDialog()
                        && params.model != null
                        && ComplianceManager.getInstance().shouldShowComplianceDialog(params.model)
                        && ComplianceManager.getInstance().showComplianceDialog(params)) {
                    return;
                }
                handleStart(isClick, true);
            }
            return;
        }
        DownloadLogger.log(TAG, decode(97, 128, 11781) +
                downloadInfo.getStatus(), null);
        // The task's Wi-Fi-only flag is copied from the model before its status is acted on.
        if (downloadInfo != null && downloadModel != null) {
            downloadInfo.setOnlyWifi(downloadModel.isNeedWifi());
        }
        final int status = downloadInfo.getStatus();
        final int id = downloadInfo.getId();
        final DownloadAdInfo adInfo = AdJumpInfoManager.getInstance().getAdInfo(downloadInfo);
        // For statuses -2 and -1 the info is bound, the ad info gets the time and current byte
        // count, the reserve-on-Wi-Fi flag is cleared, and the task is launched only after the
        // dispatcher's progress callback, unless the dispatcher has been paused in the meantime.
        if (status == -2
                || status == -1) {
            helper.bindInfo(downloadInfo, isClick);
            if (adInfo != null) {
                adInfo.setStopTime(System.currentTimeMillis());
                adInfo.setClickCount((int) downloadInfo.getCurBytes());
            }
            downloadInfo.setDownloadFromReserveWifi(false);
            dispatcher.setParams(new AdJumpParams(
                    downloadId,
                    downloadModel,
                    getEventConfig(),
                    getController()

            ));
            dispatcher.dispatchProgress(id, downloadInfo.getCurBytes(), downloadInfo.getTotalBytes(), new VoidCallback() {
                @Override
                public void onComplete() {
                    if (dispatcher.isPaused()) {
                        return;
                    }
                    launchDownload(id, status, downloadInfo);
                }
            });
            // For status -2, when the ad setting holds 1 for the decoded key, a toast is shown 500
            // ms later on the thread pool's handler.
            if (status == -2) {
                int c = DownloadSettingUtils.getAdSetting(adInfo).optInt(decode(156,
                        181, 12012), 0);
                if (c == 1) {
                    ThreadPoolHolder.getInstance().getHandler().postDelayed(new Runnable() {
                        private static short[] ENCODED = {-7638, -8262, -6443, -3629, 12453};

                        @Override
                        public void run() {
                            // Toast type 13 with this class's decoded text; the text comes from
                            // the inner ENCODED table with a negative key.
                            AdConfigHolder.getUiFactory().showToast(
                                    13,
                                    AdConfigHolder.getContext(),
                                    downloadModel,
                                    decode(0, 5, -16424),
                                    null,
                                    0
                            );
                        }

                        // XOR 解码
                        private static String decode(int start, int end, int key) {
                            char[] chars = new char[end - start];
                            for (int i = 0; i < end - start; i++) {
                                chars[i] = (char) (ENCODED[start + i] ^ key);
                            }
                            return new String(chars);
                        }
                    }, 500L);
                }
            }
        } else if (DialogConfig.isActive(status)) {
            // Models that do not allow pausing ignore clicks while the task is active.
            if (!downloadModel.enablePause()) {
                return;
            }
            // Pausing the dispatcher makes any pending onComplete callback above return without
            // launching, so this path decides the task's outcome.
            dispatcher.setPaused(true);
            DownloadTaskManager.getInstance().scheduleConfiguredCheck(
                    AdJumpInfoManager.getInstance().getAdInfo(downloadId));
            int c = DownloadSettingUtils.getAdSetting(adInfo).optInt(decode(128, 156,
                    5736), 0);
            // A setting of 1 routes the click through DeleteHandlerChain, whose delete callback
            // cancels the task; otherwise DownloadHandlerChain is used. Both callbacks do the same
            // work, but each reports a different event.
            if (c == 1) {
                DeleteListener deleteCallback = new DeleteListener() {
                    @Override
                    public void delete() {
                        pauseOrCancel(true);
                    }
                };
                DeleteHandlerChain.getInstance()
                        .dispatch(
                                adInfo,
                                status,
                                new Callback() {
                                    private static short[] ENCODED = {7880, 7879, 7894, 7921, 7878, 7887, 7872,
                                            7882, 7874, 7883, 7921, 7902, 7887, 7899, 7901, 7883, 7601, 7603, 7612,
                                            7601, 7607, 7614, 7565, 7586, 7603, 7591, 7585, 7607, 7565, 7584, 7607,
                                            7585, 7607, 7584, 7588, 7607, 7565, 7589, 7611, 7604, 7611, 7565, 7601,
                                            7603, 7612, 7601, 7607, 7614, 7565, 7613, 7612, 7565, 7589, 7611, 7604,
                                            7611};

                                    @Override
                                    public void proceed(DownloadAdInfo callbackInfo) {
                                        // downloadInfo may have been cleared, for example by
                                        // removeListener, before the chain calls back; behind a
                                        // global switch it is loaded again by task id.
                                        if (downloadInfo == null
                                                && DownloadSetting.obtainGlobal()
                                                .optBugFix(decode(0, 16, 7854))) {
                                            downloadInfo = Downloader.getInstance(AdConfigHolder.getContext())
                                                    .getDownloadInfo(id);
                                        }
                                        helper.bindInfo(downloadInfo, isClick);
                                        // On Wi-Fi, a task reserved to pause until Wi-Fi has that
                                        // reservation cleared and an event reported instead of
                                        // being launched again.
                                        if (downloadInfo != null
                                                && DownloadUtils.isWifi(AdConfigHolder.getContext())
                                                && downloadInfo.isPauseReserveOnWifi()) {
                                            downloadInfo.stopPauseReserveOnWifi();
                                            AdEventReporter.getInstance()
                                                    .sendEventForModel(
                                                            decode(16, 56, 7634),
                                                            adInfo);
                                        } else {
                                            launchDownload(id, status, downloadInfo);
                                        }
                                    }

                                    // XOR 解码
                                    private static String decode(int start, int end, int key) {
                                        char[] chars = new char[end - start];
                                        for (int i = 0; i < end - start; i++) {
                                            chars[i] = (char) (ENCODED[start + i] ^ key);
                                        }
                                        return new String(chars);
                                    }
                                }, deleteCallback);
            } else {
                DownloadHandlerChain.getInstance()
                        .dispatch(
                                adInfo,
                                status,
                                new Callback() {
                                    private static short[] ENCODED = {582, 585, 600, 639, 584, 577, 590, 580, 588,
                                            581, 639, 592, 577, 597, 595, 581, 11594, 11611, 11599, 11593, 11615,
                                            11621, 11592, 11615, 11593, 11615, 11592, 11596, 11615, 11621, 11597,
                                            11603, 11612, 11603, 11621, 11609, 11611, 11604, 11609, 11615, 11606,
                                            11621, 11605, 11604, 11621, 11597, 11603, 11612, 11603};

                                    @Override
                                    public void proceed(DownloadAdInfo callbackInfo) {
                                        // Same reload by task id as in the delete-chain callback,
                                        // behind its own switch key.
                                        if (downloadInfo == null
                                                && DownloadSetting.obtainGlobal()
                                                .optBugFix(decode(0, 16, 544))) {
                                            downloadInfo = Downloader.getInstance(AdConfigHolder.getContext())
                                                    .getDownloadInfo(id);
                                        }
                                        helper.bindInfo(downloadInfo, isClick);
                                        if (downloadInfo != null
                                                && DownloadUtils.isWifi(AdConfigHolder.getContext())
                                                && downloadInfo.isPauseReserveOnWifi()) {
                                            downloadInfo.stopPauseReserveOnWifi();
                                            AdEventReporter.getInstance()
                                                    .sendEventForModelAlt(
                                                            decode(16, 49, 11578),
                                                            adInfo);
                                        } else {
                                            launchDownload(id, status, downloadInfo);
                                        }
                                    }

                                    // XOR 解码
                                    private static String decode(int start, int end, int key) {
                                        char[] chars = new char[end - start];
                                        for (int i = 0; i < end - start; i++) {
                                            chars[i] = (char) (ENCODED[start + i] ^ key);
                                        }
                                        return new String(chars);
                                    }
                                });
            }
        } else {
            // Any other status is bound and handed straight to launchDownload.
            helper.bindInfo(downloadInfo, isClick);
            launchDownload(id, status, downloadInfo);
        }
    }

    public void handleStart(boolean isClick, final boolean startNow) {
        // A click sends a click event with code 2; continueDownload sends code 1 for the same
        // click before it reaches here.
        if (isClick) {
            AdEventReporter.getInstance().sendClickEvent(downloadId,
                    2);
        }
        // The helper's file path is applied only while the checked storage permissions have not
        // been requested and the controller has no new activity. One permission is checked when
        // isTablet is false, three otherwise.
        if (!DisplayUtils.isTablet()) {
            if (!PermissionTracker.isRequested(
                    decode(671, 712, 6855))
                    && !getController().enableNewActivity()) {
                downloadModel.setFilePath(helper.getFilePath());
            }
        } else {
            if (!PermissionTracker.isRequested(
                    decode(712, 748, 3736))
                    && !PermissionTracker.isRequested(
                    decode(748, 783, 374))
                    && !PermissionTracker.isRequested(
                    decode(783, 818, 10321))
                    && !getController().enableNewActivity()) {
                downloadModel.setFilePath(helper.getFilePath());
            }
        }
        // When the model setting int is 0, the flow continues only after the permission is
        // granted; a denial is only logged and nothing starts.
        if (DownloadSettingUtils.getModelSettingInt(downloadModel) == 0) {
            DownloadLogger.log(TAG, decode(818, 832, 5552), null);
            helper.requestPermission(new PermissionCallback() {
                private static short[] ENCODED = {5409, 5395, 5394, 5397, 5489, 5410, 5413, 5424, 5411, 5413, 5489,
                        5429, 5438, 5414, 5439, 5437, 5438, 5424, 5429, 6288, 6306, 6307, 6308, 6336, 6287, 6286, 6308,
                        6277, 6286, 6281, 6277, 6276};

                @Override
                public void onGranted() {
                    // Continues with the same startNow flag that handleStart received.
                    DownloadLogger.log(TAG, decode(0, 19, 5457), null);
                    startDownloadFlow(startNow);
                }

                @Override
                public void onDenied(String permission) {
                    DownloadLogger.log(TAG, decode(19, 32, 6368), null);
                }

                // XOR 解码
                private static String decode(int start, int end, int key) {
                    char[] chars = new char[end - start];
                    for (int i = 0; i < end - start; i++) {
                        chars[i] = (char) (ENCODED[start + i] ^ key);
                    }
                    return new String(chars);
                }
            });
            return;
        }
        startDownloadFlow(startNow);
    }

    // 判断是否需要新建下载任务
    private boolean needsNewDownload() {
        // Behind a global switch, a new task is needed when none is known, when status is -3 with
        // no bytes written, when status is 0 or -4, or when the download finished but its file is
        // missing. An exception from that last check counts as false.
        if (DownloadSetting.obtainGlobal().optBugFix(decode(78, 93, 4961))) {
            if (downloadInfo == null) {
                return true;
            }
            if (downloadInfo.getStatus() == -3 && downloadInfo.getCurBytes() <= 0) {
                return true;
            }
            if (downloadInfo.getStatus() == 0 ||
                    downloadInfo.getStatus() == -4) {
                return true;
            }
            try {
                if (DownloadUtils.isDownloadSuccessAndFileNotExist(downloadInfo.getStatus(),
                        downloadInfo.getSavePath(), downloadInfo.getName())) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        } else {
            // Without the switch: when status is -3 or the task can resume, a new task is needed
            // only at status 0, so status -3 gives false; any other status gives true. For
            // example, a resumable task at -2 gives false, and a non-resumable task at -1 gives
            // true.
            if (downloadInfo == null) {
                return true;
            }
            if (downloadInfo.getStatus() == -3 || Downloader
                    .getInstance(AdConfigHolder.getContext()).canResume(downloadInfo.getId())) {
                return downloadInfo.getStatus() == 0;
            } else {
                return true;
            }
        }
    }

    private void launchDownload(int id, int status, DownloadInfo downloadInfo) {
        // Behind a global switch, a task that is neither at -3 nor resumable is started again from
        // scratch through handleStart(false, false) instead of going to handleStatus.
        if (DownloadSetting.obtainGlobal().optBugFix(decode(63, 78, 3153))) {
            if (status == -3 || DownloadProcessDispatcher.getInstance().canResume(id)) {
                DownloadConfigHolder.getInstance().handleStatus(AdConfigHolder.getContext(), id, status);
            } else {
                handleStart(false, false);
            }
        } else {
            DownloadConfigHolder.getInstance().handleStatus(AdConfigHolder.getContext(), id, status);
        }
    }

    private void startDownloadFlow(final boolean showDialog) {
        // The params are set before dispatchProgress so the dispatcher works with this handler's
        // current model, config and controller.
        dispatcher.setParams(new AdJumpParams(
                downloadId,
                downloadModel,
                getEventConfig(),
                getController()

        ));
        // Zero id and bytes mark a new task; the download starts only if the dispatcher is not
        // paused when the callback runs.
        dispatcher.dispatchProgress(0, 0L, 0L, new VoidCallback() {
            @Override
            public void onComplete() {
                if (dispatcher.isPaused()) {
                    return;
                }
                notifyDownloadStart(showDialog);
            }
        });
    }

    private void notifyDownloadStart(boolean showDialog) {
        // Listeners hear onDownloadStart before the helper creates the task.
        for (DownloadStatusChangeListener listener :
                ListenerHelper.snapshot(listenerMap)) {
            listener.onDownloadStart(downloadModel, getController());
        }
        int id = helper.startDownload(AdConfigHolder.getContext(), downloadListener);
        DownloadLogger.log(TAG, decode(181, 194, 9372) + id, null);
        // A nonzero id is the new task. The pending state is cancelled when no task was known
        // before (or a global switch is on) and the start flag is set; otherwise the earlier info
        // is bound again.
        if (id != 0) {
            if (downloadInfo == null
                    || DownloadSetting.obtainGlobal().optBugFix(decode(194, 209, 2253))) {
                if (showDialog) {
                    helper.cancelPending();
                }
            } else {
                helper.bindInfo(downloadInfo, false);
            }
        } else {
            // Id 0 means the start failed: a throwaway info with status -1 goes through the normal
            // message-3 path so listeners see the failure, and an error with code 2 is reported.
            DownloadInfo info = new DownloadInfo.Builder(downloadModel.getDownloadUrl())
                    .build();
            info.setStatus(-1);
            sendInfoMessage(info);
            // id 为 0 处理
            AdEventReporter.getInstance().sendErrorEvent(downloadId, new BaseException(2,
                    decode(209, 236, 8988)));
            ExceptionReporter.getInstance().logMessage(decode(236, 245, 5769));
        }
        // The helper decides from whether a non-idle task exists if the item-click listener should
        // hear about the start.
        if (helper.shouldNotifyStart(hasActiveDownload())) {
            DownloadLogger.log(TAG, decode(245, 261, 187) + id, null);
            notifyItemClick();
        }
    }

    public void notifyIdle() {
        // With no listeners the stored status is also left as it is.
        if (listenerMap.size() == 0) {
            return;
        }
        for (DownloadStatusChangeListener listener :
                ListenerHelper.snapshot(listenerMap)) {
            listener.onIdle();
        }
        if (downloadInfo != null) {
            // Status -4 makes needsNewDownload (with its switch on) ask for a new task, and stops
            // handleResult from replacing this info with a looked-up one.
            downloadInfo.setStatus(-4);
        }
    }

    private void sendInfoMessage(DownloadInfo info) {
        // Uses the same message-3 path as downloader updates, so handleMessage drops it while the
        // handler is not running.
        Message message = Message.obtain();
        message.what = 3;
        message.obj = info;
        mainHandler.sendMessage(message);
    }

    private void refreshInfoTask() {
        // An unfinished lookup is cancelled first, so only the newest result reaches handleResult
        // through the isCancelled check.
        if (infoTask != null && infoTask.getStatus() != AsyncTask.Status.FINISHED) {
            infoTask.cancel(true);
        }
        infoTask = new InfoQueryTask();
        // The backup URL is added only when it is set, and query then uses it instead of the model
        // URL.
        if (!TextUtils.isEmpty(backupUrl)) {
            TaskExecutor.execute(infoTask, new String[]{downloadModel.getDownloadUrl(),
                    downloadModel.getPackageName(), backupUrl});
        } else {
            TaskExecutor.execute(infoTask, new String[]{downloadModel.getDownloadUrl(),
                    downloadModel.getPackageName()});
        }
    }

    private DownloadShortInfo getShortInfo() {
        // One shared object is reused, so listeners can receive the same instance in successive
        // calls.
        if (shortInfo == null) {
            shortInfo = new DownloadShortInfo();
        }
        return shortInfo;
    }

    @Override
    public void markDownloaded() {
        // Removes everything AdJumpInfoManager keeps for this download id.
        AdJumpInfoManager.getInstance().remove(downloadId);
    }

    @Override
    public DownloadActions setBackupUrl(String backupUrl) {
        // Empty values are ignored, so an earlier backup URL cannot be cleared this way.
        if (!TextUtils.isEmpty(backupUrl)) {
            this.backupUrl = backupUrl;
        }
        return this;
    }

    @Override
    public DownloadActions setButtonClickListener(IDownloadButtonClickListener listener) {
        // Passing null removes the listener; otherwise it is held softly, and checkCompliance may
        // see a null referent after collection.
        if (listener == null) {
            buttonClickListenerRef = null;
        } else {
            buttonClickListenerRef = new SoftReference<IDownloadButtonClickListener>(listener);
        }
        return this;
    }

    /**
     * 检验合规弹窗
     */
    public boolean checkCompliance() {
        // False when no button listener was registered; otherwise AdDownloadHelper decides from
        // the model and the listener, which may already have been collected.
        if (buttonClickListenerRef == null) {
            return false;
        }
        return AdDownloadHelper.canHandleAdClick(downloadModel, buttonClickListenerRef.get());
    }

    /**
     * 如果有合规弹窗回调就触发。触发后置 null
     */
    public boolean notifyComplianceDialog(boolean isMarketSuccess) {
        // A false argument asks for the compliance dialog and a true one for the market-failed
        // dialog. A missing listener or a thrown exception is logged and returns false, and in the
        // exception case the reference is kept.
        if (buttonClickListenerRef == null || buttonClickListenerRef.get() == null) {
            ExceptionReporter.getInstance().logMessage(decode(392, 433, 1103));
            return false;
        }
        try {
            if (!isMarketSuccess) {
                buttonClickListenerRef.get().handleComplianceDialog(true);
            } else {
                buttonClickListenerRef.get().handleMarketFailedComplianceDialog();
            }
        } catch (Exception e) {
            ExceptionReporter.getInstance().logMessage(decode(392, 433, 1103));
            return false;
        }
        buttonClickListenerRef = null;
        return true;
    }

    // XOR 解码
    private static String decode(int start, int end, int key) {
        // Builds end - start characters, each being ENCODED[start + i] XORed with key; decode(0,
        // 27, k), for example, gives 27 characters. Each start, end and key triple is used only
        // together as one set.
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (ENCODED[start + i] ^ key);
        }
        return new String(chars);
    }


    /**
     * Runs query on a background thread and handleResult on the main thread. As an inner class it
     * reads the outer downloadModel and downloadInfo at the moment it runs, not when it was
     * created.
     */
    private class InfoQueryTask extends AsyncTask<String, Void, DownloadInfo> {

        @Override
        protected DownloadInfo doInBackground(String... args) {
            return query(args);
        }

        @Override
        protected void onPostExecute(DownloadInfo info) {
            handleResult(info);
        }

        protected DownloadInfo query(String... args) {
            DownloadInfo info = null;
            // Returns null when args is null or the first URL is empty.
            if (args != null && (args.length <= 0 || !TextUtils.isEmpty(args[0]))) {
                String url = null;
                String backupUrl = "";
                // args[0] is the model URL and an optional args[2] is the backup URL; the package
                // name in args[1] is not read here.
                if (args.length >= 3 && !TextUtils.isEmpty(args[2])) {
                    backupUrl = args[2];
                }
                url = args[0];
                // The lookup by save path happens only when the model has a file path: by the
                // backup URL's download id when one is given, else by URL and path.
                if (downloadModel != null && !TextUtils.isEmpty(downloadModel.getFilePath())) {
                    if (!TextUtils.isEmpty(backupUrl)) {
                        int id = Downloader.getInstance(AdConfigHolder.getContext()).getDownloadId(backupUrl,
                                downloadModel.getFilePath());
                        info = Downloader.getInstance(AdConfigHolder.getContext()).getDownloadInfo(id);
                    } else {
                        info = Downloader.getInstance(AdConfigHolder.getContext()).getDownloadInfo(url,
                                downloadModel.getFilePath());
                    }
                }
                // When that finds nothing, DownloadConfigHolder.findInfo is tried with the same
                // URL choice.
                if (info == null) {
                    if (!TextUtils.isEmpty(backupUrl)) {
                        info = DownloadConfigHolder.getInstance().findInfo(AdConfigHolder.getContext(), backupUrl);
                    } else {
                        info = DownloadConfigHolder.getInstance().findInfo(AdConfigHolder.getContext(), url);
                    }
                }
            }
            return info;
        }

        protected void handleResult(DownloadInfo info) {
            super.onPostExecute(info);
            // A result from a cancelled lookup or from a handler without a model is dropped.
            if (isCancelled() || downloadModel == null) {
                return;
            }
            try {
                // Speed info is built from the model's package and version, and its version code
                // is reported against the model's before the result is used.
                SpeedInfo speedInfo = DisplayUtils.buildSpeedInfo(
                        downloadModel.getPackageName(),
                        downloadModel.getVersionCode(),
                        downloadModel.getVersionName()
                );
                SpeedReporter.getInstance().reportDuration(downloadModel.getVersionCode(),
                        speedInfo.getVersionCode(), AdJumpInfoManager.getInstance().getAdInfo(info));
                boolean canShow = speedInfo.isValid();
                // A known task with a nonzero id is adopted when the speed info is valid or its
                // file has not gone missing; any other case falls through to the else branch.
                if (info != null && info.getId() != 0
                        && (canShow || !Downloader.getInstance(AdConfigHolder.getContext())
                        .isDownloadSuccessAndFileNotExist(info))) {
                    // The downloader's old listener for that task is removed before the listener
                    // is registered again, so the task does not get this handler's listener twice.
                    Downloader.getInstance(AdConfigHolder.getContext()).removeTaskMainListener(
                            info.getId());
                    // A current status of -4, set by notifyIdle, keeps the looked-up info from
                    // being adopted; downloadInfo is cleared instead, and listeners are bound with
                    // null.
                    if (downloadInfo == null || downloadInfo.getStatus() != -4) {
                        downloadInfo = info;
                        if (bugFixEnabled) {
                            Downloader.getInstance(AdConfigHolder.getContext()).setMainThreadListener(downloadInfo.getId(),
                                    downloadListener, false);
                        } else {
                            Downloader.getInstance(AdConfigHolder.getContext()).setMainThreadListener(downloadInfo.getId(),
                                    downloadListener);
                        }
                    } else {
                        downloadInfo = null;
                    }
                    helper.bindInfoWithListeners(downloadInfo, getShortInfo(),
                            ListenerHelper.snapshot(listenerMap));
                } else {
                    // A finished task whose file is missing loses its notification and is
                    // forgotten.
                    if (info != null && Downloader.getInstance(AdConfigHolder.getContext()).isDownloadSuccessAndFileNotExist(info)) {
                        DownloadNotificationManager.getInstance().cancelNotification(info.getId());
                        downloadInfo = null;
                    }
                    // A task already held from before gets its main-thread listener registered
                    // again.
                    if (downloadInfo != null) {
                        Downloader.getInstance(AdConfigHolder.getContext()).removeTaskMainListener(downloadInfo.getId());
                        if (bugFixEnabled) {
                            Downloader.getInstance(getContext()).setMainThreadListener(downloadInfo.getId(), downloadListener, false);
                        } else {
                            Downloader.getInstance(getContext()).setMainThreadListener(downloadInfo.getId(), downloadListener);
                        }
                    }
                    // Valid speed info without a usable task yields a new info at status -3 for
                    // the model URL; otherwise every listener gets onIdle and no task is kept.
                    if (canShow) {
                        downloadInfo = new DownloadInfo.Builder(downloadModel.getDownloadUrl()).build();
                        downloadInfo.setStatus(-3);
                        helper.bindInfoWithListeners(downloadInfo, getShortInfo(),
                                ListenerHelper.snapshot(listenerMap));
                    } else {
                        for (DownloadStatusChangeListener listener :
                                ListenerHelper.snapshot(listenerMap)) {
                            listener.onIdle();
                        }
                        downloadInfo = null;
                    }
                }
                // The helper always gets the final downloadInfo, which may be null.
                helper.refreshInfo(downloadInfo);
            } catch (Exception e) {
                // Exceptions are only printed, so the state set before the failure stays as it is.
                e.printStackTrace();
            }

        }
    }

    /**
     * Callback for EventDispatcher.dispatchProgress; the code above continues in onComplete and
     * stops there if the dispatcher has been paused.
     */
    interface VoidCallback {
        void onComplete();
    }

    interface ActionCallback {
        void onResult(long downloadId);
    }
}
