/*
 * Routes ad download requests into a shared DownloadDispatcher, which either starts a download at
 * once, shows a confirmation dialog first, or opens an app through a URI. A lazily created
 * singleton owns the dispatcher and, when a context is available at creation, registers a callback
 * handler with the engine's config holder. Models, event configs and controllers are stored by id
 * in AdJumpInfoManager by the URI path, and the id-based methods read them back so later calls
 * reuse them. The dialog and URI entry points run their work inside ExceptionCatcher.safeCall.
 * Setting keys, labels and event names are sliced out of an XOR-encoded table.
 */
package com.ss.android.downloadlib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;

import com.ss.android.download.api.config.IDownloadButtonClickListener;
import com.ss.android.download.api.download.DefaultDownloadController;
import com.ss.android.download.api.download.DefaultDownloadEventConfig;
import com.ss.android.download.api.download.DownloadController;
import com.ss.android.download.api.download.DownloadEventConfig;
import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.download.api.download.DownloadStatusChangeListener;
import com.ss.android.download.api.model.AlertDialogInfo;
import com.ss.android.download.api.util.UriUtils;
import com.ss.android.downloadad.api.AdDownloadApi;
import com.ss.android.downloadad.api.download.AdDownloadController;
import com.ss.android.downloadad.api.download.AdDownloadEventConfig;
import com.ss.android.downloadad.api.download.AdDownloadModel;
import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.addownload.AdDownloadHelper;
import com.ss.android.downloadlib.addownload.compliance.ComplianceManager;
import com.ss.android.downloadlib.addownload.speed.AdJumpInfoManager;
import com.ss.android.downloadlib.addownload.speed.AdJumpParams;
import com.ss.android.downloadlib.addownload.speed.JumpResult;
import com.ss.android.downloadlib.click.AdClickHandler;
import com.ss.android.downloadlib.database.AdEventReporter;
import com.ss.android.downloadlib.event.DownloadCallbackHandler;
import com.ss.android.downloadlib.exception.ExceptionCatcher;
import com.ss.android.downloadlib.report.DisplayUtils;
import com.ss.android.downloadlib.report.DownloadLogger;
import com.ss.android.downloadlib.report.OpenAppUtils;
import com.ss.android.socialbase.appdownloader.DownloadConfigHolder;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import org.json.JSONObject;

public class AdDownloadManager implements AdDownloadApi {

