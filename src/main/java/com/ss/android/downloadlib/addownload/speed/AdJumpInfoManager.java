/*
 * Keeps four separate maps keyed by ad id, which callers fill piece by piece. A model is keyed by
 * its own id and a record by its ad id, while a config and a controller take an explicit id.
 * getJumpParams bundles the three click parts into one AdJumpParams, and remove drops all four
 * entries for an id. Each map is concurrent, but the four entries for one id are not updated
 * together.
 */
package com.ss.android.downloadlib.addownload.speed;

import android.text.TextUtils;

import com.ss.android.download.api.download.DownloadController;
import com.ss.android.download.api.download.DownloadEventConfig;
import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** In-memory registry of each ad's model, event config, controller and download record, by ad id. */
public class AdJumpInfoManager {
    private static final AdJumpInfoManager INSTANCE = new AdJumpInfoManager();
    private final Map<Long, DownloadModel> models = new ConcurrentHashMap<>();
    private final Map<Long, DownloadEventConfig> eventConfigs = new ConcurrentHashMap<>();
    private final Map<Long, DownloadController> controllers = new ConcurrentHashMap<>();
    private final Map<Long, DownloadAdInfo> adInfos = new ConcurrentHashMap<>();

    public static AdJumpInfoManager getInstance() {
        return INSTANCE;
    }

    public void addModel(DownloadModel model) {
        // Null inputs are skipped because ConcurrentHashMap rejects null values; a second add for
        // the same id replaces the first.
        if (model != null) {
            models.put(model.getId(), model);
        }
    }

    public void addEventConfig(long id, DownloadEventConfig eventConfig) {
        if (eventConfig != null) {
            eventConfigs.put(id, eventConfig);
        }
    }

    public void addController(long id, DownloadController controller) {
        if (controller != null) {
            controllers.put(id, controller);
        }
    }

    public void saveInfo(DownloadAdInfo adInfo) {
        if (adInfo != null) {
            adInfos.put(adInfo.getAdId(), adInfo);
        }
    }

    public DownloadModel getDownloadModel(long id) {
        return models.get(id);
    }

    public DownloadEventConfig getEventConfig(long id) {
        return eventConfigs.get(id);
    }

    public DownloadController getController(long id) {
        return controllers.get(id);
    }

    public DownloadAdInfo getAdInfo(long id) {
        return adInfos.get(id);
    }

    /** The ad record of an engine task: by its download id, else by its url. */
    public DownloadAdInfo getAdInfo(DownloadInfo info) {
        if (info == null) {
            return null;
        }
        // Scans every record in map order and returns the first that matches either the download
        // id or the url. If two records share a url, the result depends on iteration order.
        for (DownloadAdInfo adInfo : adInfos.values()) {
            if (adInfo.getDownloadId() == info.getId()
                    || TextUtils.equals(adInfo.getDownloadUrl(), info.getUrl())) {
                return adInfo;
            }
        }
        return null;
    }

    /** Never null: an invalid object when the ad is unknown. */
    public AdJumpParams getJumpParams(long id) {
        // Missing parts stay null and make isValid false; for example, an id with a model but no
        // controller gives an invalid object.
        return new AdJumpParams(id, models.get(id), eventConfigs.get(id), controllers.get(id));
    }

    public void remove(long id) {
        models.remove(id);
        eventConfigs.remove(id);
        controllers.remove(id);
        adInfos.remove(id);
    }
}
