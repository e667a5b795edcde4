/*
 * Holds one compliance record for an app download: flags, counters, text, an AppDetail with its
 * permission list and a PermissionInfo. It converts that record to and from JSON. toJson builds a
 * flat object with two nested objects, every key produced by decode from this class's own table,
 * and fromJson reads the same shape back. Both directions swallow failures after reporting them.
 * Serializing returns whatever was already written, and parsing returns the partly filled record,
 * so callers always get a result. toString delegates to toJson, so printing an instance serializes
 * it.
 */
package com.ss.android.downloadlib.addownload.compliance;

import com.ss.android.downloadlib.exception.ExceptionReporter;
import com.ss.android.downloadlib.report.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceInfo {

    /**
     * The default of 15 applies both to new instances and to fromJson when the key is absent.
     */
    private int retryLimit = 15;

    private int mode;

    private int source;

    private int level;

    private String name;

    private String description;

    private String label;

    private String url;

    private String downloadUrl;

    /**
     * Free text, written by toJson only when non-null and read back by fromJson as an empty string
     * when absent.
     */
    private String extra;

    private int status;

    private long timestamp;

    /**
     * Serialized as 1 or 0; fromJson treats only an exact 1 as true, so 2 or a missing key read
     * back as false.
     */
    private boolean enabled;

    private AppDetail appDetail;

    private PermissionInfo permissionInfo;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public AppDetail getAppDetail() {
        return appDetail;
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

    /**
     * Serializes the whole record, nested objects included, through toJson.
     */
    @Override
    public String toString() {
        return toJson(this);
    }

    /**
     * putOpt skips null values, so String fields that were never set are left out, while primitive
     * fields are always written. The two nested objects are always present because the helpers
     * return an empty object for a null argument.
     */
    public static String toJson(ComplianceInfo complianceInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The boolean becomes 1 or 0 to match the integer that fromJson reads back.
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
            // The helpers can throw JSONException, which jumps to the catch below and leaves the
            // later keys unwritten.
            jsonObject.putOpt(decode(670, 679, 7812), appDetailToJson(complianceInfo.appDetail));
            jsonObject.putOpt(decode(679, 685, 12088), permissionInfoToJson(complianceInfo.permissionInfo));
            jsonObject.putOpt(decode(685, 697, 6113), complianceInfo.url);
            jsonObject.putOpt(decode(697, 706, 5290), complianceInfo.downloadUrl);
            jsonObject.putOpt(decode(706, 715, 203), complianceInfo.extra);
        } catch (JSONException e) {
            // The exception is reported and swallowed; keys put before the failure are still
            // returned.
            ExceptionReporter.getInstance().reportThrowable(e, decode(715, 738, 4882));
        }
        return jsonObject.toString();
    }

    /**
     * Reads each field with a default: 0 for ints and the timestamp, 15 for the retry limit, and
     * an empty string for missing text, since optString returns "" rather than null. A round trip
     * therefore turns unset text fields into empty strings.
     */
    public static ComplianceInfo fromJson(String complianceInfoStr) {
        ComplianceInfo complianceInfo = new ComplianceInfo();
        try {
            // Throws on text that is not a JSON object; the catch then returns the default record
            // with appDetail and permissionInfo still null.
            JSONObject jsonObject = new JSONObject(complianceInfoStr);
            // The nested parsers catch their own errors and always return an object, so a broken
            // nested part does not stop the top-level fields from being read.
            AppDetail appDetail = parseAppDetail(jsonObject);
            PermissionInfo permissionInfo = parsePermissionInfo(jsonObject);

            // The nested parts are attached before any scalar is read, so they survive a failure
            // in the scalar reads below.
            complianceInfo.setAppDetail(appDetail);
            complianceInfo.setPermissionInfo(permissionInfo);

            // Only an exact integer 1 enables the record.
            complianceInfo.setEnabled(jsonObject.optInt(decode(203, 212, 6265), 0) == 1);
            complianceInfo.setMode(jsonObject.optInt(decode(212, 227, 5645)));
            complianceInfo.setSource(jsonObject.optInt(decode(227, 242, 668)));
            // Falls back to 15, the same value as the field initializer.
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
            // Fields set before the failure keep their parsed values, and the rest keep their
            // defaults.
            ExceptionReporter.getInstance().reportThrowable(e, decode(354, 379, 1042));
        }
        return complianceInfo;
    }

    /**
     * Returns an empty AppDetail when the nested object is missing; fields read before an error
     * keep their values.
     */
    private static AppDetail parseAppDetail(JSONObject jsonObject) {
        AppDetail appDetail = new AppDetail();
        try {
            // optJSONObject returns null both for a missing key and for a value that is not an
            // object.
            JSONObject appDetailJson = jsonObject.optJSONObject(decode(379, 388, 2676));
            if (appDetailJson != null) {
                appDetail.setName(appDetailJson.optString(decode(388, 396, 2923)));
                appDetail.setDeveloper(appDetailJson.optString(decode(396, 408, 6738)));
                appDetail.setSize(DisplayUtils.parseLong(appDetailJson, decode(408, 419, 2715)));
                appDetail.setUpdateTime(DisplayUtils.parseLong(appDetailJson, decode(419, 423, 4865)));
                appDetail.setPrivacyUrl(appDetailJson.optString(decode(423, 437, 7267)));
                appDetail.setPermissionUrl(appDetailJson.optString(decode(437, 449, 521)));

                // permissions is set only when the array exists, so getPermissions returns null
                // for a missing array but an empty list for an empty one.
                JSONArray permissionsArray = appDetailJson.optJSONArray(decode(449, 460, 5151));
                if (permissionsArray != null) {
                    List<AppDetail.PermissionItem> permissionItems = new ArrayList<>();
                    parsePermissionItems(permissionsArray, permissionItems);
                    appDetail.setPermissions(permissionItems);
                }

                appDetail.setDescription(appDetailJson.optString(decode(460, 483, 1758)));
                appDetail.setVersionName(appDetailJson.optString(decode(483, 493, 6305)));
                // setIcon stores the icon value in the developerUrl field.
                appDetail.setIcon(appDetailJson.optString(decode(493, 501, 5178)));
                appDetail.setHomepage(appDetailJson.optString(decode(501, 513, 5892)));
                appDetail.setPolicyUrl(appDetailJson.optString(decode(513, 521, 1893)));
            }
        } catch (Exception e) {
            ExceptionReporter.getInstance().reportThrowable(e, decode(521, 549, 6344));
        }
        return appDetail;
    }

    /**
     * Returns an empty object for null. Values go through Object locals so that putOpt receives
     * boxed numbers; size and updateTime are always written, and strings only when non-null.
     */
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
            // developerUrl holds the icon value, as written by setIcon.
            Object icon = appDetail.developerUrl;
            appDetailJson.putOpt(decode(141, 149, 1090), icon);
            Object homepage = appDetail.homepage;
            appDetailJson.putOpt(decode(149, 161, 4433), homepage);
            // Always an array, and an empty one when there are no permission items.
            JSONArray permissionArray = permissionItemsToJson(appDetail);
            appDetailJson.putOpt(decode(161, 172, 12162), permissionArray);
            Object description = appDetail.description;
            appDetailJson.putOpt(decode(172, 195, 6184), description);
            Object policyUrl = appDetail.policyUrl;
            appDetailJson.putOpt(decode(195, 203, 4460), policyUrl);
        }
        return appDetailJson;
    }

    /**
     * The same decoded key names both the nested object and the code field read from inside it.
     */
    private static PermissionInfo parsePermissionInfo(JSONObject jsonObject) {
        String key = decode(30, 36, 1583);
        PermissionInfo permissionInfo = new PermissionInfo();
        try {
            // A missing or non-object value leaves the returned PermissionInfo at code 0 and a
            // null message.
            JSONObject permissionInfoJson = jsonObject.optJSONObject(key);
            if (permissionInfoJson != null) {
                // optInt gives 0 when the code key is missing.
                permissionInfo.setCode(permissionInfoJson.optInt(key));
                permissionInfo.setMessage(permissionInfoJson.optString(decode(36, 43, 7947)));
            }
        } catch (Exception e) {
            ExceptionReporter.getInstance().reportThrowable(e, decode(43, 69, 8124));
        }
        return permissionInfo;
    }

    /**
     * Returns an empty object for null; code is always written, and message only when non-null.
     */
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

    /**
     * Null arguments do nothing. Entries that are not JSON objects are skipped, so the output can
     * be shorter than the array; for example, [{…}, 5, {…}] yields two items, appended to the
     * caller's list in order.
     */
    private static void parsePermissionItems(JSONArray permissions, List<AppDetail.PermissionItem> permissionItems) {
        if (permissions == null || permissionItems == null) {
            return;
        }
        for (int i = 0; i < permissions.length(); i++) {
            JSONObject item = permissions.optJSONObject(i);
            if (item != null) {
                AppDetail.PermissionItem permissionItem = new AppDetail.PermissionItem();
                // A missing name or description becomes an empty string.
                permissionItem.setName(item.optString(decode(738, 753, 11483)));
                permissionItem.setDescription(item.optString(decode(753, 768, 439)));
                permissionItems.add(permissionItem);
            }
        }
    }

    /**
     * Expects a non-null appDetail; a null or empty permission list yields an empty array. A null
     * name or description is left out of that item's object, and items keep their list order.
     */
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

    /**
     * App metadata attached to a compliance record. The outer class reads the private fields
     * directly when serializing, so several fields have setters but no getters.
     */
    public static class AppDetail {
        private String name;

        private String developer;

        private long size;

        private long updateTime;

        private String privacyUrl;

        private String permissionUrl;

        /**
         * Stays null until fromJson finds a permissions array.
         */
        private List<PermissionItem> permissions;

        private String description;

        private String versionName;

        /**
         * Holds the value set through setIcon and returned by getIcon.
         */
        private String developerUrl;

        private String homepage;

        private String policyUrl;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDeveloper() {
            return developer;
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

        public String getPrivacyUrl() {
            return privacyUrl;
        }

        public void setPrivacyUrl(String privacyUrl) {
            this.privacyUrl = privacyUrl;
        }

        public void setPermissionUrl(String permissionUrl) {
            this.permissionUrl = permissionUrl;
        }

        public List<PermissionItem> getPermissions() {
            return permissions;
        }

        public void setPermissions(List<PermissionItem> permissions) {
            this.permissions = permissions;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        /**
         * Returns developerUrl, where setIcon stores the icon value.
         */
        public String getIcon() {
            return developerUrl;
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

        /**
         * One permission entry, made of a name and a description.
         */
        public static class PermissionItem {
            private String name;

            private String description;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getDescription() {
                return description;
            }

            public void setDescription(String description) {
                this.description = description;
            }
        }
    }

    /**
     * Pair of a code and a message; there are no getters, so the outer class reads the fields
     * directly.
     */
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

    /**
     * Source table for this class's decode; each index range passed by a caller selects one slice
     * of it.
     */
    private static short[] encodedChars = {8071, 8082, 8069, 8090, 8094, 8068, 8068, 8094, 8088, 8089, 8104,
            8089, 8086, 8090, 8082, 2277, 2288, 2279, 2296, 2300, 2278, 2278, 2300, 2298, 2299, 2250, 2289,
            2288, 2278, 2294, 1631, 1610, 1629, 1602, 1606, 1627, 8038, 8046, 8056, 8056, 8042, 8044, 8046,
            8140, 8153, 8142, 8145, 8149, 8143, 8143, 8149, 8147, 8146, 8092, 8149, 8146, 8154, 8147, 8092,
            8140, 8157, 8142, 8143, 8153, 8092, 8154, 8157, 8149, 8144, 50, 39, 48, 47, 43, 54, 962, 970,
            988, 988, 974, 968, 970, 11424, 11441, 11441, 11422, 11439, 11424, 11436, 11428, 4447, 4435,
            4433, 4428, 4445, 4434, 4421, 4451, 4434, 4445, 4433, 4441, 2370, 2381, 2376, 2369, 2427, 2376,
            2369, 2378, 2371, 2384, 2380, 6777, 6780, 6761, 6776, 5514, 5512, 5523, 5516, 5531, 5529, 5507,
            5541, 5514, 5525, 5526, 5523, 5529, 5507, 2606, 2623, 2623, 2617, 2602, 2621, 2620, 2598, 2592,
            2593, 1067, 1057, 1069, 1068, 1053, 1079, 1072, 1070, 4409, 4414, 4412, 4404, 4385, 4400, 4406,
            4404, 4366, 4388, 4387, 4413, 12274, 12263, 12272, 12271, 12267, 12273, 12273, 12267, 12269,
            12268, 12273, 6217, 6232, 6232, 6212, 6209, 6219, 6217, 6236, 6209, 6215, 6214, 6263, 6220, 6221,
            6235, 6219, 6234, 6209, 6232, 6236, 6209, 6215, 6214, 4361, 4377, 4352, 4365, 4403, 4377, 4382,
            4352, 6160, 6154, 6182, 6172, 6167, 6168, 6171, 6165, 6172, 5742, 5730, 5728, 5757, 5729, 5732,
            5740, 5731, 5742, 5736, 5714, 5728, 5730, 5737, 5736, 760, 755, 747, 754, 752, 755, 765, 760,
            707, 751, 755, 745, 750, 767, 761, 7184, 7175, 7190, 7184, 7195, 7229, 7182, 7179, 7183, 7179,
            7190, 7229, 7186, 7175, 7184, 7229, 7191, 7185, 7175, 7184, 9465, 9467, 9440, 9471, 9448, 9450,
            9456, 9430, 9445, 9452, 9471, 9452, 9445, 5080, 5077, 5085, 5072, 5075, 5083, 5091, 5064, 5077,
            5064, 5072, 5081, 3485, 3472, 3480, 3477, 3478, 3486, 3494, 3476, 3466, 3486, 4610, 4622, 4613,
            4612, 5214, 5216, 5203, 5214, 5213, 5210, 5203, 5885, 5867, 5884, 5880, 5867, 5884, 5841, 5882,
            5863, 5859, 5867, 5885, 5882, 5871, 5859, 5886, 5779, 5790, 5777, 5787, 5782, 5777, 5784, 5792,
            5775, 5790, 5784, 5786, 8886, 8893, 8869, 8892, 8845, 8894, 8891, 8892, 8889, 3911, 3928, 3917,
            3910, 3959, 3905, 3910, 3918, 3911, 1137, 1149, 1151, 1122, 1150, 1147, 1139, 1148, 1137, 1143,
            1074, 1147, 1148, 1140, 1149, 1074, 1140, 1120, 1149, 1151, 1074, 1144, 1121, 1149, 1148, 2581,
            2564, 2564, 2576, 2577, 2560, 2581, 2589, 2584, 2826, 2843, 2843, 2868, 2821, 2826, 2822, 2830,
            6705, 6717, 6719, 6690, 6707, 6716, 6699, 6669, 6716, 6707, 6719, 6711, 2813, 2802, 2807, 2814,
            2756, 2807, 2814, 2805, 2812, 2799, 2803, 4965, 4960, 4981, 4964, 7187, 7185, 7178, 7189, 7170,
            7168, 7194, 7228, 7187, 7180, 7183, 7178, 7168, 7194, 633, 620, 635, 612, 598, 621, 614, 618,
            598, 636, 635, 613, 5231, 5242, 5229, 5234, 5238, 5228, 5228, 5238, 5232, 5233, 5228, 1727, 1710,
            1710, 1714, 1719, 1725, 1727, 1706, 1719, 1713, 1712, 1665, 1722, 1723, 1709, 1725, 1708, 1719,
            1710, 1706, 1719, 1713, 1712, 6336, 6353, 6353, 6359, 6340, 6355, 6354, 6344, 6350, 6351, 5203,
            5209, 5205, 5204, 5221, 5199, 5192, 5206, 5996, 5995, 5993, 5985, 6004, 5989, 5987, 5985, 5979,
            6001, 6006, 5992, 1792, 1808, 1801, 1796, 1850, 1808, 1815, 1801, 6328, 6313, 6330, 6331, 6317,
            6376, 6315, 6311, 6309, 6328, 6308, 6305, 6313, 6310, 6315, 6317, 6376, 6313, 6328, 6328, 6376,
            6316, 6317, 6332, 6313, 6305, 6308, 6331, 5984, 6010, 5974, 5996, 5991, 5992, 5995, 5989, 5996,
            1834, 1830, 1828, 1849, 1829, 1824, 1832, 1831, 1834, 1836, 1814, 1828, 1830, 1837, 1836, 11415,
            11420, 11396, 11421, 11423, 11420, 11410, 11415, 11436, 11392, 11420, 11398, 11393, 11408, 11414,
            7184, 7175, 7190, 7184, 7195, 7229, 7182, 7179, 7183, 7179, 7190, 7229, 7186, 7175, 7184, 7229,
            7191, 7185, 7175, 7184, 4345, 4347, 4320, 4351, 4328, 4330, 4336, 4310, 4325, 4332, 4351, 4332,
            4325, 5244, 5233, 5241, 5236, 5239, 5247, 5191, 5228, 5233, 5228, 5236, 5245, 4805, 4808, 4800,
            4813, 4814, 4806, 4862, 4812, 4818, 4806, 5259, 5255, 5260, 5261, 8119, 8073, 8122, 8119, 8116,
            8115, 8122, 10862, 10872, 10863, 10859, 10872, 10863, 10818, 10857, 10868, 10864, 10872, 10862,
            10857, 10876, 10864, 10861, 7909, 7924, 7924, 7904, 7905, 7920, 7909, 7917, 7912, 12104, 12125,
            12106, 12117, 12113, 12108, 6029, 6016, 6031, 6021, 6024, 6031, 6022, 6078, 6033, 6016, 6022,
            6020, 5326, 5317, 5341, 5316, 5365, 5318, 5315, 5316, 5313, 164, 187, 174, 165, 148, 162, 165,
            173, 164, 4977, 4989, 4991, 4962, 4990, 4987, 4979, 4988, 4977, 4983, 4914, 4987, 4988, 4980,
            4989, 4914, 4966, 4989, 4914, 4984, 4961, 4989, 4988, 11435, 11454, 11433, 11446, 11442, 11432,
            11432, 11442, 11444, 11445, 11396, 11445, 11450, 11446, 11454, 455, 466, 453, 474, 478, 452, 452,
            478, 472, 473, 488, 467, 466, 452, 468};

    /**
     * Builds a string of end - start chars by XOR-ing each short in encodedChars[start, end) with
     * key; a range past the end of the array throws ArrayIndexOutOfBoundsException.
     */
    private static String decode(int start, int end, int key) {
        char[] result = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            result[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(result);
    }

}