    /**
     * Read without a lock in getInstance; volatile is what makes the double-checked locking there
     * publish a fully constructed manager to other threads.
     */
    private static volatile AdDownloadManager instance;
    /**
     * Log tag passed to DownloadLogger when the confirmation dialog is about to be shown.
     */
    private static String TAG = "kf";
    /**
     * Each string is a contiguous slice [start, end) of this table, XORed with a per-slice key by
     * decode; offsets at every call site must stay aligned with the entries, so inserting or
     * removing a value shifts every later string.
     */
    private static short[] ENCODED_STRINGS = {7545, 7540, 7547, 7537, 7548, 7547, 7538, 7498, 7549, 7456, 7498, 7537, 7546, 7522,
            7547, 7545, 7546, 7540, 7537, 7498, 7540, 7537, 7498, 7543, 7520, 7521, 7521, 7546, 7547, 5752, 5751, 5746,
            5752, 5744, 5700, 5736, 5743, 5754, 5737, 5743, 5700, 5759, 5758, 5743, 5754, 5746, 5751, 2103, 2104, 2109,
            2103, 2111, 2059, 2084, 2101, 2081, 2087, 2097, 2059, 2096, 2097, 2080, 2101, 2109, 2104, 2822, 2825, 2828,
            2822, 2830, 2874, 2822, 2826, 2827, 2833, 2828, 2827, 2832, 2816, 2874, 2817, 2816, 2833, 2820, 2828, 2825,
            2108, 2099, 2102, 2108, 2100, 2048, 2102, 2097, 2092, 2091, 2110, 2099, 2099, 2048, 2107, 2106, 2091, 2110,
            2102, 2099, 6684, 6675, 6678, 6684, 6676, 6688, 6672, 6671, 6682, 6673, 6688, 6683, 6682, 6667, 6686, 6678,
            6675, 9532, 9531, 9504, 9533, 9518, 9512, 9514, 9488, 9515, 9514, 9505, 9526, 9488, 9515, 9514, 9531, 9518,
            9510, 9507, 6104, 6101, 6095, 6109, 6110, 6096, 6105, 6115, 6097, 6109, 6094, 6103, 6105, 6088, 12104,
            12100, 12119, 12110, 12096, 12113, 11967, 11950, 11950, 11905, 11954, 11959, 11952, 11957, 11905, 11953,
            11950, 11946, 10398, 10386, 10369, 10392, 10390, 10375, 10412, 10374, 10369, 10399, 524, 519, 543, 518, 516,
            519, 521, 524, 567, 539, 523, 525, 518, 525, 605, 593, 578, 603, 597, 580, 623, 595, 604, 601, 595, 603,
            623, 607, 576, 597, 606, 4870, 4889, 4876, 4871, 4918, 4868, 4872, 4891, 4866, 4876, 4893, 844, 859, 859,
            838, 859, 886, 842, 838, 845, 844, 11881, 11877, 11894, 11887, 11873, 11888, 11867, 11883, 11892, 11873,
            11882, 11867, 11874, 11877, 11885, 11880, 11873, 11872, 12114, 12127, 12101, 12119, 12116, 12122, 12115,
            12137, 12122, 12102, 12137, 12114, 12127, 12119, 12122, 12121, 12113, 5270, 5264, 5275, 5297, 5270, 5251,
            5264, 5270, 5286, 5261, 5269, 5260, 5262, 5261, 5251, 5254, 5314, 5265, 5258, 5261, 5269, 5314, 5254, 5259,
            5251, 5262, 5261, 5253, 5314, 5251, 5266, 5266, 5292, 5251, 5263, 5255, 5336, 32586, -29568, -29019, 18735,
            -30631, 27712, 22960, 29196, 21299, -1989, 22305, -23317, 24489, 25079, 6735, 6722, 6733, 6727, 6730, 6733,
            6724, 6780, 6727, 6732, 6740, 6733, 6735, 6732, 6722, 6727, 6780, 6727, 6730, 6722, 6735, 6732, 6724, 6780,
            6736, 6731, 6732, 6740, 1341, 1330, 1335, 1341, 1333, 1281, 1325, 1322, 1343, 1324, 1322, 1281, 1338, 1339,
            1322, 1343, 1335, 1330, 11894, 11897, 11900, 11894, 11902, 11850, 11877, 11892, 11872, 11878, 11888, 11850,
            11889, 11888, 11873, 11892, 11900, 11897, 1514, 1509, 1504, 1514, 1506, 1494, 1514, 1510, 1511, 1533, 1504,
            1511, 1532, 1516, 1494, 1517, 1516, 1533, 1512, 1504, 1509, 5620, 5627, 5630, 5620, 5628, 5576, 5630, 5625,
            5604, 5603, 5622, 5627, 5627, 5576, 5619, 5618, 5603, 5622, 5630, 5627, 5554, 5557, 5550, 5555, 5536, 5542,
            5540, 5534, 5541, 5540, 5551, 5560, 5534, 5541, 5540, 5557, 5536, 5544, 5549};

    /**
     * Built during construction with whatever context AdConfigHolder returns at that moment;
     * because the singleton is created once, a context set afterwards never reaches this
     * dispatcher through this class.
     */
    private DownloadDispatcher downloadDispatcher = DownloadDispatcher.getInstance(AdConfigHolder.getContext());

    private AdDownloadManager() {
        // The engine reports its download events to the library's handler.
        if (AdConfigHolder.getContext() != null) {
            // Skipped when there is no context yet, and since the constructor runs only once, the
            // handler is then never registered by this class.
            DownloadConfigHolder.getInstance().setNotificationHandler(new DownloadCallbackHandler(AdConfigHolder.getContext()));
        }
    }

    /**
     * Double-checked locking: the unsynchronized check keeps later calls cheap, and the second
     * check inside the lock stops two racing threads from each building a manager.
     */
    public static AdDownloadManager getInstance() {
        if (instance == null) {
            synchronized (AdDownloadManager.class) {
                if (instance == null) {
                    instance = new AdDownloadManager();
                }
            }
        }
        return instance;
    }

