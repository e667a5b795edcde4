package com.ss.android.downloadlib.addownload.compliance;

import android.app.Activity;
import android.util.Pair;

import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.downloadlib.DownloadDispatcher;
import com.ss.android.downloadlib.activity.TTDelegateActivity;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.addownload.speed.AdJumpInfoManager;
import com.ss.android.downloadlib.addownload.speed.AdJumpParams;
import com.ss.android.downloadlib.addownload.speed.AppDetailInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The compliance dialog flow: keeps the app detail the compliance response brought, shows the
 * dialog for an ad whose detail is known and not yet confirmed, and on "download" runs the ad's
 * start action again.
 */
public class ComplianceManager {
    private static final ComplianceManager INSTANCE = new ComplianceManager();
    private final Set<Long> confirmed = ConcurrentHashMap.newKeySet();
    private WeakReference<Activity> hostActivity;

    public static ComplianceManager getInstance() {
        return INSTANCE;
    }

    public boolean shouldShowComplianceDialog(DownloadModel model) {
        return model != null && model.isAd() && !confirmed.contains(model.getId())
                && AppInfoCache.getInstance().get(model.getId()) != null;
    }

    /** Opens the dialog over the delegate activity; false when it has nothing to show. */
    public boolean showComplianceDialog(AdJumpParams params) {
        if (!shouldShowComplianceDialog(params.model)) {
            return false;
        }
        TTDelegateActivity.startComplianceDialog(params.id);
        return true;
    }

    /** Stores the app detail of a compliance response and starts loading its icon. */
    void save(long adId, ComplianceInfo info) {
        ComplianceInfo.AppDetail detail = info.getAppDetail();
        if (detail == null || detail.getName() == null || detail.getName().isEmpty()) {
            return;
        }
        AppDetailInfo record = new AppDetailInfo();
        record.modelId = adId;
        record.appName = detail.getName();
        record.versionName = detail.getVersionName();
        record.developerName = detail.getDeveloper();
        record.privacyUrl = detail.getPrivacyUrl();
        List<Pair<String, String>> pairs = new ArrayList<>();
        if (detail.getPermissions() != null) {
            for (ComplianceInfo.AppDetail.PermissionItem item : detail.getPermissions()) {
                pairs.add(new Pair<>(item.getName(), item.getDescription()));
            }
        }
        record.permissionPairs = pairs;
        AppInfoCache.getInstance().put(adId, record);
        BitmapCache.getInstance().loadBitmap(adId, adId, detail.getIcon());
    }

    public void prepareJump(Activity activity) {
        hostActivity = new WeakReference<>(activity);
    }

    public Activity getHostActivity() {
        return hostActivity == null ? null : hostActivity.get();
    }

    /** The user chose to download: the ad's start action runs again, now past the dialog. */
    public void handleDownload(long adId) {
        confirmed.add(adId);
        AdJumpParams params = AdJumpInfoManager.getInstance().getJumpParams(adId);
        if (params.isValid()) {
            DownloadDispatcher.getInstance(AdConfigHolder.getContext()).action(params.model.getDownloadUrl(), adId, 2,
                    params.eventConfig, params.controller);
        }
    }
}
