/*
 * Opens a version-1 SQLite database whose name, table definition and column names are all rebuilt
 * at runtime from the embedded short array by decrypt. onCreate runs one built statement.
 * onUpgrade runs a second built statement and then calls onCreate again. tableColumns is
 * package-visible, so other classes in this package can use the same four names as a query
 * projection.
 */
package com.ss.android.downloadlib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // The database name comes from slice 18..29 of encoded. The null factory gives default
        // cursors. Because the version is fixed at 1, onUpgrade runs only when a stored database
        // reports an older version.
        super(context, decrypt(18, 29, 6936), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(decrypt(29, 145, 25777));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This statement (slice 145..177) must run before onCreate, because onCreate then runs its
        // create statement against the database as this statement leaves it.
        db.execSQL(decrypt(145, 177, -16738));
        onCreate(db);
    }

    /**
     * Every decrypt call in this class reads from this array. Columns use 0..18, the name 18..29,
     * onCreate 29..145 and onUpgrade 145..177.
     */
    private static short[] encoded = {2960, 2982, 2987, 3168, 3173, 3166, 3176, 3173, 8189, 8170, 8190, 8144, 8166, 8171,
            1336, 1317, 1313, 1321, 7035, 7028, 7025, 7035, 7027, 6983, 7037, 7022, 7037, 7030, 7020, 25842, 25827,
            25844, 25840, 25829, 25844, 25745, 25829, 25840, 25843, 25853, 25844, 25745, 25848, 25847, 25745, 25855,
            25854, 25829, 25745, 25844, 25833, 25848, 25826, 25829, 25826, 25745, 25810, 25821, 25816, 25810, 25818,
            25838, 25812, 25799, 25812, 25823, 25797, 25753, 25838, 25816, 25813, 25745, 25848, 25855, 25829, 25844,
            25846, 25844, 25827, 25745, 25825, 25827, 25848, 25852, 25840, 25827, 25832, 25745, 25850, 25844, 25832,
            25745, 25840, 25828, 25829, 25854, 25848, 25855, 25842, 25827, 25844, 25852, 25844, 25855, 25829, 25757,
            25808, 25813, 25838, 25816, 25813, 25745, 25848, 25855, 25829, 25844, 25846, 25844, 25827, 25757, 25795,
            25812, 25792, 25838, 25816, 25813, 25745, 25829, 25844, 25833, 25829, 25757, 25797, 25816, 25820, 25812,
            25745, 25848, 25855, 25829, 25844, 25846, 25844, 25827, 25752, -16678, -16692, -16687, -16690, -16706,
            -16694, -16673, -16676, -16686, -16677, -16706, -16681, -16680, -16706, -16677, -16698, -16681, -16691,
            -16694, -16691, -16706, -16643, -16654, -16649, -16643, -16651, -16703, -16645, -16664, -16645, -16656,
            -16662};

    /**
     * Built once during class initialization. The order of the four names is fixed by the slice
     * order.
     */
    static final String[] tableColumns = {decrypt(0, 3, 3023), decrypt(3, 8, 3073), decrypt(8, 14, 8079),
            decrypt(14, 18, 1356)};

    /**
     * Builds end - start characters, each being encoded[start + i] XOR key cut to 16 bits, with
     * end exclusive. For example, start 0 and end 3 yields a 3-character string. If end is below
     * start, a NegativeArraySizeException is thrown; a slice past the array throws an index
     * exception.
     */
    private static String decrypt(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) chars[i] = (char) (encoded[start + i] ^ key);
        return new String(chars);
    }

}
