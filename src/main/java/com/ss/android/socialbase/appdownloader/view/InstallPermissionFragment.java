/*
 * Fragment that opens a system settings screen so the user can grant the app permission to install
 * packages, then records the outcome when the screen returns. launchPermissionPage tries four
 * intents in a fixed order, falling through to the next whenever building or starting one throws.
 * Three of the builders need a Context from resolveContext and return null without one; the
 * fallback needs none. Actions, extra keys and component names are rebuilt by decode from ranges
 * of the encoded table. onActivityResult re-reads the permission through PermissionChecker and
 * stores it.
 */
package com.ss.android.socialbase.appdownloader.view;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.ss.android.socialbase.appdownloader.notification.PermissionChecker;
import com.ss.android.socialbase.downloader.constants.DownloadConstants;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;

public class InstallPermissionFragment extends Fragment {
    /**
     * Each string used below is a contiguous index range of this table with its own XOR key.
     * Ranges run in ascending order, and 194 to 205 is reused by two manufacturer branches.
     */
    private static short[] encoded = {6518, 6521, 6515, 6501, 6520, 6526, 6515, 6457, 6500, 6514, 6499, 6499, 6526, 6521,
            6512, 6500, 6457, 6486, 6471, 6471, 6491, 6494, 6484, 6486, 6467, 6494, 6488, 6489, 6472, 6468, 6482, 6467,
            6467, 6494, 6489, 6480, 6468, 11793, 11806, 11796, 11778, 11807, 11801, 11796, 11870, 11779, 11797, 11780,
            11780, 11801, 11806, 11799, 11779, 11870, 11825, 11808, 11808, 11823, 11838, 11839, 11812, 11833, 11830,
            11833, 11827, 11825, 11812, 11833, 11839, 11838, 11823, 11811, 11829, 11812, 11812, 11833, 11838, 11831,
            11811, 10826, 10843, 10841, 10833, 10843, 10845, 10847, 4923, 4916, 4926, 4904, 4917, 4915, 4926, 4980,
            4906, 4904, 4917, 4908, 4915, 4926, 4927, 4904, 4980, 4927, 4898, 4910, 4904, 4923, 4980, 4891, 4874, 4874,
            4869, 4874, 4891, 4889, 4881, 4891, 4893, 4895, 2766, 2783, 2783, 2800, 2783, 2766, 2764, 2756, 2766, 2760,
            2762, 3549, 3521, 3532, 4795, 4778, 4778, 4741, 4783, 4787, 4798, 4584, 4601, 4603, 4595, 4601, 4607, 4605,
            4514, 6261, 6266, 6256, 6246, 6267, 6269, 6256, 6202, 6247, 6257, 6240, 6240, 6269, 6266, 6259, 6247, 6202,
            6229, 6212, 6212, 6232, 6237, 6231, 6229, 6208, 6237, 6235, 6234, 6219, 6224, 6225, 6208, 6229, 6237, 6232,
            6215, 6219, 6215, 6225, 6208, 6208, 6237, 6234, 6227, 6215, 1207, 1190, 1188, 1196, 1190, 1184, 1186, 1161,
            1190, 1194, 1186, 8045, 8033, 8035, 7968, 8045, 8033, 8034, 8033, 8060, 7968, 8061, 8047, 8040, 8043, 8045,
            8043, 8032, 8058, 8043, 8060, 8160, 8172, 8174, 8109, 8160, 8172, 8175, 8172, 8177, 8109, 8176, 8162, 8165,
            8166, 8160, 8166, 8173, 8183, 8166, 8177, 8109, 8179, 8166, 8177, 8174, 8170, 8176, 8176, 8170, 8172, 8173,
            8109, 8147, 8166, 8177, 8174, 8170, 8176, 8176, 8170, 8172, 8173, 8142, 8162, 8173, 8162, 8164, 8166, 8177,
            8130, 8160, 8183, 8170, 8181, 8170, 8183, 8186, 11406, 11409, 11406, 11415, 7512, 7497, 7499, 7491, 7497,
            7503, 7501, 7494, 7497, 7493, 7501, 6602, 6598, 6596, 6535, 6623, 6592, 6623, 6598, 6535, 6617, 6604, 6619,
            6596, 6592, 6618, 6618, 6592, 6598, 6599, 6596, 6600, 6599, 6600, 6606, 6604, 6619, 4074, 4070, 4068, 4007,
            4095, 4064, 4095, 4070, 4007, 4089, 4076, 4091, 4068, 4064, 4090, 4090, 4064, 4070, 4071, 4068, 4072, 4071,
            4072, 4078, 4076, 4091, 4007, 4072, 4074, 4093, 4064, 4095, 4064, 4093, 4080, 4007, 4058, 4070, 4079, 4093,
            4057, 4076, 4091, 4068, 4064, 4090, 4090, 4064, 4070, 4071, 4045, 4076, 4093, 4072, 4064, 4069, 4040, 4074,
            4093, 4064, 4095, 4064, 4093, 4080, 6186, 6182, 6180, 6247, 6176, 6200, 6182, 6182, 6247, 6202, 6188, 6186,
            6204, 6203, 6188, 10498, 10510, 10508, 10575, 10504, 10512, 10510, 10510, 10575, 10514, 10500, 10498, 10516,
            10515, 10500, 10575, 10514, 10496, 10503, 10500, 10502, 10516, 10496, 10515, 10501, 10575, 10546, 10510,
            10503, 10517, 10545, 10500, 10515, 10508, 10504, 10514, 10514, 10504, 10510, 10511, 10533, 10500, 10517,
            10496, 10504, 10509, 10528, 10498, 10517, 10504, 10519, 10504, 10517, 10520, 5772, 5764, 5768, 5787, 5780,
            10322, 10334, 10332, 10271, 10332, 10324, 10328, 10315, 10308, 10271, 10306, 10320, 10327, 10324, 10271,
            10306, 10324, 10322, 10308, 10307, 10328, 10309, 10312, 10271, 10338, 10361, 10366, 10342, 10350, 10352,
            10337, 10337, 10338, 10356, 10354, 2752, 2764, 2766, 2701, 2766, 2758, 2762, 2777, 2774, 2701, 2768, 2754,
            2757, 2758, 3235, 3247, 3245, 3310, 3245, 3237, 3241, 3258, 3253, 3310, 3251, 3233, 3238, 3237, 3310, 3251,
            3237, 3235, 3253, 3250, 3241, 3252, 3257, 3310, 3201, 3248, 3248, 3219, 3237, 3235, 3201, 3235, 3252, 3241,
            3254, 3241, 3252, 3257, 6998, 6983, 6981, 6989, 6983, 6977, 6979, 6940, 2028, 2019, 2025, 2047, 2018, 2020,
            2025, 1955, 2046, 2024, 2041, 2041, 2020, 2019, 2026, 2046, 1955, 1996, 2013, 2013, 1985, 1988, 1998, 1996,
            2009, 1988, 1986, 1987, 2002, 1993, 1992, 2009, 1996, 1988, 1985, 2014, 2002, 2014, 1992, 2009, 2009, 1988,
            1987, 1994, 2014};

