/*
 * Keeps short-lived records in the DatabaseHelper database, keyed by an ad id plus one field read
 * from a JSON string. A lazily created singleton opens the writable database once. If opening
 * fails, the error goes to ExceptionReporter and database stays null, which turns every later save
 * into a no-op and every lookup into false. saveRecord inserts a timestamped row and then calls
 * deleteRecord. deleteRecord and hasRecord both pass a cutoff 14 days before now, the id and the
 * field value as their three selection arguments. Two settings flags tell callers whether
 * recording is enabled (value 1) or deferred (value 2).
 */
package com.ss.android.downloadlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import org.json.JSONObject;

public class RecordStore {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile RecordStore instance;
    /**
     * Null when opening failed, so every method checks it together with isOpen before touching it.
     */
    private SQLiteDatabase database;

    public static RecordStore getInstance() {
        if (instance == null) {
            synchronized (RecordStore.class) {
                if (instance == null) {
                    instance = new RecordStore();
                }
            }
        }
        return instance;
    }

    private RecordStore() {
        DatabaseHelper dbHelper = new DatabaseHelper(AdConfigHolder.getContext());
        try {
            database = dbHelper.getWritableDatabase();
        } catch (Throwable throwable) {
            // Catching Throwable keeps construction from failing, so the singleton still exists
            // with a null database.
            com.ss.android.downloadlib.exception.ExceptionReporter.getInstance().reportThrowable(throwable, decrypt(0, 16, 2432));
        }
    }

    public boolean isRecordEnabled() {
        // A missing key reads as 0, so recording is off by default. This flag and isRecordDeferred
        // read different keys, so both can be true at once.
        return DownloadSetting.obtainGlobal().optInt(decrypt(88, 106, 12046), 0) == 1;
    }

    public boolean isRecordDeferred() {
        return DownloadSetting.obtainGlobal().optInt(decrypt(70, 88, 6869), 0) == 2;
    }

    public void saveRecord(long adId, String data) {
        // The same string names the JSON field to read and the column it is stored in.
        String key = decrypt(160, 166, 2273);
        if (database == null || !database.isOpen() || adId <= 0 || TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            String value = jsonObject.optString(key);
            // optString returns an empty string for a missing field, so rows without it are
            // skipped. Because this returns early, deleteRecord is not reached either.
            if (TextUtils.isEmpty(value)) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put(decrypt(166, 171, 3883), adId);
            values.put(key, value);
            values.put(decrypt(171, 175, 6906), System.currentTimeMillis());
            // insert reports failure by returning -1, which is not checked here.
            database.insert(decrypt(175, 186, 3259), null, values);

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // This also runs when JSON parsing threw above, because the catch falls through.
        // deleteRecord then parses the same string again and returns early on failure.
        deleteRecord(adId, data);
    }

    // Looks for a matching record, using a cutoff of 14 days before now.
    public boolean hasRecord(long adId, String data) {
        if (database == null || !database.isOpen() || adId <= 0 || TextUtils.isEmpty(data)) {
            return false;
        }
        Cursor cursor = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            String value = jsonObject.optString(decrypt(106, 112, 710));
            if (TextUtils.isEmpty(value)) {
                return false;
            }
            String selection = decrypt(112, 149, 7374);
            // 14 * 24 * 60 * 60 * 1000 is 1,209,600,000 and fits in an int before the subtraction
            // from the long time. For example, a current time of 1,700,000,000,000 gives a cutoff
            // of 1,698,790,400,000.
            String[] selectionArgs = new String[]{String.valueOf(System.currentTimeMillis() - 14 * 24 * 60 * 60 * 1000), String.valueOf(adId), value};
            cursor = database.query(decrypt(149, 160, 10408), DatabaseHelper.tableColumns, selection,
                    selectionArgs, null, null, null, null);
            int count = cursor.getCount();
            // Only the row count is used; the projected columns are never read.
            return count > 0;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        } finally {
            // The finally block also closes the cursor on the early returns inside the try.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void deleteRecord(long adId, String data) {
        if (database == null || !database.isOpen() || adId <= 0 || TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            String value = jsonObject.optString(decrypt(16, 22, 1804));
            if (TextUtils.isEmpty(value)) {
                return;
            }
            String whereClause = decrypt(22, 59, 4830);
            // The cutoff is recomputed here, so it is a few milliseconds later than the timestamp
            // saveRecord just wrote.
            String[] whereArgs = new String[]{String.valueOf(System.currentTimeMillis() - 14 * 24 * 60 * 60 * 1000), String.valueOf(adId), value};
            database.delete(decrypt(59, 70, 7098), whereClause, whereArgs);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static short[] encoded = {2499, 2540, 2537, 2531, 2539, 2501, 2550, 2533, 2542, 2548, 2504, 2533, 2540, 2544,
            2533, 2546, 1918, 1897, 1917, 1875, 1893, 1896, 4778, 4791, 4787, 4795, 4862, 4834, 4862, 4833, 4862, 4767,
            4752, 4762, 4862, 4799, 4794, 4737, 4791, 4794, 4862, 4835, 4862, 4833, 4862, 4767, 4752, 4762, 4862, 4780,
            4795, 4783, 4737, 4791, 4794, 4862, 4835, 4862, 4833, 7129, 7126, 7123, 7129, 7121, 7141, 7135, 7116, 7135,
            7124, 7118, 6838, 6841, 6844, 6838, 6846, 6794, 6832, 6819, 6832, 6843, 6817, 6794, 6822, 6818, 6844, 6817,
            6838, 6845, 12141, 12130, 12135, 12141, 12133, 12113, 12139, 12152, 12139, 12128, 12154, 12113, 12157,
            12153, 12135, 12154, 12141, 12134, 692, 675, 695, 665, 687, 674, 7354, 7335, 7331, 7339, 7406, 7408, 7406,
            7409, 7406, 7311, 7296, 7306, 7406, 7343, 7338, 7313, 7335, 7338, 7406, 7411, 7406, 7409, 7406, 7311, 7296,
            7306, 7406, 7356, 7339, 7359, 7313, 7335, 7338, 7406, 7411, 7406, 7409, 10443, 10436, 10433, 10443, 10435,
            10487, 10445, 10462, 10445, 10438, 10460, 2195, 2180, 2192, 2238, 2184, 2181, 3914, 3919, 3956, 3906, 3919,
            6798, 6803, 6807, 6815, 3288, 3287, 3282, 3288, 3280, 3300, 3294, 3277, 3294, 3285, 3279};

    private static String decrypt(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) chars[i] = (char) (encoded[start + i] ^ key);
        return new String(chars);
    }
}
