package com.ss.android.downloadlib.addownload.compliance;

import com.ss.android.downloadlib.exception.ExceptionReporter;
import com.ss.android.downloadlib.report.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceInfo {

    private int retryLimit = 15;

    private int mode;

    private int source;

    private int level;

    private String name;

    private String description;

    private String label;

    private String url;

    private String downloadUrl;

    private String extra;

    private int status;

    private long timestamp;

    private boolean enabled;

    private AppDetail appDetail;

    private PermissionInfo permissionInfo;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAppDetail(AppDetail appDetail) {
        this.appDetail = appDetail;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setPermissionInfo(PermissionInfo permissionInfo) {
        this.permissionInfo = permissionInfo;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        return toJson(this);
    }

    public static String toJson(ComplianceInfo complianceInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt(decode(549, 558, 5897), complianceInfo.enabled ? 1 : 0);
            jsonObject.putOpt(decode(558, 573, 1865), complianceInfo.mode);
            jsonObject.putOpt(decode(573, 588, 11507), complianceInfo.source);
            jsonObject.putOpt(decode(588, 608, 7266), complianceInfo.retryLimit);
            jsonObject.putOpt(decode(608, 621, 4233), complianceInfo.level);
            jsonObject.putOpt(decode(621, 633, 5144), complianceInfo.name);
            jsonObject.putOpt(decode(633, 643, 4769), complianceInfo.description);
            jsonObject.putOpt(decode(643, 647, 5352), complianceInfo.status);
            jsonObject.putOpt(decode(647, 654, 8150), complianceInfo.label);
            jsonObject.putOpt(decode(654, 670, 10781), complianceInfo.timestamp);
            jsonObject.putOpt(decode(670, 679, 7812), appDetailToJson(complianceInfo.appDetail));
            jsonObject.putOpt(decode(679, 685, 12088), permissionInfoToJson(complianceInfo.permissionInfo));
            jsonObject.putOpt(decode(685, 697, 6113), complianceInfo.url);
            jsonObject.putOpt(decode(697, 706, 5290), complianceInfo.downloadUrl);
            jsonObject.putOpt(decode(706, 715, 203), complianceInfo.extra);
        } catch (JSONException e) {
            ExceptionReporter.getInstance().reportThrowable(e, decode(715, 738, 4882));
        }
        return jsonObject.toString();
    }

    public static ComplianceInfo fromJson(String complianceInfoStr) {
        ComplianceInfo complianceInfo = new ComplianceInfo();
        try {
            JSONObject jsonObject = new JSONObject(complianceInfoStr);
            AppDetail appDetail = parseAppDetail(jsonObject);
            PermissionInfo permissionInfo = parsePermissionInfo(jsonObject);

            complianceInfo.setAppDetail(appDetail);
            complianceInfo.setPermissionInfo(permissionInfo);

            complianceInfo.setEnabled(jsonObject.optInt(decode(203, 212, 6265), 0) == 1);
            complianceInfo.setMode(jsonObject.optInt(decode(212, 227, 5645)));
            complianceInfo.setSource(jsonObject.optInt(decode(227, 242, 668)));
            complianceInfo.setRetryLimit(jsonObject.optInt(decode(242, 262, 7266), 15));
            complianceInfo.setLevel(jsonObject.optInt(decode(262, 275, 9353)));
            complianceInfo.setName(jsonObject.optString(decode(275, 287, 5052)));
            complianceInfo.setDescription(jsonObject.optString(decode(287, 297, 3577)));
            complianceInfo.setStatus(jsonObject.optInt(decode(297, 301, 4705)));
            complianceInfo.setLabel(jsonObject.optString(decode(301, 308, 5183)));
            complianceInfo.setTimestamp(jsonObject.optLong(decode(308, 324, 5774), 0L));
            complianceInfo.setUrl(jsonObject.optString(decode(324, 336, 5887)));
            complianceInfo.setDownloadUrl(jsonObject.optString(decode(336, 345, 8914)));
            complianceInfo.setExtra(jsonObject.optString(decode(345, 354, 3880)));
        } catch (Exception e) {
            ExceptionReporter.getInstance().reportThrowable(e, decode(354, 379, 1042));
        }
        return complianceInfo;
    }

    private static AppDetail parseAppDetail(JSONObject jsonObject) {
        AppDetail appDetail = new AppDetail();
        try {
            JSONObject appDetailJson = jsonObject.optJSONObject(decode(379, 388, 2676));
            if (appDetailJson != null) {
                appDetail.setName(appDetailJson.optString(decode(388, 396, 2923)));
                appDetail.setDeveloper(appDetailJson.optString(decode(396, 408, 6738)));
                appDetail.setSize(DisplayUtils.parseLong(appDetailJson, decode(408, 419, 2715)));
                appDetail.setUpdateTime(DisplayUtils.parseLong(appDetailJson, decode(419, 423, 4865)));
                appDetail.setPrivacyUrl(appDetailJson.optString(decode(423, 437, 7267)));
                appDetail.setPermissionUrl(appDetailJson.optString(decode(437, 449, 521)));

                JSONArray permissionsArray = appDetailJson.optJSONArray(decode(449, 460, 5151));
                if (permissionsArray != null) {
                    List<AppDetail.PermissionItem> permissionItems = new ArrayList<>();
                    parsePermissionItems(permissionsArray, permissionItems);
                    appDetail.setPermissions(permissionItems);
                }

                appDetail.setDescription(appDetailJson.optString(decode(460, 483, 1758)));
                appDetail.setVersionName(appDetailJson.optString(decode(483, 493, 6305)));
                appDetail.setIcon(appDetailJson.optString(decode(493, 501, 5178)));
                appDetail.setHomepage(appDetailJson.optString(decode(501, 513, 5892)));
                appDetail.setPolicyUrl(appDetailJson.optString(decode(513, 521, 1893)));
            }
        } catch (Exception e) {
            ExceptionReporter.getInstance().reportThrowable(e, decode(521, 549, 6344));
        }
        return appDetail;
    }

    private static JSONObject appDetailToJson(AppDetail appDetail) throws JSONException {
        JSONObject appDetailJson = new JSONObject();
        if (appDetail != null) {
            Object name = appDetail.name;
            appDetailJson.putOpt(decode(82, 90, 11457), name);
            Object developer = appDetail.developer;
            appDetailJson.putOpt(decode(90, 102, 4412), developer);
            Object size = appDetail.size;
            appDetailJson.putOpt(decode(102, 113, 2340), size);
            Object updateTime = appDetail.updateTime;
            appDetailJson.putOpt(decode(113, 117, 6685), updateTime);
            Object privacyUrl = appDetail.privacyUrl;
            appDetailJson.putOpt(decode(117, 131, 5626), privacyUrl);
            Object versionName = appDetail.versionName;
            appDetailJson.putOpt(decode(131, 141, 2639), versionName);
            Object icon = appDetail.developerUrl;
            appDetailJson.putOpt(decode(141, 149, 1090), icon);
            Object homepage = appDetail.homepage;
            appDetailJson.putOpt(decode(149, 161, 4433), homepage);
            JSONArray permissionArray = permissionItemsToJson(appDetail);
            appDetailJson.putOpt(decode(161, 172, 12162), permissionArray);
            Object description = appDetail.description;
            appDetailJson.putOpt(decode(172, 195, 6184), description);
            Object policyUrl = appDetail.policyUrl;
            appDetailJson.putOpt(decode(195, 203, 4460), policyUrl);
        }
        return appDetailJson;
    }

    private static PermissionInfo parsePermissionInfo(JSONObject jsonObject) {
        String str = decode(30, 36, 1583);
        PermissionInfo permissionInfo = new PermissionInfo();
        try {
            JSONObject permissionInfoJson = jsonObject.optJSONObject(str);
            if (permissionInfoJson != null) {
                permissionInfo.setCode(permissionInfoJson.optInt(str));
                permissionInfo.setMessage(permissionInfoJson.optString(decode(36, 43, 7947)));
            }
        } catch (Exception e) {
            ExceptionReporter.getInstance().reportThrowable(e, decode(43, 69, 8124));
        }
        return permissionInfo;
    }

    private static JSONObject permissionInfoToJson(PermissionInfo permissionInfo) throws JSONException {
        JSONObject permissionInfoJson = new JSONObject();
        if (permissionInfo != null) {
            Object code = permissionInfo.code;
            permissionInfoJson.putOpt(decode(69, 75, 66), code);
            Object message = permissionInfo.message;
            permissionInfoJson.putOpt(decode(75, 82, 943), message);
        }
        return permissionInfoJson;
    }

    private static void parsePermissionItems(JSONArray permissions, List<AppDetail.PermissionItem> permissionItems) {
        if (permissions == null || permissionItems == null) {
            return;
        }
        for (int i = 0; i < permissions.length(); i++) {
            JSONObject item = permissions.optJSONObject(i);
            if (item != null) {
                AppDetail.PermissionItem permissionItem = new AppDetail.PermissionItem();
                permissionItem.setName(item.optString(decode(738, 753, 11483)));
                permissionItem.setDescription(item.optString(decode(753, 768, 439)));
                permissionItems.add(permissionItem);
            }
        }
    }

    private static JSONArray permissionItemsToJson(AppDetail appDetail) throws JSONException {
        JSONArray permissionsJson = new JSONArray();
        List<AppDetail.PermissionItem> permissions = appDetail.permissions;
        if (permissions != null && permissions.size() > 0) {
            for (AppDetail.PermissionItem item : permissions) {
                JSONObject itemJson = new JSONObject();
                Object name = item.name;
                itemJson.putOpt(decode(0, 15, 8183), name);
                Object description = item.description;
                itemJson.putOpt(decode(15, 30, 2197), description);
                permissionsJson.put(itemJson);
            }
        }
        return permissionsJson;
    }

    public static class AppDetail {
        private String name;

        private String developer;

        private long size;

        private long updateTime;

        private String privacyUrl;

        private String permissionUrl;

        private List<PermissionItem> permissions;

        private String description;

        private String versionName;

        private String developerUrl;

        private String homepage;

        private String policyUrl;

        public void setName(String name) {
            this.name = name;
        }

        public void setDeveloper(String developer) {
            this.developer = developer;
        }

        public void setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public void setPrivacyUrl(String privacyUrl) {
            this.privacyUrl = privacyUrl;
        }

        public void setPermissionUrl(String permissionUrl) {
            this.permissionUrl = permissionUrl;
        }

        public void setPermissions(List<PermissionItem> permissions) {
            this.permissions = permissions;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public void setIcon(String developerUrl) {
            this.developerUrl = developerUrl;
        }

        public void setHomepage(String homepage) {
            this.homepage = homepage;
        }

        public void setPolicyUrl(String policyUrl) {
            this.policyUrl = policyUrl;
        }

        public static class PermissionItem {
            private String name;

            private String description;

            public void setName(String name) {
                this.name = name;
            }

            public void setDescription(String description) {
                this.description = description;
            }
        }
    }

    public static class PermissionInfo {
        private int code;

        private String message;

        public void setCode(int code) {
            this.code = code;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    private static short[] encodedChars = {};

    private static String decode(int start, int end, int key) {
        char[] result = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            result[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(result);
    }

}
