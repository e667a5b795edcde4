/*
 * Keeps one mutable record of an ad-driven app download. The constructor copies identity, URLs and
 * app data from a DownloadModel, event tags from a DownloadEventConfig, and behaviour switches
 * from a DownloadController, then stamps the start and end times with one clock reading. Over the
 * download's life other code updates the record through plain setters, the two synchronized
 * counters and the public AtomicBoolean flags. toJson and fromJson carry most fields to and from a
 * JSONObject whose keys decode builds at run time from a static short table. The toAd* methods
 * rebuild fresh model, event-config and controller objects from the stored values. Only the
 * counter increments and the atomic flags are guarded; every other field is read and written
 * without locking.
 */
package com.ss.android.downloadad.api.task;

import com.ss.android.download.api.download.DownloadController;
import com.ss.android.download.api.download.DownloadEventConfig;
import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.download.api.model.DeepLink;
import com.ss.android.download.api.utils.JsonUtils;
import com.ss.android.downloadad.api.download.AdDownloadController;
import com.ss.android.downloadad.api.download.AdDownloadEventConfig;
import com.ss.android.downloadad.api.download.AdDownloadModel;
import com.ss.android.downloadlib.addownload.AdConfigHolder;

import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several interface getters below return fixed null, -1 or 0 values instead of stored data, so
 * callers of those must cope with null.
 */
public class DownloadAdInfo implements AdDownloadInfo {

    /**
     * Starts at 1 for records from either constructor, since neither constructor writes it.
     * fromJson replaces it with optInt's 0 when its key is missing, so a restored record can hold
     * 0 where a new one holds 1.
     */
    private int mode = 1;
    private long adId;
    private String logExtra;
    private boolean ad = true;
    private JSONObject extraJson;
    private long extraValue;
    private String packageName;
    private long lastTime;
    private long interval;
    private int progress;
    private int retryCount;
    private String extraTag;
    private String extraParams;
    /**
     * Default false; the public constructor overwrites it from the controller, and fromJson
     * overwrites it from optBoolean, which also gives false for a missing key.
     */
    private boolean enableBackDialog = false;
    private long openTime;
    private long clickTime;
    private String downloadUrl;
    private String openUrl;
    private String webUrl;
    /**
     * Doubles as the download id and notification id: getDownloadId, setDownloadId and
     * getNotificationId all use this field, so setting a download id also changes what
     * getCardPosition returns.
     */
    private int cardPosition;
    private boolean enableV3Event;
    private int sourceType;
    private int modelType;
    private String appName;
    private String appIcon;
    private String mimeType;
    private int versionCode;
    private String versionName;
    private boolean retryable;
    private String clickButtonTag;
    private String refer;
    private int linkMode;
    private int downloadMode;
    /**
     * Set to the construction time by the public constructors. setStartTime keeps only positive
     * values, so a record from fromJson stays at 0 when the stored value is not positive.
     */
    private long startTime;
    /**
     * Equal to startTime right after construction. Zero is treated as unset by getEndTime and
     * toJson, which both fall back to startTime.
     */
    private long endTime;
    private int clickCount;
    private int showCount;
    private boolean showDialog;
    private boolean reEntered;
    private boolean jumped = false;
    private boolean shouldPatch = false;
    /**
     * Both default true. The constructor overwrites enableNewActivity from the controller but
     * never touches enableInterceptor, which stays true until setEnableInterceptor or fromJson
     * changes it.
     */
    private boolean enableNewActivity = true;
    private boolean enableInterceptor = true;
    private boolean needRetry;
    private boolean hasOpened;
    private boolean autoDownloadOnCardShow;
    /**
     * Protected, default true and overwritten by the constructor. toJson stores these as 1 or 0,
     * and fromJson restores true when the key is missing.
     */
    protected boolean enableAH = true;
    protected boolean enableAM = true;
    private int openMode = 1;
    /**
     * Default true, so a record from the private constructor allows the dialog unless fromJson
     * reads false; fromJson also passes true as its fallback.
     */
    private boolean enableComplianceDialog = true;
    /**
     * Stays -1 until setPreloadTime is called. toJson does not write it, so a record rebuilt by
     * fromJson reads -1 again.
     */
    private long preloadTime = -1;
    private String taskKey;
    private boolean landing;
    private boolean finished;
    private boolean invalid;
    private boolean paused;
    private boolean installed;
    private boolean installGuideEnabled;
    private int status;
    private long timeStamp;
    private int source;
    private int jumpMode;
    /**
     * transient keeps it out of Java serialization. toJson does not write it either, so a record
     * restored by fromJson starts with false.
     */
    private transient boolean eventSent;
    /**
     * Public final flags that callers change atomically without the object lock. toJson stores
     * their current values, and fromJson sets them back in place.
     */
    public final AtomicBoolean downloadStarted = new AtomicBoolean(false);
    public final AtomicBoolean installFinished = new AtomicBoolean(false);

    public DownloadAdInfo(DownloadModel model, DownloadEventConfig eventConfig,
            DownloadController downloadController){
        // Delegates with a card position of 0, so getDownloadId and getNotificationId return 0
        // until setDownloadId or setCardPosition is called.
        this(model, eventConfig, downloadController, 0);
    }

