/*
 * Keeps app icons as Bitmaps in a single shared LRU cache keyed by a long id. It downloads and
 * downscales them on demand and hands each result to at most one parked callback per id.
 * registerCallback either answers at once from the cache or parks a soft-referenced callback.
 * loadBitmap either answers the parked callback from the cache, or runs a task that fetches the
 * URL, decodes the image near a 60 dp square, reports an event and stores the bitmap, with a
 * chained step that then notifies the parked callback. A parked callback is removed from the map
 * when it is notified.
 */
package com.ss.android.downloadlib.addownload.compliance;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.database.AdEventReporter;
import com.ss.android.downloadlib.exception.ExceptionReporter;
import com.ss.android.downloadlib.report.DisplayUtils;
import com.ss.android.downloadlib.report.TaskRunner;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.network.IDownloadHttpConnection;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;
import com.ss.android.socialbase.downloader.utils.LruCache;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BitmapCache extends LruCache<Long, Bitmap> {

    /**
     * Initialization-on-demand holder: the instance is created the first time getInstance touches
     * Holder, and class initialization makes sure it is created only once.
     */
    private static class Holder {
        private static BitmapCache instance = new BitmapCache();
    }

    public static BitmapCache getInstance() {
        return Holder.instance;
    }

    private BitmapCache() {
        super(8, 8);
    }

    /**
     * Holds one pending callback per id, so registering again for the same id replaces the earlier
     * one. Soft references let the garbage collector clear a callback, in which case the
     * notification is skipped.
     */
    private final Map<Long, SoftReference<BitmapCallback>> callbacks = new HashMap<>();

    public void registerCallback(long id, BitmapCallback callback) {
        // Cache hit: the callback runs right away on the calling thread and is never stored.
        if (get(id) != null) {
            callback.onBitmapLoaded(get(id));
        } else {
            callbacks.put(id, new SoftReference<>(callback));
        }
    }

    public void loadBitmap(final long id, final long downloadId, final String iconUrl) {
        // Cache hit: no download happens, and any parked callback is removed from the map and
        // given the cached bitmap.
        if (get(id) != null) {
            final SoftReference<BitmapCallback> callbackReference = callbacks.remove(id);
            if (callbackReference != null && callbackReference.get() != null) {
                callbackReference.get().onBitmapLoaded(get(id));
            }
        } else {
            // Nothing to fetch: status 12 is reported against downloadId, and any parked callback
            // stays in the map.
            if (TextUtils.isEmpty(iconUrl)) {
                ComplianceReporter.reportStatus(12, downloadId);
                return;
            }
            TaskRunner.execute(new TaskRunner.TaskCallback<Object, Object>() {
                @Override
                public Object run(Object param) {
                    InputStream in = null;
                    try {
                        IDownloadHttpConnection connection = DownloadComponentManager.downloadWithConnection(
                                true, 0, iconUrl, null
                        );
                        if (connection == null) {
                            return null;
                        }
                        in = new BufferedInputStream(connection.getInputStream());
                        // The whole icon may be read to find its bounds, so the mark covers it all.
                        in.mark(Integer.MAX_VALUE);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // The first pass only fills outWidth and outHeight, but it consumes the
                        // stream, which is why the mark above and the reset below are needed.
                        BitmapFactory.decodeStream(in, null, options);
                        final int outWidth = options.outWidth;
                        final int outHeight = options.outHeight;
                        // The target is 60 dp converted to pixels for the current display, used
                        // for both width and height.
                        final int dpToPx = DisplayUtils.dpToPx(AdConfigHolder.getContext(), 60f);
                        options.inSampleSize = calculateInSampleSize(dpToPx, dpToPx, options);
                        options.inJustDecodeBounds = false;
                        // Rewinds to the mark so that the second decode starts again from the
                        // first byte.
                        in.reset();
                        // The second pass decodes pixels subsampled by inSampleSize, and it yields
                        // null when the data cannot be decoded.
                        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                        // 成功与否都report一下
                        JSONObject extra = new JSONObject();
                        try {
                            extra.putOpt(decode(0, 17, 4011), decode(17, 28, 5012));
                            extra.putOpt(decode(28, 41, 7192), outWidth);
                            extra.putOpt(decode(41, 54, 3891), outHeight);
                            // Byte count of the decoded bitmap, or -1 when the decode returned
                            // null.
                            extra.putOpt(decode(54, 62, 3135), bitmap == null ? -1 : bitmap.getByteCount());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        AdEventReporter.getInstance().sendEventById(decode(62, 78, 256), extra, downloadId);
                        // Stored only after the report; if anything earlier in this block throws,
                        // nothing is stored.
                        put(id, bitmap);
                    } catch (Exception e) {
                        // Any failure while connecting, reading or decoding is reported and
                        // swallowed, so this step still returns null normally.
                        ExceptionReporter.getInstance().reportThrowable(e, decode(78, 100, 6047));
                    } finally {
                        // Runs on every path, including the early return when no connection is
                        // obtained.
                        DownloadUtils.safeClose(in);
                    }
                    return null;
                }
            }, null).then(new TaskRunner.TaskCallback<Object, Object>() {
                @Override
                public Object run(Object param) {
                    // Removes the parked callback and passes it get(id), which may be null when
                    // the download or decode failed.
                    final SoftReference<BitmapCallback> callbackReference = callbacks.remove(id);
                    if (callbackReference != null && callbackReference.get() != null) {
                        callbackReference.get().onBitmapLoaded(get(id));
                    }
                    return null;
                }
            }).start();
        }
    }

    /**
     * 计算 Bitmap 的采样大小
     */
    private static int calculateInSampleSize(int reqWidth, int reqHeight, BitmapFactory.Options options) {
        // Returns 1 unless the image exceeds the target on a side; otherwise it takes the smaller
        // of the two rounded ratios. Example: a 600x300 image with a 180 px target gives
        // 600/180=3.33→3 and 300/180=1.67→2, so the result is 2. A side far below the target can
        // round to 0, which BitmapFactory treats like 1. If the bounds decode failed, outWidth is
        // -1 and the result stays 1.
        int inSampleSize = 1;
        if (options.outWidth > reqWidth || options.outHeight > reqHeight) {
            final int widthRatio = Math.round((float) options.outWidth / reqWidth);
            final int heightRatio = Math.round((float) options.outHeight / reqHeight);
            inSampleSize = Math.min(widthRatio, heightRatio);
        }
        return inSampleSize;
    }

    /**
     * Receives the cached bitmap, either on the registering thread or from the step chained after
     * the download.
     */
    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Source table for decode; each call reads one slice of it.
     */
    private static short[] encodedChars = {4041, 4034, 4063, 4038, 4042, 4059, 4084, 4039, 4036, 4042, 4047,
            4084, 4056, 4040, 4046, 4037, 4046, 5104, 5117, 5109, 5112, 5115, 5107, 5067, 5117, 5111, 5115,
            5114, 7281, 7291, 7287, 7286, 7239, 7279, 7281, 7292, 7276, 7280, 7239, 7272, 7264, 3930, 3920,
            3932, 3933, 3931, 3926, 3930, 3924, 3931, 3911, 3948, 3907, 3915, 3165, 3142, 3147, 3162, 3168,
            3164, 3153, 3147, 361, 355, 367, 366, 351, 354, 361, 372, 365, 353, 368, 351, 364, 367, 353, 356,
            6140, 6128, 6130, 6127, 6131, 6134, 6142, 6129, 6140, 6138, 6079, 6134, 6140, 6128, 6129, 6079,
            6139, 6138, 6140, 6128, 6139, 6138};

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