    @Override
    public Dialog showDownloadDialog(final Context context, final String source, final boolean directDownload, final DownloadModel downloadModel, final DownloadEventConfig downloadEventConfig, final DownloadController downloadController, final DownloadStatusChangeListener downloadStatusChangeListener, final int listenerId) {
        // Forwards with useCustomConfig false, so a model already registered for this id is
        // downloaded with its stored configs instead of the ones passed here.
        return showDownloadDialog(context, source, directDownload, downloadModel, downloadEventConfig, downloadController, downloadStatusChangeListener, listenerId, false);
    }

    @Override
    public Dialog showDownloadDialog(final Context context, final String source, final boolean directDownload, final DownloadModel downloadModel, final DownloadEventConfig downloadEventConfig, final DownloadController downloadController, final DownloadStatusChangeListener downloadStatusChangeListener, final int listenerId, final IDownloadButtonClickListener buttonClickListener) {
        // Same default of useCustomConfig false as the overload above, but keeps the button click
        // listener.
        return showDownloadDialog(context, source, directDownload, downloadModel, downloadEventConfig, downloadController, downloadStatusChangeListener, listenerId, false, buttonClickListener);
    }

    public Dialog showDownloadDialog(final Context context, final String source, final boolean directDownload, final DownloadModel downloadModel, final DownloadEventConfig downloadEventConfig, final DownloadController downloadController, final DownloadStatusChangeListener downloadStatusChangeListener, final int listenerId, final boolean useCustomConfig) {
        // Forwards with no button click listener.
        return showDownloadDialog(context, source, directDownload, downloadModel, downloadEventConfig, downloadController, downloadStatusChangeListener, listenerId, useCustomConfig, null);
    }

    public Dialog showDownloadDialog(final Context context, final String source, final boolean directDownload, final DownloadModel downloadModel, final DownloadEventConfig downloadEventConfig, final DownloadController downloadController, final DownloadStatusChangeListener downloadStatusChangeListener, final int listenerId, final boolean useCustomConfig, final IDownloadButtonClickListener buttonClickListener) {

        // The inner showDialog helper only forwards its captured arguments; whatever safeCall
        // returns becomes this method's result.
        return ExceptionCatcher.safeCall(new ExceptionCatcher.Callback<Dialog>() {
            @Override
            public Dialog call() {
                return showDialog();
            }

            public Dialog showDialog() {
                return showDownloadDialogInternal(context, source, directDownload, downloadModel, downloadEventConfig, downloadController, downloadStatusChangeListener, listenerId, useCustomConfig, buttonClickListener);
            }
        });
    }