    /**
     * All three arguments are dereferenced without null checks, so each must be non-null or a
     * NullPointerException escapes the constructor.
     */
    public DownloadAdInfo(DownloadModel model, DownloadEventConfig eventConfig,
                          DownloadController downloadController, int cardPosition) {
        adId = model.getId();
        extraValue = model.getExtraValue();
        logExtra = model.getLogExtra();
        packageName = model.getPackageName();
        extraJson = model.getExtra();
        ad = model.isAd();
        versionCode = model.getVersionCode();
        versionName = model.getVersionName();
        downloadUrl = model.getDownloadUrl();
        // Without a deep link, openUrl and webUrl stay null; toAdDownloadModel later passes those
        // nulls into a new DeepLink.
        if (model.getDeepLink() != null){
            openUrl = model.getDeepLink().getOpenUrl();
            webUrl = model.getDeepLink().getWebUrl();
        }
        modelType = model.getModelType();
        appName = model.getName();
        appIcon = model.getAppIcon();
        mimeType = model.getMimeType();
        // The event tags and controller switches read here are the values toAdDownloadEventConfig
        // and toAdDownloadController later hand back.
        clickButtonTag = eventConfig.getClickButtonTag();
        refer = eventConfig.getRefer();
        enableV3Event = eventConfig.isEnableV3Event();
        enableBackDialog = downloadController.isEnableBackDialog();
        linkMode = downloadController.getLinkMode();
        downloadMode = downloadController.getDownloadMode();
        enableComplianceDialog = downloadController.enableShowComplianceDialog();
        autoDownloadOnCardShow = downloadController.isAutoDownloadOnCardShow();
        enableNewActivity = downloadController.enableNewActivity();
        enableAH = downloadController.enableAH();
        enableAM = downloadController.enableAM();
        this.cardPosition = cardPosition;
        // startTime and endTime share one clock reading, so getEndTime equals getStartTime until
        // setEndTime moves it.
        startTime = System.currentTimeMillis();
        endTime = startTime;
        shouldPatch = model.shouldDownloadWithPatchApply();
        // Only an AdDownloadModel carries a task key; for any other model taskKey stays null here.
        if (model instanceof AdDownloadModel) {
            taskKey = ((AdDownloadModel) model).getTaskKey();
        }
    }