    /**
     * All four attempts use request code 1000, though onActivityResult does not check it. A
     * Throwable from either the builder or startActivityForResult moves on to the next intent. The
     * last attempt is not caught, so if the fallback also fails the error reaches the caller.
     */
    public void launchPermissionPage() {
        // 依次尝试各个 Intent，前一个无法启动时改用下一个
        try {
            startActivityForResult(createPackageExtrasIntent(), 1000);
        } catch (Throwable th) {
            try {
                startActivityForResult(createManufacturerIntent(), 1000);
            } catch (Throwable th2) {
                try {
                    startActivityForResult(createPackageUriIntent(), 1000);
                } catch (Throwable th3) {
                    startActivityForResult(createFallbackIntent(), 1000);
                }
            }
        }
    }

    // 根据设备制造商构建对应的 Intent
    public Intent createManufacturerIntent() {
        Context context = resolveContext();
        if (context == null) {
            return null;
        }
        String packageName = context.getPackageName();

        // An empty MANUFACTURER skips every vendor branch and goes straight to the generic intent
        // at the end.
        if (!TextUtils.isEmpty(Build.MANUFACTURER)) {
            // Lower-casing makes the vendor match case-insensitive. contains also matches the
            // vendor name as a substring of a longer string.
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            if (manufacturer.contains(DownloadConstants.LOWER_OPPO)) {
                // First vendor branch: an explicit component plus the package name under one extra
                // key, with no action set.
                Intent intent = new Intent();
                intent.putExtra(decode(194, 205, 1223), packageName);
                intent.setComponent(new ComponentName(decode(205, 225, 7950), decode(225, 282, 8067)));
                return intent;
            }
            else if (manufacturer.contains(decode(282, 286, 11512))) {
                Intent intent = new Intent();
                intent.putExtra(decode(286, 297, 7464), packageName);
                // N_MR1 is API 25. From that level up, a different package and activity pair is
                // targeted for the same vendor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    intent.setComponent(new ComponentName(decode(297, 323, 6569), decode(323, 387, 3977)));
                } else {
                    intent.setComponent(new ComponentName(decode(387, 402, 6217), decode(402, 456, 10593)));
                }
                return intent;
            }
            else if (manufacturer.contains(decode(456, 461, 5857)) && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                // This third branch applies only below API 25; on newer versions that vendor falls
                // through to the generic intent. It reuses the extra key from the first branch.
                Intent intent = new Intent(decode(461, 496, 10289));
                intent.putExtra(decode(194, 205, 1223), packageName);
                intent.setComponent(new ComponentName(decode(496, 510, 2723), decode(510, 548, 3264)));
                return intent;
            }
        }

