/*
 * Opens an SQLite database through SQLiteOpenHelper under a decoded file name at schema version 1,
 * and exposes it as a DatabaseProvider. Creating and upgrading the database do nothing. A
 * downgrade runs wipeDatabase, which reads name and sql pairs from a decoded table and executes a
 * script built from each pair. Every string constant comes from decodeString.
 */
package com.google.android.exoplayer2.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.exoplayer2.util.Log;

public final class ExoDatabaseProvider extends SQLiteOpenHelper implements DatabaseProvider {

  private static short[] encodedChars = new short[]{316, 289, 310, 297, 309, 312, 288, 316, 299, 262, 304, 311, 301, 316, 299, 311, 312, 309, 375, 317, 315, -5763, -5776, -5767, -5780, -6977, -6992, -6980, -6988, -1864, -1862, -1881, -1886, -1857, -1874, -1900, -1882, -1878, -1864, -1857, -1874, -1863, -3587, -3585, -3614, -3609, -3590, -3605, -3631, -3587, -3605, -3585, -3589, -3605, -3616, -3603, -3605, -2146, -2168, -2155, -2166, -2054, -4205, -4102, -4107, -4205, -4106, -4117, -4102, -4128, -4121, -4128, -4205, -5950, -5889, -5912, -5949, -5914, -5901, -5914, -5915, -5914, -5900, -5918, -5929, -5899, -5912, -5903, -5906, -5917, -5918, -5899, -13444, -13493, -13493, -13482, -13493, -13543, -13476, -13503, -13476, -13478, -13492, -13491, -13488, -13481, -13474, -13543, -1382, -1401, -1392, -1393, -1389, -1378, -1402, -1382, -1395, -1376, -1386, -1391, -1397, -1382, -1395, -1391, -1378, -1389, -1327, -1381, -1379, 23389, 23392, 23415, 23388, 23417, 23404, 23417, 23418, 23417, 23403, 23421, 23368, 23402, 23415, 23406, 23409, 23420, 23421, 23402};
  public static String DATABASE_NAME = decodeString(108, 129, -1281);

        /**
         * Returns characters start to end-1 of encodedChars, each XORed with key and cut to 16
         * bits. If end is below start, or the range runs past the array, an exception is thrown.
         */
        private static String decodeString(int start, int end, int key) {
    char[] chars = new char[end - start];
    for (int i = 0; i < end - start; i++) {
      chars[i] = (char) (encodedChars[i + start] ^ key);
    }
    return new String(chars);
  }

  /**
   * @param context Any context.
   */
  public ExoDatabaseProvider(Context context) {
    // Passing the application context keeps a short-lived context, such as an Activity, from being
    // held by this helper.
    super(context.getApplicationContext(), decodeString(0, 21, 345), null, VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Do nothing.
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Do nothing.
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // SQLiteOpenHelper's default onDowngrade throws, so overriding it lets the database open after
    // a version drop.
    wipeDatabase(db);
  }

  private static void wipeDatabase(SQLiteDatabase db) {
    String[] projection =
        new String[] {
            decodeString(21, 25, -5879), decodeString(25, 29, -6959)
        };
    // The projection order puts the name in column 0 and its sql in column 1.
    try (Cursor cursor = db.query(decodeString(29, 42, -1845), projection, /* selection= */ null,
        /* selectionArgs= */ null, /* groupBy= */ null, /* having= */ null, /* orderBy= */ null)) {
      while (cursor.moveToNext()) {
        String name = cursor.getString(0);
        String sql = cursor.getString(1);
        // Rows whose sql equals the decoded constant are skipped. A null sql never equals it, so
        // such rows are still processed.
        if (!decodeString(42, 57, -3698).equals(sql)) {
          String script = decodeString(57, 62, -2086) + name + decodeString(62, 73, -4173) + sql;
          try {
            db.execSQL(script);
          } catch (SQLException e) {
            // A failing script is logged and the loop goes on, so one bad row does not stop the
            // rest.
            Log.e(decodeString(73, 92, -6009), decodeString(92, 108, -13511) + script, e);
          }
        }
      }
    }
  }
  /**
   * Raising this above the stored version calls onUpgrade, which does nothing. Lowering it below
   * the stored version calls onDowngrade.
   */
  private static final int VERSION = 1;
  private static String TAG = decodeString(129, 148, 23320);
}