    public int getClickCount() {
        return clickCount;
    }

    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }

    /**
     * Increments under the instance lock so concurrent clicks are not lost; two threads each
     * incrementing from 3 always leave 5. setClickCount and getClickCount do not take the lock, so
     * a set racing an increment may land either before or after it.
     */
    public void incrementClickCount() {
        synchronized (this) {
            clickCount++;
        }
    }

    public int getShowCount() {
        return showCount;
    }

    public void setShowCount(int showCount) {
        this.showCount = showCount;
    }

    /**
     * Same locking as incrementClickCount; setShowCount writes without the lock.
     */
    public void incrementShowCount() {
        synchronized (this) {
            showCount++;
        }
    }

    // Falls back to the start time while no end time has been set
    public long getEndTime() {
        // Example: endTime 0 with startTime 1700 returns 1700, while endTime 1800 returns 1800.
        return endTime == 0 ? startTime : endTime;
    }

    public void setEndTime(long endTime) {
        // Accepts any value, including 0, which getEndTime and toJson then replace with startTime.
        this.endTime = endTime;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getExtraTag() {
        return extraTag;
    }

    public void setExtraTag(String extraTag) {
        this.extraTag = extraTag;
    }

    @Override
    public long getAdId() {
        return adId;
    }

    public void setAdId(long adId) {
        this.adId = adId;
    }

    @Override
    public long getExtraValue() {
        return extraValue;
    }

    public void setExtraValue2(long extraValue) {
        this.extraValue = extraValue;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        // Zero and negative values are ignored, so setStartTime(0) after construction keeps the
        // clock reading. setTimestamp passes through this same check.
        if (startTime > 0) {
            this.startTime = startTime;
        }
    }

    @Override
    public List<String> getTrackUrls() {
        // Always null here; callers must check before iterating.
        return null;
    }

    @Override
    public int getDownloadScene() {
        // A fixed -1 for every record, whatever the download.
        return -1;
    }

    @Override
    public String getLogExtra() {
        return logExtra;
    }

    public void setLogExtra(String logExtra) {
        this.logExtra = logExtra;
    }

    @Override
    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }

    /**
     * getAdExtraJson, getAdExtra, getExtraObject and getDownloadSettings all return null. The
     * stored extra JSON is reachable only through getExtra, getExtras and getExtraJson.
     */
    @Override
    public JSONObject getAdExtraJson() {
        return null;
    }

    @Override
    public JSONObject getAdExtra() {
        return null;
    }

    @Override
    public Object getExtraObject() {
        return null;
    }

    @Override
    public JSONObject getDownloadSettings() {
        return null;
    }

    @Override
    public JSONObject getExtra() {
        // Returns the stored object itself, not a copy. Edits made by the caller change what
        // toJson and toAdDownloadModel later use.
        return extraJson;
    }

    public void setExtraJson(JSONObject extraJson) {
        this.extraJson = extraJson;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setCardPosition(int cardPosition) {
        this.cardPosition = cardPosition;
    }

    @Override
    public int getCardPosition() {
        return cardPosition;
    }

    public void setEnableV3Event(boolean enableV3Event) {
        this.enableV3Event = enableV3Event;
    }

    @Override
    public boolean isEnableV3Event() {
        return enableV3Event;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setOpenMode(int openMode) {
        this.openMode = openMode;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    @Override
    public int getOpenMode() {
        return openMode;
    }

    public void setEnableBackDialog(boolean enableBackDialog) {
        this.enableBackDialog = enableBackDialog;
    }

    public boolean isEnableBackDialog() {
        return enableBackDialog;
    }

    public void setClickButtonTag(String clickButtonTag) {
        this.clickButtonTag = clickButtonTag;
    }

    @Override
    public String getClickButtonTag() {
        return clickButtonTag;
    }

    public void setRefer(String refer) {
        this.refer = refer;
    }

    @Override
    public String getRefer() {
        return refer;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @Override
    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setOpenUrl(String openUrl) {
        this.openUrl = openUrl;
    }

    @Override
    public String getOpenUrl() {
        return openUrl;
    }

    public void setPreloadTime(long preloadTime) {
        this.preloadTime = preloadTime;
    }

    public long getPreloadTime() {
        return preloadTime;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    public void setLinkMode(int linkMode) {
        this.linkMode = linkMode;
    }

    public int getLinkMode() {
        return linkMode;
    }

    public void setDownloadMode(int downloadMode) {
        this.downloadMode = downloadMode;
    }

    public void setModelType(int modelType) {
        this.modelType = modelType;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public String getExtraParams() {
        return extraParams;
    }

    public void setExtraParams(String extraParams) {
        this.extraParams = extraParams;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isHasOpened() {
        return hasOpened;
    }

    public void setHasOpened(boolean hasOpened) {
        this.hasOpened = hasOpened;
    }

    public boolean isNeedRetry() {
        return needRetry;
    }

    public void setNeedRetry(boolean needRetry) {
        this.needRetry = needRetry;
    }

    public long getClickTime() {
        return clickTime;
    }

    public void setClickTime(long clickTime) {
        this.clickTime = clickTime;
    }

    public long getOpenTime() {
        return openTime;
    }

    public void setOpenTime(long openTime) {
        this.openTime = openTime;
    }

    public boolean isJumped() {
        return jumped;
    }

    public void setJumped(boolean jumped) {
        this.jumped = jumped;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isShouldPatch() {
        return shouldPatch;
    }

    public void setShouldPatch(boolean shouldPatch) {
        this.shouldPatch = shouldPatch;
    }

    public boolean isEventSent() {
        return eventSent;
    }

    public void setEventSent(boolean eventSent) {
        this.eventSent = eventSent;
    }

    public boolean isShowDialog() {
        return showDialog;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    public boolean isLanding() {
        return landing;
    }

    public void setLanding(boolean landing) {
        this.landing = landing;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public boolean isReEntered() {
        return reEntered;
    }

    public void setReEntered(boolean reEntered) {
        this.reEntered = reEntered;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }

    public void setEnableComplianceDialog(boolean enableComplianceDialog) {
        this.enableComplianceDialog = enableComplianceDialog;
    }

    public void setAutoDownloadOnCardShow(boolean autoDownloadOnCardShow) {
        this.autoDownloadOnCardShow = autoDownloadOnCardShow;
    }

    @Override
    public boolean isEnableNewActivity() {
        return enableNewActivity;
    }

    public void setEnableNewActivity(boolean enableNewActivity) {
        this.enableNewActivity = enableNewActivity;
    }

    public void setEnableInterceptor(boolean enableInterceptor) {
        this.enableInterceptor = enableInterceptor;
    }

    public void setEnableAH(boolean enableAH) {
        this.enableAH = enableAH;
    }

    public void setEnableAM(boolean enableAM) {
        this.enableAM = enableAM;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /** The engine's download id, given as the fourth constructor argument. */
    @Override
    public int getDownloadId() {
        return cardPosition;
    }

    /**
     * Writes the same field as setCardPosition, so the card position and download id can never
     * differ.
     */
    public void setDownloadId(int downloadId) {
        this.cardPosition = downloadId;
    }

    /**
     * Always the same value as getDownloadId and getCardPosition.
     */
    public int getNotificationId() {
        return cardPosition;
    }

    public long getExtValue() {
        // Alias that reads through getExtraValue.
        return getExtraValue();
    }

    public void setExtraValue(long extraValue) {
        // Alias of setExtraValue2, which does the actual write.
        setExtraValue2(extraValue);
    }

    public void setTimestamp(long startTime) {
        // Routes through setStartTime, so non-positive timestamps are dropped.
        setStartTime(startTime);
    }

    public void setFinishTimestamp(long endTime) {
        // Unlike setTimestamp this accepts any value; a 0 here makes getEndTime fall back to
        // startTime.
        setEndTime(endTime);
    }

    public void setStopTime(long stopTime) {
        // Writes lastTime, which toJson serializes and fromJson restores.
        setLastTime(stopTime);
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setJumpMode(int jumpMode) {
        this.jumpMode = jumpMode;
    }

    @Override
    public JSONObject getExtras() {
        // getExtras, getExtraJson and getExtra all hand back the same extraJson reference.
        return extraJson;
    }

    @Override
    public JSONObject getExtraJson() {
        return extraJson;
    }

    /** The log extra string as JSON; null when it is not JSON. */
    @Override
    public JSONObject getLogJson() {
        try {
            // TextUtils.isEmpty covers null and empty strings before any parse. Each call parses
            // anew, so the returned object is independent of logExtra, and editing it does not
            // change the stored string.
            return TextUtils.isEmpty(logExtra) ? null : new JSONObject(logExtra);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public int getExtraType() {
        // Fixed at 0 for every record.
        return 0;
    }

    @Override
    public int getDownloadMode() {
        return downloadMode;
    }

    @Override
    public int getModelType() {
        return modelType;
    }

    @Override
    public boolean isEnableInterceptor() {
        return enableInterceptor;
    }

    @Override
    public boolean isInstallGuideEnabled() {
        return installGuideEnabled;
    }

    /** A record is valid until it is marked invalid. */
    @Override
    public boolean isValid() {
        return !invalid;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public void setTaskKey(String taskKey) {
        this.taskKey = taskKey;
    }

    public JSONObject toJson() {
        // Builds a fresh object on each call. Every key comes from decode over a slice between
        // indices 732 and 1462 of encodedData, and each slice has its own XOR key.
        JSONObject jsonObject = new JSONObject();
        // All puts share one try block. If one throws, the remaining keys are skipped, and the
        // partly filled object is still returned after the report.
        try {
            jsonObject.put(decode(732,735,4882), adId);
            jsonObject.put(decode(735,744,7470), extraValue);
            jsonObject.put(decode(744,753,1396), logExtra);
            jsonObject.put(decode(753,768,5507), mode);
            jsonObject.put(decode(768,780,10834), packageName);
            jsonObject.put(decode(780,785,4810), ad);
            jsonObject.put(decode(785,795,2737), startTime);
            jsonObject.put(decode(795,802,2641), extraJson);
            jsonObject.put(decode(802,814,4244), versionCode);
            jsonObject.put(decode(814,826,7071), versionName);
            jsonObject.put(decode(826,837,1226), cardPosition);
            jsonObject.put(decode(837,847,7093), enableV3Event);
            jsonObject.put(decode(847,853,751), sourceType);
            jsonObject.put(decode(853,862,8127), clickButtonTag);
            jsonObject.put(decode(862,873,10785), refer);
            jsonObject.put(decode(873,885,1205), downloadUrl);
            jsonObject.put(decode(885,902,5710), enableBackDialog);
            // Snapshots of the atomic flags at this moment; later changes to the flags do not
            // reach the returned object.
            jsonObject.put(decode(902,922,6135), downloadStarted.get());
            jsonObject.put(decode(922,950,11854), installFinished.get());
            jsonObject.put(decode(950,968,6279), retryCount);
            jsonObject.put(decode(968,985,11279), extraTag);
            jsonObject.put(decode(985,993,5595),  openUrl);
            jsonObject.put(decode(993,1002,3427), linkMode);
            jsonObject.put(decode(1002,1015,2782), downloadMode);
            jsonObject.put(decode(1015,1025,1517), modelType);
            jsonObject.put(decode(1025,1033,4504), appName);
            jsonObject.put(decode(1033,1041,5661), appIcon);
            jsonObject.put(decode(1041,1061,10793), clickCount);
            // Uses the same fallback as getEndTime. A record whose endTime is 0 stores its
            // startTime here, so fromJson restores a non-zero end time whenever startTime was
            // non-zero.
            jsonObject.put(decode(1061,1086,7409), endTime == 0 ? startTime : endTime);
            jsonObject.put(decode(1086,1102,12060), showCount);
            jsonObject.put(decode(1102,1118,1616), lastTime);
            jsonObject.put(decode(1118,1136,4523), interval);
            jsonObject.put(decode(1136,1158,7150), progress);
            jsonObject.put(decode(1158,1175,6991), jumped);
            jsonObject.put(decode(1175,1190,3514), mimeType);
            jsonObject.put(decode(1190,1210,3150), shouldPatch);
            jsonObject.put(decode(1210,1230,2997), extraParams);
            jsonObject.put(decode(1230,1247,8170), clickTime);
            jsonObject.put(decode(1247,1264,5546), openTime);
            jsonObject.put(decode(1264,1286,1225), hasOpened);
            jsonObject.put(decode(1286,1296,3761), openMode);
            jsonObject.put(decode(1296,1302,609), webUrl);
            jsonObject.put(decode(1302,1328,4479), enableComplianceDialog);
            jsonObject.put(decode(1328,1352,2040), autoDownloadOnCardShow);
            // These four booleans are stored as 1 or 0 integers. fromJson turns 1 back into true
            // and treats a missing key as 1.
            jsonObject.put(decode(1352,1371,6539), enableNewActivity ? 1 : 0);
            jsonObject.put(decode(1371,1383,12009), enableInterceptor ? 1 : 0);
            jsonObject.put(decode(1383,1392,7415), enableAH ? 1 : 0);
            jsonObject.put(decode(1392,1401,7424), enableAM ? 1 : 0);
            // putOpt adds the pair only when key and value are non-null; the boxed boolean is
            // never null, so this acts like put.
            jsonObject.putOpt(decode(1401,1428,7394), finished);
            jsonObject.put(decode(1428,1436,3670), taskKey);
        } catch (Exception e) {
            // Failures go to the exception reporter held by AdConfigHolder instead of propagating,
            // together with a message string built by decode.
            AdConfigHolder.getExceptionReporter().reportThrowable(e, decode(1436,1462,2311));
        }
        return jsonObject;
    }

    public static DownloadAdInfo fromJson(JSONObject jsonObject) {
        // A null input gives null, not an empty record.
        if (jsonObject == null) {
            return null;
        }
        // The private constructor runs only the field initializers. Fields not read below keep
        // values such as preloadTime -1, and startTime begins at 0 instead of a clock reading.
        DownloadAdInfo info = new DownloadAdInfo();
        // Keys are decoded from slices between indices 0 and 732. One try wraps every read, so an
        // exception leaves the later fields at their defaults and the partial record is still
        // returned.
        try {
            info.setAdId(JsonUtils.getLong(jsonObject,decode(0,3,5552)));
            info.setExtraValue2(JsonUtils.getLong(jsonObject,decode(3,12,4642)));
            // optString gives an empty string for a missing key, so a missing log extra comes back
            // as empty, and getLogJson then maps it to null.
            info.setLogExtra(jsonObject.optString(decode(12,21,10366)));
            info.setMode(jsonObject.optInt(decode(21,36,11317)));
            info.setPackageName(jsonObject.optString(decode(36,48,12098)));
            // The explicit true fallback keeps a record without this key counted as an ad,
            // matching the field initializer.
            info.setAd(jsonObject.optBoolean(decode(48,53,3941), true));
            // Passes through setStartTime, so a zero or negative stored value leaves startTime at
            // 0.
            info.setStartTime(JsonUtils.getLong(jsonObject,decode(53,63,5725)));
            info.setVersionCode(jsonObject.optInt(decode(63,75,6340)));
            info.setVersionName(jsonObject.optString(decode(75,87,4476)));
            info.setCardPosition(jsonObject.optInt(decode(87,98,6385)));
            info.setEnableV3Event(jsonObject.optBoolean(decode(98,108,5324)));
            info.setSourceType(jsonObject.optInt(decode(108,114,576)));
            info.setClickButtonTag(jsonObject.optString(decode(114,123,3831)));
            info.setRefer(jsonObject.optString(decode(123,134,1361)));
            info.setDownloadUrl(jsonObject.optString(decode(134,146,6664)));
            info.setEnableBackDialog(jsonObject.optBoolean(decode(146,163,5435)));
            // Restores the atomic flags in place; the final field references themselves are never
            // replaced.
            info.downloadStarted.set(jsonObject.optBoolean(decode(163,183,4821)));
            info.installFinished.set(jsonObject.optBoolean(decode(183,211,843)));
            info.setRetryCount(jsonObject.optInt(decode(211,229,6242)));
            info.setExtraTag(jsonObject.optString(decode(229,246,6616)));
            info.setOpenUrl(jsonObject.optString(decode(246,254,4636)));
            info.setLinkMode(jsonObject.optInt(decode(254,263,921)));
            info.setDownloadMode(jsonObject.optInt(decode(263,276,10570)));
            info.setModelType(jsonObject.optInt(decode(276,286,593)));
            info.setAppName(jsonObject.optString(decode(286,294,12217)));
            info.setAppIcon(jsonObject.optString(decode(294,302,7455)));
            // A missing count restores as 0.
            info.setClickCount(jsonObject.optInt(decode(302,322,2764), 0));
            info.setEndTime(JsonUtils.getLong(jsonObject, decode(322,347,823)));
            info.setShowCount(jsonObject.optInt(decode(347,363,7970)));
            info.setLastTime(JsonUtils.getLong(jsonObject,decode(363,379,3988)));
            info.setInterval(JsonUtils.getLong(jsonObject,decode(379,397,11711)));
            info.setProgress(jsonObject.optInt(decode(397,419,6139)));
            info.setExtraParams(jsonObject.optString(decode(419,439,2383)));
            info.setOpenTime(jsonObject.optLong(decode(439,456,335)));
            info.setClickTime(jsonObject.optLong(decode(456,473,6646)));
            info.setJumped(jsonObject.optBoolean(decode(473,490,6769)));
            info.setMimeType(jsonObject.optString(decode(490,505,1525)));
            info.setShouldPatch(jsonObject.optBoolean(decode(505,525,11067)));
            info.setHasOpened(jsonObject.optBoolean(decode(525,547,1570)));
            // A missing key restores the initializer's 1 rather than optInt's usual 0.
            info.setOpenMode(jsonObject.optInt(decode(547,557,3456),1));
            info.setWebUrl(jsonObject.optString(decode(557,563,11250)));
            // The true fallback keeps the compliance dialog enabled for data written without this
            // key.
            info.setEnableComplianceDialog(jsonObject.optBoolean(decode(563,589,2519), true));
            info.setAutoDownloadOnCardShow(jsonObject.optBoolean(decode(589,613,671)));
            // Example: a stored 1 gives true, a stored 0 or 2 gives false, and a missing key falls
            // back to 1 and gives true.
            info.setEnableNewActivity(jsonObject.optInt(decode(613,632,4339),1) == 1);
            info.setEnableInterceptor(jsonObject.optInt(decode(632,644,3738),1) == 1);
            info.setEnableAH(jsonObject.optInt(decode(644,653,976),1) == 1);
            info.setEnableAM(jsonObject.optInt(decode(653,662,11054),1) == 1);
            // optJSONObject gives null when the key is absent or holds a non-object, so getExtra
            // can return null afterwards.
            info.setExtraJson(jsonObject.optJSONObject(decode(662,669,11441)));
            info.setFinished(jsonObject.optBoolean(decode(669,696,3155)));
            // A missing task key becomes an empty string, whereas the public constructor leaves it
            // null for models that are not AdDownloadModel.
            info.setTaskKey(jsonObject.optString(decode(696,704,11128)));
        } catch (Exception e) {
            // Read failures are reported the same way as in toJson and never reach the caller.
            AdConfigHolder.getExceptionReporter().reportThrowable(e, decode(704,732,11907));
        }
        return info;
    }

    @Override
    public DownloadModel toDownloadModel() {
        // These three calls each build a new object from the current fields, so later setter calls
        // do not reach objects already built.
        return toAdDownloadModel();
    }

    @Override
    public DownloadEventConfig toDownloadEventConfig() {
        return toAdDownloadEventConfig();
    }

    @Override
    public DownloadController toDownloadController() {
        return toAdDownloadController();
    }

    public AdDownloadModel toAdDownloadModel() {
        // A new DeepLink is always handed to the builder from openUrl and webUrl, even when both
        // are null. shouldPatch, cardPosition and the counters are not part of the rebuilt model.
        return new AdDownloadModel.Builder()
                .setAdId(adId)
                .setExtraValue(extraValue)
                .setLogExtra(logExtra)
                .setPackageName(packageName)
                .setExtra(extraJson)
                .setIsAd(ad)
                .setVersionCode(versionCode)
                .setVersionName(versionName)
                .setDownloadUrl(downloadUrl)
                .setModelType(modelType)
                .setMimeType(mimeType)
                .setAppName(appName)
                .setAppIcon(appIcon)
                .setTaskKey(taskKey)
                .setDeepLink(new DeepLink(openUrl, webUrl, null))
                .build();
    }

    public AdDownloadEventConfig toAdDownloadEventConfig() {
        // Only the click button tag, refer and V3 event flag go back into the event config.
        return new AdDownloadEventConfig.Builder()
                .setClickButtonTag(clickButtonTag)
                .setRefer(refer)
                .setIsEnableV3Event(enableV3Event)
                .build();
    }

    public AdDownloadController toAdDownloadController() {
        // Passes back six of the controller settings copied in the constructor.
        // autoDownloadOnCardShow and enableNewActivity stay on this record and are not set on the
        // rebuilt controller.
        return
                new AdDownloadController.Builder()
                        .setIsEnableBackDialog(enableBackDialog)
                        .setLinkMode(linkMode)
                        .setDownloadMode(downloadMode)
                        .setEnableShowComplianceDialog(enableComplianceDialog)
                        .setEnableAH(enableAH)
                        .setEnableAM(enableAM)
                        .build();
    }

    /**
     * Used by fromJson, which fills the fields afterwards; it neither stamps the clock nor reads
     * any model.
     */
    private DownloadAdInfo() {
    }

    /**
     * Shorts consumed by decode. Each JSON key or report message is a contiguous slice of this
     * table with its own XOR key. fromJson's slices run back to back from 0 to 732, and toJson's
     * run from 732 to 1462.
     */
    private static short[] encodedData = new short[] { 5597, 5625, 5588, 4687, 4711, 4698, 4694,
            4724, 4675, 4686, 4695, 4679, 10259, 10290, 10257, 10265, 10299, 10246, 10250, 10252,
            10271, 11352, 11377, 11354, 11330, 11355, 11353, 11354, 11348, 11345, 11366, 11329,
            11348, 11329, 11328, 11334, 12079, 12050, 12067, 12065, 12073, 12067, 12069, 12071,
            12044, 12067, 12079, 12071, 3848, 3884, 3862, 3876, 3841, 5680, 5641, 5684, 5680, 5688,
            5646, 5673, 5692, 5680, 5677, 6313, 6290, 6305, 6326, 6327, 6317, 6315, 6314, 6279,
            6315, 6304, 6305, 4369, 4394, 4377, 4366, 4367, 4373, 4371, 4370, 4402, 4381, 4369,
            4377, 6300, 6325, 6302, 6278, 6303, 6301, 6302, 6288, 6293, 6328, 6293, 5281, 5253,
            5311, 5274, 5375, 5257, 5306, 5289, 5282, 5304, 557, 531, 547, 549, 558, 549, 3738,
            3762, 3713, 3730, 3737, 3715, 3747, 3734, 3728, 1340, 1300, 1319, 1332, 1343, 1317,
            1283, 1332, 1335, 1332, 1315, 6757, 6732, 6759, 6783, 6758, 6756, 6759, 6761, 6764,
            6749, 6778, 6756, 5462, 5502, 5461, 5466, 5465, 5463, 5470, 5497, 5466, 5464, 5456,
            5503, 5458, 5466, 5463, 5460, 5468, 4797, 4788, 4774, 4742, 4784, 4795, 4785, 4764,
            4795, 4774, 4769, 4788, 4793, 4793, 4755, 4796, 4795, 4796, 4774, 4797, 803, 810, 824,
            792, 814, 805, 815, 783, 804, 828, 805, 807, 804, 810, 815, 781, 810, 802, 807, 814,
            815, 781, 802, 805, 810, 807, 807, 818, 6159, 6190, 6147, 6161, 6166, 6180, 6147, 6155,
            6158, 6151, 6150, 6183, 6160, 6160, 6177, 6157, 6150, 6151, 6581, 6548, 6585, 6571,
            6572, 6558, 6585, 6577, 6580, 6589, 6588, 6557, 6570, 6570, 6549, 6571, 6591, 4721,
            4691, 4716, 4729, 4722, 4681, 4718, 4720, 1012, 981, 1008, 1015, 1010, 980, 1014, 1021,
            1020, 10535, 10510, 10533, 10557, 10532, 10534, 10533, 10539, 10542, 10503, 10533,
            10542, 10543, 572, 540, 574, 565, 564, 573, 517, 552, 545, 564, 12244, 12280, 12233,
            12233, 12279, 12248, 12244, 12252, 7538, 7518, 7535, 7535, 7510, 7548, 7536, 7537,
            2721, 2696, 2723, 2747, 2722, 2720, 2723, 2733, 2728, 2698, 2733, 2725, 2720, 2729,
            2728, 2712, 2725, 2721, 2729, 2751, 858, 869, 850, 852, 850, 857, 835, 883, 856, 832,
            857, 859, 856, 854, 851, 869, 850, 836, 834, 858, 850, 867, 862, 858, 850, 8015, 8033,
            8014, 8011, 8001, 8009, 8050, 8003, 8023, 8017, 8007, 8054, 8011, 8015, 8007, 8017,
            4089, 4062, 4065, 4089, 4068, 4061, 4090, 4071, 4064, 4085, 4088, 4088, 4032, 4093,
            4089, 4081, 11730, 11772, 11742, 11729, 11740, 11738, 11731, 11766, 11729, 11724,
            11723, 11742, 11731, 11731, 11755, 11734, 11730, 11738, 6038, 6071, 6042, 6024, 6031,
            6077, 6042, 6034, 6039, 6046, 6047, 6057, 6046, 6024, 6030, 6038, 6046, 6072, 6036,
            6030, 6037, 6031, 2347, 2336, 2360, 2337, 2339, 2336, 2350, 2347, 2313, 2342, 2337,
            2342, 2364, 2343, 2333, 2346, 2350, 2364, 2336, 2337, 300, 291, 294, 300, 292, 267,
            288, 312, 289, 291, 288, 302, 299, 284, 294, 309, 298, 6549, 6554, 6559, 6549, 6557,
            6578, 6553, 6529, 6552, 6554, 6553, 6551, 6546, 6562, 6559, 6555, 6547, 6684, 6712,
            6658, 6692, 6657, 6677, 6672, 6661, 6676, 6709, 6686, 6662, 6687, 6685, 6686, 6672,
            6677, 1432, 1466, 1415, 1436, 1426, 1436, 1435, 1464, 1436, 1432, 1424, 1441, 1420,
            1413, 1424, 11094, 11122, 11080, 11115, 11098, 11087, 11096, 11091, 11130, 11083,
            11083, 11095, 11074, 11123, 11098, 11093, 11103, 11095, 11102, 11103, 1611, 1612, 1617,
            1622, 1603, 1614, 1614, 1635, 1604, 1622, 1607, 1616, 1633, 1614, 1607, 1603, 1612,
            1649, 1618, 1603, 1601, 1607, 3558, 3573, 3566, 3566, 3557, 3564, 3540, 3577, 3568,
            3557, 11141, 11159, 11152, 11175, 11136, 11166, 2482, 2489, 2486, 2485, 2491, 2482,
            2436, 2495, 2488, 2464, 2452, 2488, 2490, 2471, 2491, 2494, 2486, 2489, 2484, 2482,
            2451, 2494, 2486, 2491, 2488, 2480, 758, 748, 734, 746, 747, 752, 731, 752, 744, 753,
            755, 752, 766, 763, 720, 753, 732, 766, 749, 763, 716, 759, 752, 744, 4246, 4253, 4242,
            4241, 4255, 4246, 4268, 4253, 4246, 4228, 4268, 4242, 4240, 4231, 4250, 4229, 4250,
            4231, 4234, 3839, 3828, 3835, 3832, 3830, 3839, 3781, 3818, 3835, 3823, 3817, 3839,
            949, 958, 945, 946, 956, 949, 911, 945, 952, 11083, 11072, 11087, 11084, 11074, 11083,
            11121, 11087, 11075, 11484, 11508, 11465, 11461, 11459, 11472, 11458, 3130, 3133, 3111,
            3126, 3133, 3111, 3084, 3129, 3110, 3134, 3107, 3084, 3121, 3105, 3132, 3108, 3104,
            3126, 3105, 3084, 3104, 3110, 3120, 3120, 3126, 3104, 3104, 11020, 11033, 11019, 11027,
            11047, 11027, 11037, 11009, 11981, 12002, 12023, 12010, 12021, 12006, 11975, 12012,
            12020, 12013, 12015, 12012, 12002, 12007, 11982, 12012, 12007, 12006, 12015, 11939,
            12005, 12017, 12012, 12014, 11977, 12016, 12012, 12013, 4991, 4955, 4982, 7491, 7531,
            7510, 7514, 7544, 7503, 7490, 7515, 7499, 1305, 1336, 1307, 1299, 1329, 1292, 1280,
            1286, 1301, 5614, 5575, 5612, 5620, 5613, 5615, 5612, 5602, 5607, 5584, 5623, 5602,
            5623, 5622, 5616, 10815, 10754, 10803, 10801, 10809, 10803, 10805, 10807, 10780, 10803,
            10815, 10807, 4775, 4739, 4793, 4747, 4782, 2780, 2789, 2776, 2780, 2772, 2786, 2757,
            2768, 2780, 2753, 2620, 2580, 2601, 2597, 2595, 2608, 2594, 4345, 4290, 4337, 4326,
            4327, 4349, 4347, 4346, 4311, 4347, 4336, 4337, 7154, 7113, 7162, 7149, 7148, 7158,
            7152, 7153, 7121, 7166, 7154, 7162, 1191, 1166, 1189, 1213, 1188, 1190, 1189, 1195,
            1198, 1155, 1198, 7128, 7164, 7110, 7139, 7046, 7152, 7107, 7120, 7131, 7105, 642, 700,
            652, 650, 641, 650, 8146, 8186, 8137, 8154, 8145, 8139, 8171, 8158, 8152, 10828, 10852,
            10839, 10820, 10831, 10837, 10867, 10820, 10823, 10820, 10835, 1240, 1265, 1242, 1218,
            1243, 1241, 1242, 1236, 1233, 1248, 1223, 1241, 5667, 5643, 5664, 5679, 5676, 5666,
            5675, 5644, 5679, 5677, 5669, 5642, 5671, 5679, 5666, 5665, 5673, 6047, 6038, 6020,
            6052, 6034, 6041, 6035, 6078, 6041, 6020, 6019, 6038, 6043, 6043, 6065, 6046, 6041,
            6046, 6020, 6047, 11814, 11823, 11837, 11805, 11819, 11808, 11818, 11786, 11809, 11833,
            11808, 11810, 11809, 11823, 11818, 11784, 11823, 11815, 11810, 11819, 11818, 11784,
            11815, 11808, 11823, 11810, 11810, 11831, 6378, 6347, 6374, 6388, 6387, 6337, 6374,
            6382, 6379, 6370, 6371, 6338, 6389, 6389, 6340, 6376, 6371, 6370, 11362, 11331, 11374,
            11388, 11387, 11337, 11374, 11366, 11363, 11370, 11371, 11338, 11389, 11389, 11330,
            11388, 11368, 5558, 5524, 5547, 5566, 5557, 5518, 5545, 5559, 3342, 3375, 3338, 3341,
            3336, 3374, 3340, 3335, 3334, 2739, 2714, 2737, 2729, 2736, 2738, 2737, 2751, 2746,
            2707, 2737, 2746, 2747, 1408, 1440, 1410, 1417, 1416, 1409, 1465, 1428, 1437, 1416,
            4597, 4569, 4584, 4584, 4566, 4601, 4597, 4605, 5744, 5724, 5741, 5741, 5716, 5758,
            5746, 5747, 10820, 10861, 10822, 10846, 10823, 10821, 10822, 10824, 10829, 10863,
            10824, 10816, 10821, 10828, 10829, 10877, 10816, 10820, 10828, 10842, 7324, 7331, 7316,
            7314, 7316, 7327, 7301, 7349, 7326, 7302, 7327, 7325, 7326, 7312, 7317, 7331, 7316,
            7298, 7300, 7324, 7316, 7333, 7320, 7324, 7316, 12145, 12127, 12144, 12149, 12159,
            12151, 12108, 12157, 12137, 12143, 12153, 12104, 12149, 12145, 12153, 12143, 1597,
            1562, 1573, 1597, 1568, 1561, 1598, 1571, 1572, 1585, 1596, 1596, 1540, 1593, 1597,
            1589, 4550, 4584, 4554, 4549, 4552, 4558, 4551, 4578, 4549, 4568, 4575, 4554, 4551,
            4551, 4607, 4546, 4550, 4558, 7043, 7074, 7055, 7069, 7066, 7080, 7055, 7047, 7042,
            7051, 7050, 7100, 7051, 7069, 7067, 7043, 7051, 7085, 7041, 7067, 7040, 7066, 6946,
            6918, 6972, 6938, 6975, 6955, 6958, 6971, 6954, 6923, 6944, 6968, 6945, 6947, 6944,
            6958, 6955, 3543, 3573, 3528, 3539, 3549, 3539, 3540, 3575, 3539, 3543, 3551, 3566,
            3523, 3530, 3551, 3107, 3079, 3133, 3102, 3119, 3130, 3117, 3110, 3087, 3134, 3134,
            3106, 3127, 3078, 3119, 3104, 3114, 3106, 3115, 3114, 3025, 3034, 3010, 3035, 3033,
            3034, 3028, 3025, 3059, 3036, 3035, 3036, 3014, 3037, 3047, 3024, 3028, 3014, 3034,
            3035, 8073, 8070, 8067, 8073, 8065, 8110, 8069, 8093, 8068, 8070, 8069, 8075, 8078,
            8126, 8067, 8071, 8079, 5577, 5574, 5571, 5577, 5569, 5614, 5573, 5597, 5572, 5574,
            5573, 5579, 5582, 5625, 5571, 5584, 5583, 1184, 1191, 1210, 1213, 1192, 1189, 1189,
            1160, 1199, 1213, 1196, 1211, 1162, 1189, 1196, 1192, 1191, 1178, 1209, 1192, 1194,
            1196, 3799, 3780, 3807, 3807, 3796, 3805, 3813, 3784, 3777, 3796, 534, 516, 515, 564,
            531, 525, 4378, 4369, 4382, 4381, 4371, 4378, 4396, 4375, 4368, 4360, 4412, 4368, 4370,
            4367, 4371, 4374, 4382, 4369, 4380, 4378, 4411, 4374, 4382, 4371, 4368, 4376, 1937,
            1931, 1977, 1933, 1932, 1943, 1980, 1943, 1935, 1942, 1940, 1943, 1945, 1948, 1975,
            1942, 1979, 1945, 1930, 1948, 1963, 1936, 1943, 1935, 6638, 6629, 6634, 6633, 6631,
            6638, 6612, 6629, 6638, 6652, 6612, 6634, 6632, 6655, 6626, 6653, 6626, 6655, 6642,
            11916, 11911, 11912, 11915, 11909, 11916, 11958, 11929, 11912, 11932, 11930, 11916,
            7314, 7321, 7318, 7317, 7323, 7314, 7336, 7318, 7327, 7525, 7534, 7521, 7522, 7532,
            7525, 7519, 7521, 7533, 7307, 7308, 7318, 7303, 7308, 7318, 7357, 7304, 7319, 7311,
            7314, 7357, 7296, 7312, 7309, 7317, 7313, 7303, 7312, 7357, 7313, 7319, 7297, 7297,
            7303, 7313, 7313, 3618, 3639, 3621, 3645, 3593, 3645, 3635, 3631, 2377, 2406, 2419,
            2414, 2417, 2402, 2371, 2408, 2416, 2409, 2411, 2408, 2406, 2403, 2378, 2408, 2403,
            2402, 2411, 2343, 2419, 2408, 2381, 2420, 2408, 2409 };

    // XOR-decodes the slice [start, end) of encodedData into a string
    private static String decode(int start, int end, int xor) {
        // The output length is end minus start; decode(0, 3, k) produces three chars from indices
        // 0, 1 and 2. A start past end throws NegativeArraySizeException, and an end beyond the
        // table throws ArrayIndexOutOfBoundsException.
        char[] res = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            // XOR on a short gives an int, and the cast to char keeps its low 16 bits, so each
            // table entry yields one UTF-16 unit.
            res[i] = (char) (encodedData[start + i] ^ xor);
        }
        return new String(res);
    }
}
