/*
 * Adapts the three click-time objects of one ad to the AdDownloadInfo interface, so event code can
 * read them as a download record. Each getter reads from the model, the event config or the
 * controller. When that part is null, the getter returns 0, false or null instead of throwing.
 * Interface members with no source here return fixed defaults. All fields are final, so an
 * instance is a snapshot of what the registry held when it was built.
 */
package com.ss.android.downloadlib.addownload.speed;

import com.ss.android.download.api.download.DownloadController;
import com.ss.android.download.api.download.DownloadEventConfig;
import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.downloadad.api.task.AdDownloadInfo;
import com.ss.android.socialbase.downloader.downloader.Downloader;

import org.json.JSONObject;

import java.util.List;

/** One ad's model, event config and controller, as the click and event code reads them. */
public class AdJumpParams implements AdDownloadInfo {
    /**
     * The id the registry was asked for; getAdId instead returns model.getId, and the two can
     * differ.
     */
    public final long id;
    public final DownloadModel model;
    public final DownloadEventConfig eventConfig;
    public final DownloadController controller;

    public AdJumpParams(long id, DownloadModel model, DownloadEventConfig eventConfig, DownloadController controller) {
        this.id = id;
        this.model = model;
        this.eventConfig = eventConfig;
        this.controller = controller;
    }

    @Override
    public boolean isValid() {
        // All three parts must be present and the id positive. An id of 0 or a missing controller
        // makes the params invalid, and ComplianceManager.handleDownload then skips the dispatch.
        return id > 0 && model != null && eventConfig != null && controller != null;
    }

    public boolean isInvalid() {
        return !isValid();
    }

    public DownloadModel getAdModel() {
        return model;
    }

    public int getSource() {
        // With no event config the source reads as 0; getDownloadScene returns this same value.
        return eventConfig == null ? 0 : eventConfig.getDownloadScene();
    }

    @Override
    public long getAdId() {
        // Read from the model, not from the id field, so it is 0 when the model is missing even if
        // id is set.
        return model == null ? 0 : model.getId();
    }

    @Override
    public long getExtraValue() {
        return model == null ? 0 : model.getExtraValue();
    }

    @Override
    public String getPackageName() {
        return model == null ? null : model.getPackageName();
    }

    @Override
    public List<String> getTrackUrls() {
        return null;
    }

    @Override
    public int getDownloadScene() {
        return getSource();
    }

    @Override
    public String getLogExtra() {
        return model == null ? null : model.getLogExtra();
    }

    @Override
    public boolean isAd() {
        return model != null && model.isAd();
    }

    @Override
    public JSONObject getAdExtraJson() {
        // getAdExtraJson, getAdExtra, getExtras and getExtraJson all return whatever the model's
        // getExtra returns, and null without a model.
        return getExtra();
    }

    @Override
    public JSONObject getAdExtra() {
        return getExtra();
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
        return model == null ? null : model.getExtra();
    }

    @Override
    public int getCardPosition() {
        return 0;
    }

    @Override
    public boolean isEnableV3Event() {
        return eventConfig != null && eventConfig.isEnableV3Event();
    }

    @Override
    public int getOpenMode() {
        return 0;
    }

    @Override
    public String getClickButtonTag() {
        return eventConfig == null ? null : eventConfig.getClickButtonTag();
    }

    @Override
    public String getRefer() {
        return eventConfig == null ? null : eventConfig.getRefer();
    }

    @Override
    public String getDownloadUrl() {
        return model == null ? null : model.getDownloadUrl();
    }

    @Override
    public String getOpenUrl() {
        // Guards both the model and its deep link, so a model without a deep link yields null
        // instead of throwing.
        return model == null || model.getDeepLink() == null ? null : model.getDeepLink().getOpenUrl();
    }

    @Override
    public boolean isEnableNewActivity() {
        return controller != null && controller.enableNewActivity();
    }

    @Override
    public DownloadModel toDownloadModel() {
        return model;
    }

    @Override
    public DownloadEventConfig toDownloadEventConfig() {
        return eventConfig;
    }

    @Override
    public DownloadController toDownloadController() {
        return controller;
    }

    /** The engine task of this ad's url and save path, 0 when none. */
    @Override
    public int getDownloadId() {
        // Recomputed from the model's url and file path on every call, not cached; with no model
        // it returns 0 without asking Downloader.
        return model == null ? 0 : Downloader.getDownloadId(model.getDownloadUrl(), model.getFilePath());
    }

    @Override
    public JSONObject getExtras() {
        return getExtra();
    }

    @Override
    public long getPreloadTime() {
        return 0;
    }

    @Override
    public int getSourceType() {
        return 0;
    }

    @Override
    public int getDownloadMode() {
        // Like isEnableNewActivity and isEnableBackDialog, this controller-backed value falls back
        // to 0 or false when there is no controller.
        return controller == null ? 0 : controller.getDownloadMode();
    }

    @Override
    public boolean isEnableInterceptor() {
        return false;
    }

    @Override
    public int getModelType() {
        return model == null ? 0 : model.getModelType();
    }

    @Override
    public boolean isEnableBackDialog() {
        return controller != null && controller.isEnableBackDialog();
    }

    @Override
    public JSONObject getExtraJson() {
        return getExtra();
    }

    @Override
    public JSONObject getLogJson() {
        return null;
    }

    @Override
    public int getExtraType() {
        return 0;
    }

    @Override
    public boolean isInstallGuideEnabled() {
        return false;
    }
}