        // 其他情况使用通用的 Intent
        Uri packageUri = Uri.parse(decode(548, 556, 6950) + context.getPackageName());
        // Generic case: the URI is a decoded prefix followed by the package name, used as the data
        // of an action intent.
        return new Intent(decode(556, 601, 1933), packageUri);
    }

    // 优先使用全局 Context，否则取当前 Activity 的 ApplicationContext
    private Context resolveContext() {
        // Prefers the process-wide context. The activity's application context is used only while
        // the fragment is attached and its activity is not finishing. A null result makes each of
        // the three context-based builders return null.
        Context context = DownloadComponentManager.getAppContext();
        if (context == null && getActivity() != null && !getActivity().isFinishing()) {
            context = getActivity().getApplicationContext();
        }
        return context;
    }

    // 构建携带包名 Uri 的 Intent
    public Intent createPackageUriIntent() {
        Context context = resolveContext();
        if (context == null) {
            return null;
        }
        // Same pattern as the generic manufacturer case, but with its own prefix and action
        // ranges.
        Uri packageUri = Uri.parse(decode(141, 149, 4504) + context.getPackageName());
        return new Intent(decode(149, 194, 6164), packageUri);
    }

    // 构建携带包名和 uid 的 Intent
    private Intent createPackageExtrasIntent() {
        Context context = resolveContext();
        if (context == null) {
            return null;
        }
        // Third builder in the chain by call order, but tried first by launchPermissionPage.
        Intent intent = new Intent(decode(37, 79, 11888));
        String packageName = context.getPackageName();
        // The package name is put under three different extra keys and the uid under two, so that
        // whichever key the receiving screen reads is filled.
        intent.putExtra(decode(79, 86, 10810), packageName);
        intent.putExtra(decode(86, 120, 4954), packageName);
        intent.putExtra(decode(120, 131, 2735), packageName);
        // The uid comes from this app's ApplicationInfo, not from the calling process.
        int uid = context.getApplicationInfo().uid;
        intent.putExtra(decode(131, 134, 3496), uid);
        intent.putExtra(decode(134, 141, 4826), uid);
        return intent;
    }

    // 作为最后的备用方案
    public static Intent createFallbackIntent() {
        // Static and context-free, so it always builds an intent even when the fragment is
        // detached; that is why it is the last resort.
        return new Intent(decode(0, 37, 6423));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode, resultCode and data are ignored. Whatever way the screen closes, including
        // cancel, the stored flag is refreshed from the live check. The branch amounts to
        // setGranted(isGranted()).
        if (PermissionChecker.isGranted()) {
            PermissionChecker.setGranted(true);
        } else {
            PermissionChecker.setGranted(false);
        }
    }

    // 对 encoded 中 [start, end) 的数据按 key 异或还原字符串
    private static String decode(int start, int end, int key) {
        // Same scheme as in InstallCompleteHandler, but over this class's own table. For example,
        // decode(79, 86, k) yields 7 chars.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }
}