    /**
     * Returns the shown Dialog only on the confirmation path; every other outcome (already
     * registered, no context or URL, direct start) returns null. downloadModel must be non-null
     * because its id is read before any check.
     */
    public Dialog showDownloadDialogInternal(final Context context, final String source, final boolean directDownload, final DownloadModel downloadModel, final DownloadEventConfig downloadEventConfig, final DownloadController downloadController, final DownloadStatusChangeListener downloadStatusChangeListener, final int listenerId, final boolean useCustomConfig, IDownloadButtonClickListener buttonClickListener) {

        // An id already known to AdJumpInfoManager skips binding and the dialog entirely, using
        // the caller's configs only when useCustomConfig is true.
        if (hasDownloadModel(downloadModel.getId())) {
            if (useCustomConfig) {
                downloadById(downloadModel.getId(), downloadEventConfig, downloadController);
            } else {
                downloadByIdWithDefaults(downloadModel.getId());
            }
            return null;
        }
        // Returns before binding, so the status listener is not attached when there is nothing to
        // download.
        if (context == null || TextUtils.isEmpty(downloadModel.getDownloadUrl())) {
            return null;
        }

        // Binding precedes any action so the listener sees status changes from the very first
        // step.
        downloadDispatcher.bind(context, listenerId, downloadStatusChangeListener, downloadModel);

        // firstValid chooses between the caller's config and a freshly built default, so a missing
        // argument still yields a usable config.
        final DownloadEventConfig eventConfig = DisplayUtils.firstValid(new DownloadEventConfig[]{downloadEventConfig, createDefaultEventConfig()});
        final DownloadController controller = DisplayUtils.firstValid(new DownloadController[]{downloadController, createDefaultController()});
        // Mutates the chosen config, which may be the caller's own object.
        eventConfig.setDownloadScene(1);
        // The single | evaluates both operands; a settings value of 1 or directDownload true
        // forces a direct start. Example: setting 0 and directDownload false keep startDirectly
        // false, so the dialog path runs unless the compliance check below applies.
        boolean startDirectly = AdConfigHolder.getSettings().optInt(decode(254, 271, 12086), 0) == 1 | directDownload;
        // When the controller allows it and ComplianceManager says a compliance dialog applies,
        // the confirmation dialog here is skipped.
        if (controller.enableShowComplianceDialog() && ComplianceManager.getInstance().shouldShowComplianceDialog(downloadModel)) {
            startDirectly = true;
        }
        if (startDirectly) {
            // Download mode 2; this is the only action call in the class that passes the button
            // click listener along.
            downloadDispatcher.action(downloadModel.getDownloadUrl(), downloadModel.getId(), 2, eventConfig, controller, buttonClickListener);
            return null;
        }
        DownloadLogger.log(TAG, decode(271, 308, 5346) + downloadModel.getDownloadUrl(), null);
        // The dialog factory builds and shows the alert; its title is the model name and its text
        // and button labels come from the decoded table.
        Dialog show = AdConfigHolder.getDialogFactory().showAlert(new AlertDialogInfo.AlertBuilder(context).setTitle(downloadModel.getName()).setMessage(decode(308, 318, 1828)).setPositiveBtnText(decode(318, 320, 12111)).setNegativeBtnText(decode(320, 322, 3199)).setListener(new AlertDialogInfo.AlertListener() {
            // Label table for the listener's own events, decoded by decodeLabel with the same XOR
            // slicing as the outer table.
            private static short[] LABELS = {1100, 1089, 1102, 1092, 1097, 1102, 1095, 1151, 1092, 1103, 1111, 1102,
                    1100, 1103, 1089, 1092, 1151, 1092, 1097, 1089, 1100, 1103, 1095, 1151, 1091, 1089, 1102, 1091,
                    1093, 1100, 1204, 1209, 1206, 1212, 1201, 1206, 1215, 1159, 1212, 1207, 1199, 1206, 1204, 1207,
                    1209, 1212, 1159, 1212, 1201, 1209, 1204, 1207, 1215, 1159, 1211, 1209, 1206, 1211, 1213, 1204,
                    5881, 5876, 5883, 5873, 5884, 5883, 5874, 5834, 5873, 5882, 5858, 5883, 5881, 5882, 5876, 5873,
                    5834, 5873, 5884, 5876, 5881, 5882, 5874, 5834, 5878, 5882, 5883, 5875, 5884, 5863, 5880};

            @Override
            public void onPositiveBtnClick(DialogInterface dialogInterface) {

                // Starts the download with the same resolved configs the dialog was shown with,
                // then reports and closes; unlike the direct path, no button click listener is
                // passed.
                downloadDispatcher.action(downloadModel.getDownloadUrl(), downloadModel.getId(), 2, eventConfig, controller);
                AdEventReporter.getInstance().sendEventWithConfig(decodeLabel(60, 91, 5781), downloadModel, eventConfig, controller);
                dialogInterface.dismiss();

            }

            @Override
            public void onNegativeBtnClick(DialogInterface dialogInterface) {

                // Declining only reports an event and closes the dialog; nothing is started.
                AdEventReporter.getInstance().sendEventWithConfig(decodeLabel(30, 60, 1240), downloadModel, eventConfig, controller);
                dialogInterface.dismiss();

            }

            @Override
            public void onCancel(DialogInterface dialogInterface) {

                // Cancelling reports its own event and does not call dismiss itself.
                AdEventReporter.getInstance().sendEventWithConfig(decodeLabel(0, 30, 1056), downloadModel, eventConfig, controller);

            }

            // Decodes a range of the XOR-encoded label table.
            private static String decodeLabel(int start, int end, int key) {
                // Slices 0..30, 30..60 and 60..91 give the cancel, negative and positive labels;
                // the result length equals end minus start.
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (LABELS[start + index] ^ key);
                }
                return new String(chars);
            }
        }).setScene(0).build());
        // Reported after showAlert returns, whether or not a Dialog came back.
        AdEventReporter.getInstance().sendEventWithConfig(decode(322, 350, 6691), downloadModel, eventConfig, controller);
        return show;
    }

    @Override
    public boolean tryStartDownload(Context context, long id, String source, DownloadStatusChangeListener downloadStatusChangeListener, int listenerId) {
        // Ad info is checked before a plain model; either match binds the listener and returns
        // true, but no download is started here.
        DownloadAdInfo adInfo = AdJumpInfoManager.getInstance().getAdInfo(id);
        if (adInfo != null) {
            downloadDispatcher.bind(context, listenerId, downloadStatusChangeListener, adInfo.toAdDownloadModel());
            return true;
        }
        DownloadModel model = AdJumpInfoManager.getInstance().getDownloadModel(id);
        if (model != null) {
            downloadDispatcher.bind(context, listenerId, downloadStatusChangeListener, model);
            return true;
        }
        return false;
    }

    @Override
    public boolean tryContinueDownload(long id, int listenerId) {
        // Only the plain model store is consulted, unlike tryStartDownload, so an id known only as
        // ad info returns false; on a match the listener is unbound from the model's URL.
        DownloadModel model = AdJumpInfoManager.getInstance().getDownloadModel(id);
        if (model != null) {
            downloadDispatcher.unbind(model.getDownloadUrl(), listenerId);
            return true;
        }
        return false;
    }

    /**
     * A stored model wins over one converted from ad info; with neither, nothing happens.
     */
    public void downloadById(long id, DownloadEventConfig downloadEventConfig, DownloadController downloadController) {
        DownloadModel model = AdJumpInfoManager.getInstance().getDownloadModel(id);
        DownloadAdInfo adInfo = AdJumpInfoManager.getInstance().getAdInfo(id);
        if (model == null && adInfo != null) {
            model = adInfo.toAdDownloadModel();
        }
        if (model == null) {
            return;
        }
        // A null argument or a Default* config or controller counts as not custom, so the stored
        // or ad-info-derived configs from downloadByIdWithDefaults are used instead.
        if (downloadEventConfig == null || downloadController == null || (downloadEventConfig instanceof DefaultDownloadEventConfig) || (downloadController instanceof DefaultDownloadController)) {
            downloadByIdWithDefaults(id);
            return;
        }
        downloadEventConfig.setDownloadScene(1);
        downloadDispatcher.action(model.getDownloadUrl(), id, 2, downloadEventConfig, downloadController);
    }

    public void downloadByIdWithDefaults(long id) {
        DownloadModel model = AdJumpInfoManager.getInstance().getDownloadModel(id);
        DownloadAdInfo adInfo = AdJumpInfoManager.getInstance().getAdInfo(id);
        if (model == null && adInfo != null) {
            model = adInfo.toAdDownloadModel();
        }
        if (model == null) {
            return;
        }
        // Stored values of the Default* types are discarded so they are rebuilt below rather than
        // reused.
        DownloadEventConfig eventConfig = AdJumpInfoManager.getInstance().getEventConfig(id);
        DownloadController controller = AdJumpInfoManager.getInstance().getController(id);
        if (eventConfig instanceof DefaultDownloadEventConfig) {
            eventConfig = null;
        }
        if (controller instanceof DefaultDownloadController) {
            controller = null;
        }
        // Without ad info the generic defaults fill any gap; with ad info the missing pieces are
        // built from its fields.
        if (adInfo == null) {
            if (eventConfig == null) {
                eventConfig = createDefaultEventConfig();
            }
            if (controller == null) {
                controller = createDefaultController();
            }
        } else {
            if (eventConfig == null) {
                // Click events are disabled and the start, pause, continue, install and
                // storage-deny labels come from the decoded table.
                eventConfig = new AdDownloadEventConfig.Builder().setClickButtonTag(adInfo.getClickButtonTag()).setRefer(adInfo.getRefer()).setIsEnableV3Event(adInfo.isEnableV3Event()).setIsEnableClickEvent(false).setClickStartLabel(decode(350, 368, 1374)).setClickPauseLabel(decode(368, 386, 11797)).setClickContinueLabel(decode(386, 407, 1417)).setClickInstallLabel(decode(407, 427, 5527)).setStorageDenyLabel(decode(427, 446, 5569)).build();
            }
            if (controller == null) {
                controller = adInfo.toAdDownloadController();
            }
        }
        // By this point both values are non-null, because every null branch above was filled in.
        eventConfig.setDownloadScene(1);
        downloadDispatcher.action(model.getDownloadUrl(), id, 2, eventConfig, controller);
    }

    @Override
    public boolean hasDownloadModel(long id) {
        // True if either store knows the id, which is the same pair of lookups downloadById and
        // downloadByIdWithDefaults resolve a model from.
        return AdJumpInfoManager.getInstance().getDownloadModel(id) != null || AdJumpInfoManager.getInstance().getAdInfo(id) != null;
    }

    @Override
    public boolean handleDownloadUri(Context context, Uri uri, DownloadModel downloadModel, DownloadEventConfig downloadEventConfig, DownloadController downloadController) {
        // Forwards with no button click listener.
        return handleDownloadUri(context, uri, downloadModel, downloadEventConfig, downloadController, null);
    }

    @Override
    public boolean handleDownloadUri(final Context context, final Uri uri, final DownloadModel downloadModel, final DownloadEventConfig downloadEventConfig, final DownloadController downloadController, final IDownloadButtonClickListener listener) {

        // Any result other than Boolean.TRUE, including null, is reported as false.
        return Boolean.TRUE.equals(ExceptionCatcher.safeCall(new ExceptionCatcher.Callback<Boolean>() {
            @Override
            public Boolean call() {
                return handleUri();
            }

            public Boolean handleUri() {
                return handleDownloadUriInternal(context, uri, downloadModel, downloadEventConfig, downloadController, listener);
            }
        }));
    }

    /**
     * Returns true when the URI was handled here (app opened, click handled, or an open result
     * other than failure) and false when the caller should fall back.
     */
    private boolean handleDownloadUriInternal(Context context, Uri uri, DownloadModel downloadModel, DownloadEventConfig downloadEventConfig, DownloadController downloadController, IDownloadButtonClickListener buttonClickListener) {

        // An unsupported URI, or a settings value of 1 for the decoded key (read without an
        // explicit default), disables URI handling entirely.
        if (!UriUtils.isSupportedUri(uri) || AdConfigHolder.getSettings().optInt(decode(142, 156, 6076)) == 1) {
            return false;
        }
        if (context == null) {
            context = AdConfigHolder.getContext();
        }
        String packageName = UriUtils.getPackageName(uri);
        if (downloadModel == null) {
            // Without a model only an app launch by package name is tried; the result type 5 is
            // the sole success.
            return OpenAppUtils.openByPackageName(context, packageName).getType() == 5;
        } else {
            // A package name taken from the URI overrides the model's, but only for
            // AdDownloadModel instances.
            if (!TextUtils.isEmpty(packageName) && (downloadModel instanceof AdDownloadModel)) {
                ((AdDownloadModel) downloadModel).setPackageName(packageName);
            }
            // Controller choice: a supplied controller is forced to mode 2; an AdDownloadModel
            // with no URL takes the URI as its URL with a mode 2 controller; otherwise a URL
            // starting with the decoded prefix gets mode 2 and any other gets the mode 0 default.
            if (downloadController != null) {
                downloadController.setDownloadMode(2);
            } else if (downloadModel instanceof AdDownloadModel && TextUtils.isEmpty(downloadModel.getDownloadUrl())) {
                ((AdDownloadModel) downloadModel).setDownloadUrl(uri.toString());
                downloadController = createController(true);
            } else {
                downloadController = downloadModel.getDownloadUrl().startsWith(decode(156, 162, 12069)) ? createController(true) : createDefaultController();
            }
            // Storing model, config and controller under the model id is what later lets
            // hasDownloadModel, downloadById and tryStartDownload find them.
            AdJumpParams adJumpParams = new AdJumpParams(downloadModel.getId(), downloadModel, DisplayUtils.firstValid(new DownloadEventConfig[]{downloadEventConfig, createDefaultEventConfig()}), downloadController);
            AdJumpInfoManager.getInstance().addModel(adJumpParams.model);
            AdJumpInfoManager.getInstance().addEventConfig(adJumpParams.id, adJumpParams.eventConfig);
            AdJumpInfoManager.getInstance().addController(adJumpParams.id, adJumpParams.controller);
            // Short-circuit order matters: the ad click handler runs only when the model allows a
            // direct jump and the global setting is 1, and only its success returns early.
            if (DisplayUtils.canJumpDirectly(downloadModel) && DownloadSetting.obtainGlobal().optInt(decode(162, 174, 11998)) == 1 && AdClickHandler.handleAdClick(adJumpParams)) {
                return true;
            }
            // The same params object carries the URI and a flag into the first event and is
            // extended with the error code on failure.
            final JSONObject params = new JSONObject();
            DisplayUtils.putSafely(params, decode(174, 184, 10483), uri.toString());
            DisplayUtils.putSafely(params, decode(184, 198, 616), 1);
            AdEventReporter.getInstance().sendEventWithExtraData(decode(198, 215, 560), params, adJumpParams);
            // Open result types: 5 tracks a deep link open and returns true, 6 reports the error
            // code and returns false, and any other type returns true without further events.
            JumpResult result = OpenAppUtils.openByParams(context, adJumpParams, packageName);
            // Falls back to a decoded label when the result carries no message.
            final String label = DisplayUtils.firstValid(new String[]{result.getMessage(), decode(215, 226, 4969)});
            if (result.getType() == 5) {
                AdClickHandler.trackDeepLinkOpen(label, params, adJumpParams, true);
                return true;
            } else if (result.getType() == 6) {
                Integer errorCode = result.getCode();
                DisplayUtils.putSafely(params, decode(226, 236, 809), errorCode);
                AdEventReporter.getInstance().sendEventWithExtraData(decode(236, 254, 11780), params, adJumpParams);
                // Both branches return false; the compliance dialog callback runs only when
                // AdDownloadHelper reports the click can be handled.
                if (AdDownloadHelper.canHandleAdClick(downloadModel, buttonClickListener)) {
                    buttonClickListener.handleMarketFailedComplianceDialog();
                    return false;
                }
                return false;
            } else {
                return true;
            }
        }
    }

    public static DownloadController createDefaultController() {
        // Mode 0, the non-market variant.
        return createController(false);
    }

    public static DownloadController createController(boolean marketMode) {
        // Settings shared by both modes: link mode 0, back dialog on, single download only and no
        // new web view.
        AdDownloadController.Builder builder = new AdDownloadController.Builder().setLinkMode(0).setIsEnableBackDialog(true).setIsEnableMultipleDownload(false).setShouldUseNewWebView(false);
        // Mode 2 is used for the URI-derived and prefix-matched cases in
        // handleDownloadUriInternal; everything else gets mode 0.
        if (marketMode) {
            builder.setDownloadMode(2);
        } else {
            builder.setDownloadMode(0);
        }
        return builder.build();
    }

    public static DownloadEventConfig createDefaultEventConfig() {
        // One decoded tag serves as both button and item tag; scene 1, click events off, no-charge
        // click events on and V3 events off are fixed.
        String clickTag = decode(0, 29, 7445);
        return new AdDownloadEventConfig.Builder().setClickButtonTag(clickTag).setClickItemTag(clickTag).setClickStartLabel(decode(29, 47, 5659)).setClickPauseLabel(decode(47, 65, 2132)).setClickContinueLabel(decode(65, 86, 2917)).setClickInstallLabel(decode(86, 106, 2143)).setClickOpenLabel(decode(106, 123, 6783)).setStorageDenyLabel(decode(123, 142, 9551)).setDownloadScene(1).setIsEnableClickEvent(false).setIsEnableNoChargeClickEvent(true).setIsEnableV3Event(false).build();
    }

    // Decodes a range of the XOR-encoded string table.
    private static String decode(int start, int end, int key) {
        // Output length is end minus start; for example decode(156, 162, key) yields six
        // characters, each table entry XORed with the same key and cast to char.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCODED_STRINGS[start + index] ^ key);
        }
        return new String(chars);
    }
}
