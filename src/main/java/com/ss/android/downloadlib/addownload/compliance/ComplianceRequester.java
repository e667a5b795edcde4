/*
 * Posts an ad's compliance request through the configured NetworkClient and turns the reply into a
 * ComplianceCallback success or failure. submitAppInfo builds a URL and a JSON payload on
 * DownloadThreadPool and uploads them. Network errors go to retryUpload, which re-posts with a
 * freshly built URL until the shared retryCount reaches its limit, and the host switches once the
 * count reaches three. A non-empty reply is parsed into ComplianceInfo, stored in
 * ComplianceManager, and passed on only when its status is 0 and its extra is non-empty. Most
 * failure paths report a reason code from 401 to 405 through sendEvent before calling onFailure.
 */
package com.ss.android.downloadlib.addownload.compliance;

import android.text.TextUtils;

import com.ss.android.download.api.config.NetworkCallback;
import com.ss.android.download.api.config.NetworkClient;
import com.ss.android.downloadlib.DownloadThreadPool;
import com.ss.android.downloadlib.ThreadPoolHolder;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.addownload.speed.AdJumpParams;
import com.ss.android.downloadlib.database.AdEventReporter;
import com.ss.android.downloadlib.exception.ExceptionReporter;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class ComplianceRequester {

    /**
     * decode reads slices of this array by index range, with the highest end used being 481. Each
     * short is XORed with a per-call key to yield one char.
     */
    private static short[] encodedStrings = {1685, 1673, 1673, 1677, 1678, 1735, 1746, 1746, 1692, 1677, 1677,
            1678, 1747, 1695, 1668, 1673, 1688, 1678, 1691, 1684, 1688, 1681, 1689, 1747, 1694, 1682, 1680, 2349,
            2353, 2353, 2357, 2358, 2431, 2410, 2410, 2340, 2357, 2357, 2358, 2411, 2343, 2364, 2353, 2336, 2358,
            2339, 2348, 2336, 2345, 2337, 2408, 2343, 2411, 2342, 2346, 2344, 5971, 5919, 5897, 5903, 5896, 5907,
            5905, 5913, 5902, 5971, 5917, 5900, 5909, 5971, 5917, 5900, 5900, 5971, 5912, 5913, 5913, 5900, 5923,
            5904, 5909, 5906, 5911, 4445, 4428, 4428, 4432, 4437, 4447, 4445, 4424, 4437, 4435, 4434, 4371, 4438,
            4431, 4435, 4434, 4359, 4380, 4447, 4436, 4445, 4430, 4431, 4441, 4424, 4353, 4425, 4424, 4442, 4369,
            4356, 4764, 4747, 4765, 4766, 4737, 4736, 4765, 4747, 4814, 4749, 4737, 4736, 4762, 4747, 4736, 4762,
            4814, 4743, 4765, 4814, 4736, 4763, 4738, 4738, 11510, 11485, 11461, 11484, 11486, 11485, 11475, 11478,
            11519, 11483, 11463, 11483, 11519, 11475, 11456, 11481, 11479, 11462, 11514, 11479, 11486, 11458, 11479,
            11456, 11410, 11458, 11475, 11456, 11457, 11479, 11488, 11479, 11457, 11458, 11485, 11484, 11457, 11479,
            19637, 16811, 27831, 27962, 24043, 23701, -4886, -26607, 27115, 18408, 17003, -26573, 11731, 11736,
            11712, 11737, 11739, 11736, 11734, 11731, 11752, 11714, 11717, 11739, 10768, 10753, 10755, 10763, 10753,
            10759, 10757, 10815, 10766, 10753, 10765, 10757, 11176, 11178, 11175, 11175, 11156, 11192, 11176, 11182,
            11173, 11182, 11654, 11664, 11675, 11665, 11664, 11655, 11690, 11653, 11668, 11670, 11678, 11668, 11666,
            11664, 11690, 11675, 11668, 11672, 11664, 6380, 6394, 6385, 6395, 6394, 6381, 6336, 6377, 6394, 6381,
            6380, 6390, 6384, 6385, 11959, 11952, 11947, 11958, 11937, 12050, 12063, 3156, 3142, 3137, 3196, 3158,
            3153, 3151, 3075, 3146, 3152, 3075, 3149, 3158, 3151, 3151, 5079, 5061, 5058, 5119, 5077, 5074, 5068,
            405, 404, 404, 385, 413, 408, 415, 410, 465, 408, 386, 465, 415, 388, 413, 413, 4168, 4185, 4170, 4185,
            4181, 4120, 4186, 4173, 4177, 4180, 4188, 4120, 4189, 4170, 4170, 4183, 4170, 4406, 4413, 4389, 4412,
            4414, 4413, 4403, 4406, 4365, 4415, 4411, 4391, 4411, 4365, 4415, 4403, 4384, 4409, 4407, 4390, 4365,
            4404, 4403, 4411, 4414, 4365, 4401, 4413, 4406, 4407, 10998, 10996, 10981, 10958, 11004, 11000, 10980,
            11000, 10958, 11004, 10992, 10979, 11002, 10996, 10981, 10958, 10994, 11006, 11004, 10977, 11005, 11000,
            10992, 11007, 10994, 10996, 10958, 10996, 10979, 10979, 11006, 10979, 11387, 11376, 11368, 11377, 11379,
            11376, 11390, 11387, 11328, 11378, 11382, 11370, 11382, 11328, 11378, 11390, 11373, 11380, 11386, 11371,
            11328, 11372, 11370, 11388, 11388, 11386, 11372, 11372, 11328, 11373, 11386, 11372, 11370, 11379, 11371,
            12072, 12074, 12091, 12048, 12066, 12070, 12090, 12070, 12048, 12066, 12078, 12093, 12068, 12074, 12091,
            12048, 12076, 12064, 12066, 12095, 12067, 12070, 12078, 12065, 12076, 12074, 12048, 12092, 12090, 12076,
            12076, 12074, 12092, 12092, 649, 651, 666, 682, 641, 665, 640, 642, 641, 655, 650, 672, 651, 666, 665,
            641, 668, 645, 680, 655, 653, 666, 641, 668, 663, 718, 723, 723, 718, 672, 699, 674, 674};

    /**
     * Shared by every submission on the singleton. It picks the host in buildRequestUrl and bounds
     * the retries in retryUpload.
     */
    private final AtomicInteger retryCount = new AtomicInteger(0);

    private ComplianceRequester() {
        // do nothing
    }

    public static ComplianceRequester getInstance() {
        // SingletonHolder is initialized on the first call. JVM class initialization makes that
        // creation happen exactly once, even across threads.
        return SingletonHolder.instance;
    }

    private String buildRequestUrl() {
        // With a count below 3, the 27-character host from slice 0–27 is used; otherwise the
        // 29-character host from slice 27–56. For example, count 3 selects the second host.
        String requestHost =
                retryCount.get() < 3 ? decode(0, 27, 1789) : decode(27, 56, 2373);
        // The same 27-character path from slice 56–83 is appended to either host.
        return requestHost + decode(56, 83, 6012);
    }

    public void submitAppInfo(final AdJumpParams adJumpParams, final ComplianceCallback callback) {
        // The check runs on the caller's thread, so a missing client fails synchronously with
        // reason 401 before any background work.
        if (AdConfigHolder.getDownloadConfig() == null) {
            ExceptionReporter.getInstance().reportMessage(decode(448, 481, 750));
            sendEvent(401, adJumpParams);
            callback.onFailure();
            return;
        }

        DownloadThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The URL is built here for the first post and rebuilt for each retry, so the
                // host switch takes effect within the same submit.
                String url = buildRequestUrl();
                // The payload is built once and the same bytes are reused on every retry. Only the
                // URL is rebuilt each time.
                byte[] payload = buildPayload(adJumpParams, true, 4);
                uploadBytes(adJumpParams, url, payload, callback);
            }
        });
    }

    private void retryUpload(
            AdJumpParams adJumpParams,
            String url,
            byte[] payload,
            ComplianceCallback callback
    ) {
        // Allows six retries after the first post. Trace: counts 0, 1 and 2 post to the first
        // host; counts 3, 4, 5 and 6 post to the second host. The error at count 6 gives up, for
        // seven posts in all.
        if (retryCount.get() < 2 * 3) {
            // 重试
            retryCount.incrementAndGet();
            // The URL is computed after the increment, so the fourth post is the first to use the
            // second host.
            uploadBytes(adJumpParams, buildRequestUrl(), payload, callback);
        } else {
            // The toast is shown before the counter is reset, and the reset means the next
            // submission starts on the first host again.
            showMessage(decode(176, 188, 5094));
            retryCount.set(0);
            sendEvent(402, adJumpParams);
            callback.onFailure();
        }
    }

    private void uploadBytes(
            final AdJumpParams adJumpParams,
            final String url,
            final byte[] payload,
            final ComplianceCallback callback
    ) {
        // Fetched again on each upload rather than captured from submitAppInfo.
        NetworkClient apiInst = AdConfigHolder.getDownloadConfig();
        NetworkCallback listener;

        listener = new NetworkCallback() {
            @Override
            public void onSuccess(String responseBody) {
                handleResponse(adJumpParams, responseBody, callback);
            }

            @Override
            public void onError(Throwable e) {
                // Every error, including the last, goes through retryUpload, which decides between
                // re-posting and failing with reason 402.
                retryUpload(adJumpParams, url, payload, callback);
            }
        };

        // The third argument is the 31-character string from slice 83–114. Any response body goes
        // to handleResponse, and any error goes to retryUpload.
        apiInst.post(url, payload, decode(83, 114, 4412), 0, listener);
    }

    private void showMessage(final String msg) {
        // Posting to the main handler shows the toast on the main thread, whichever thread reached
        // retryUpload.
        ThreadPoolHolder.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                AdConfigHolder.getUiFactory().showToast(
                        6,
                        AdConfigHolder.getContext(),
                        null,
                        msg,
                        null,
                        0
                );
            }
        });
    }

    /**
     * The payload always carries the ad id, the log extra and the constant 50. The remaining
     * fields depend on includePkgName; submitAppInfo passes true with a retry value of 4.
     */
    private byte[] buildPayload(AdJumpParams adJumpParams, boolean includePkgName, int retry) {
        JSONObject result = new JSONObject();
        try {
            result.put(decode(188, 200, 11703), adJumpParams.getAdId());
            result.put(decode(200, 212, 10848), adJumpParams.getLogExtra());
            result.put(decode(212, 222, 11211), 50);
            if (includePkgName) {
                result.put(decode(222, 241, 11765), AdConfigHolder.getContext().getPackageName());
                result.put(decode(241, 255, 6303), AdConfigHolder.getAppInfo().appId);
                // The retry field is added only for positive values, so 0 leaves it out.
                if (retry > 0) {
                    result.put(decode(255, 260, 11972), retry);
                }
            } else {
                result.put(decode(260, 262, 12155), String.valueOf(adJumpParams.getSource()));
                if (adJumpParams.getAdModel().getDeepLink() != null) {
                    // An empty web URL is reported but still written. Only a missing deep link
                    // skips the field.
                    if (TextUtils.isEmpty(adJumpParams.getAdModel().getDeepLink().getWebUrl())) {
                        ExceptionReporter.getInstance().reportMessage(decode(262, 277, 3107));
                    }
                    result.put(decode(277, 284, 5024), adJumpParams.getAdModel().getDeepLink().getWebUrl());
                } else {
                    ExceptionReporter.getInstance().reportMessage(decode(284, 300, 497));
                }
            }
        } catch (Exception e) {
            // Any put failure is reported, and the object built so far is still serialized below.
            ExceptionReporter.getInstance().reportMessage(decode(300, 317, 4152));
        }
        // String.getBytes uses the platform default charset, which is UTF-8 on Android.
        return result.toString().getBytes();
    }

    private void handleResponse(
            AdJumpParams adJumpParams,
            String responseBody,
            ComplianceCallback callback
    ) {
        try {
            if (TextUtils.isEmpty(responseBody)) {
                // An empty body fails with reason 404 and leaves retryCount untouched.
                ExceptionReporter.getInstance().reportMessage(decode(114, 138, 4846));
                sendEvent(404, adJumpParams);
                callback.onFailure();
                return;
            }

            // Reached only with a non-empty body. The reset makes the next submission start again
            // on the first host.
            retryCount.set(0);
            ComplianceInfo complianceInfo = ComplianceInfo.fromJson(responseBody);
            // The parsed info is saved under adJumpParams.id before the status check, so rejected
            // replies are stored too.
            ComplianceManager.getInstance().save(adJumpParams.id, complianceInfo);

            // Any status other than 0 fails with reason 403. Status 0 continues to the extra
            // check.
            if (complianceInfo.getStatus() != 0) {
                sendEvent(403, adJumpParams);
                callback.onFailure();
                return;
            }

            if (TextUtils.isEmpty(complianceInfo.getExtra())) {
                sendEvent(405, adJumpParams);
                callback.onFailure();
                return;
            }

            // The extra string is the only value passed to the caller on success.
            callback.onSuccess(complianceInfo.getExtra());

        } catch (Exception e) {
            // Parse or save exceptions end here. This path reports the throwable and calls
            // onFailure without any sendEvent reason code.
            ExceptionReporter.getInstance().reportThrowable(
                    e,
                    decode(138, 176, 11442)
            );
            callback.onFailure();
        }
    }

    public void sendEvent(int reason, AdJumpParams adJumpParams) {
        JSONObject extra = new JSONObject();
        try {
            // A fresh object holds only the reason code under the key from slice 317–347.
            extra.putOpt(decode(317, 347, 4434), reason);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AdEventReporter.getInstance().sendV3Event(
                decode(347, 379, 10897),
                extra,
                adJumpParams
        );
    }

    public void sendEventWithExtra(int reason, AdJumpParams adJumpParams, JSONObject extra) {
        try {
            // The reason is added to the caller's own JSONObject, so the caller sees the new key
            // afterward. A null extra would throw NullPointerException here, outside the try.
            extra.putOpt(decode(379, 414, 11295), reason);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AdEventReporter.getInstance().sendV3Event(
                decode(414, 448, 12111),
                extra,
                adJumpParams
        );
    }

    // 按异或还原字符串
    private static String decode(int start, int end, int key) {
        // Trace: decode(255, 260, 11972) returns 5 chars, each being encodedStrings[255 + i] ^
        // 11972 cast to char.
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(chars);
    }

    /**
     * Holds the single instance, created when this nested class is first loaded.
     */
    private static class SingletonHolder {
        private static ComplianceRequester instance = new ComplianceRequester();
    }
}
