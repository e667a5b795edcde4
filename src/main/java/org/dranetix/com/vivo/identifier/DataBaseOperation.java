/*
 * Reads, inserts and deletes values through the ContentResolver, choosing a content URI by an
 * operation code from 0 to 7. queryValue handles codes 0–5, insertValues handles 6 and 7, and
 * deleteValues handles only 6; for some codes the caller's value is appended to the base URI. Each
 * method logs the outcome and returns null or false instead of throwing for an unhandled code, a
 * null cursor, or any exception from the provider. URIs, the column name, the selection, log tags
 * and messages are all XOR-decoded from decodedBytes with per-call index ranges and keys.
 */
package org.dranetix.com.vivo.identifier;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * 通过ContentProvider读写数据
 */
public class DataBaseOperation {
  /**
   * Operation codes; each method maps only some of them to a URI, and every other code yields no
   * URI.
   */
  private static final int CODE_0 = 0;
  private static final int CODE_1 = 1;
  private static final int CODE_2 = 2;
  private static final int CODE_3 = 3;
  private static final int CODE_4 = 4;
  private static final int CODE_5 = 5;
  private static final int CODE_6 = 6;
  private static final int CODE_7 = 7;
  private static short[] decodedBytes = {
          8805, 8830, 8800, 8812, 8800, 8823, 8824, 8812, 8823, 8817, 8432, 8444, 8445, 8423,
          8438, 8445, 8423, 8361, 8380, 8380, 8432, 8444, 8446, 8381, 8421, 8442, 8421, 8444, 8381, 8434, 8433, 8438,
          8381, 8438, 8427, 8442, 8439, 8438, 8445, 8423, 8442, 8437, 8442, 8438, 8417, 8380, 8436, 8422, 8442, 8439,
          6779, 6775, 6774, 6764, 6781, 6774, 6764, 6690, 6711, 6711, 6779, 6775, 6773, 6710, 6766, 6769, 6766, 6775,
          6710, 6766, 6773, 6763, 6710, 6737, 6780, 6728, 6762, 6775, 6766, 6769, 6780, 6781, 6762, 6711, 6737, 6780,
          6781, 6774, 6764, 6769, 6782, 6769, 6781, 6762, 6737, 6780, 6711, 6743, 6745, 6737, 6748, 6731, 6732, 6745,
          6732, 6733, 6731, 6727, 9464, 9460, 9461, 9455, 9470, 9461, 9455, 9377, 9396, 9396, 9464, 9460, 9462, 9397,
          9453, 9458, 9453, 9460, 9397, 9453, 9462, 9448, 9397, 9426, 9471, 9419, 9449, 9460, 9453, 9458, 9471, 9470,
          9449, 9396, 9426, 9471, 9470, 9461, 9455, 9458, 9469, 9458, 9470, 9449, 9426, 9471, 9396, 9422, 9439, 9426,
          9439, 616, 612, 613, 639, 622, 613, 639, 561, 548, 548, 616, 612, 614, 549, 637, 610, 637, 612, 549, 637,
          614, 632, 549, 578, 623, 603, 633, 612, 637, 610, 623, 622, 633, 548, 578, 623, 622, 613, 639, 610, 621,
          610, 622, 633, 578, 623, 548, 586, 586, 578, 591, 596, 4777, 4773, 4772, 4798, 4783, 4772, 4798, 4848, 4837,
          4837, 4777, 4773, 4775, 4836, 4796, 4771, 4796, 4773, 4836, 4796, 4775, 4793, 4836, 4739, 4782, 4762, 4792,
          4773, 4796, 4771, 4782, 4783, 4792, 4837, 4739, 4782, 4783, 4772, 4798, 4771, 4780, 4771, 4783, 4792, 4739,
          4782, 4837, 4764, 4747, 4739, 4750, 4757, 29, 17, 16, 10, 27, 16, 10, 68, 81, 81, 29, 17, 19, 80, 8, 23, 8,
          17, 80, 8, 19, 13, 80, 55, 26, 46, 12, 17, 8, 23, 26, 27, 12, 81, 55, 26, 27, 16, 10, 23, 24, 23, 27, 12,
          55, 26, 81, 49, 63, 55, 58, 7910, 7921, 7932, 7909, 7925, 1015, 992, 1009, 1008, 1015, 1003, 933, 998, 1008,
          1015, 1014, 1002, 1015, 933, 1004, 1014, 933, 1003, 1008, 1001, 1001, 937, 1015, 992, 1009, 1008, 1015,
          1003, 1221, 1234, 1219, 1218, 1221, 1241, 1175, 1236, 1218, 1221, 1220, 1240, 1221, 1175, 1246, 1220, 1175,
          1234, 1221, 1221, 1240, 1221, 1926, 1949, 1923, 1935, 1923, 1940, 1947, 1935, 1940, 1938, 126, 114, 115,
          105, 120, 115, 105, 39, 50, 50, 126, 114, 112, 51, 107, 116, 107, 114, 51, 107, 112, 110, 51, 84, 121, 77,
          111, 114, 107, 116, 121, 120, 111, 50, 84, 121, 120, 115, 105, 116, 123, 116, 120, 111, 84, 121, 50, 82, 92,
          84, 89, 95, 81, 92, 94, 86, 66, 3906, 3923, 3921, 3929, 3923, 3925, 3927, 3964, 3923, 3935, 3927, 3855,
          3853, 3858, 3923, 3932, 3926, 3858, 3911, 3931, 3926, 3855, 3853, 4709, 4708, 4717, 4708, 4725, 4708, 4667,
          7967, 7944, 7961, 7960, 7967, 7939, 8013, 7945, 7944, 7937, 7944, 7961, 7944, 8013, 7940, 7966, 8013, 7944,
          7967, 7967, 7938, 7967, 1686, 1677, 1683, 1695, 1683, 1668, 1675, 1695, 1668, 1666, 5157, 5161, 5160, 5170,
          5155, 5160, 5170, 5244, 5225, 5225, 5157, 5161, 5163, 5224, 5168, 5167, 5168, 5161, 5224, 5168, 5163, 5173,
          5224, 5135, 5154, 5142, 5172, 5161, 5168, 5167, 5154, 5155, 5172, 5225, 5135, 5154, 5155, 5160, 5170, 5167,
          5152, 5167, 5155, 5172, 5135, 5154, 5225, 5141, 5138, 5127, 5138, 5135, 5141, 5138, 5135, 5125, 5141, 5145,
          4416, 4428, 4429, 4439, 4422, 4429, 4439, 4377, 4364, 4364, 4416, 4428, 4430, 4365, 4437, 4426, 4437, 4428,
          4365, 4437, 4430, 4432, 4365, 4458, 4423, 4467, 4433, 4428, 4437, 4426, 4423, 4422, 4433, 4364, 4458, 4423,
          4422, 4429, 4439, 4426, 4421, 4426, 4422, 4433, 4458, 4423, 4364, 4460, 4450, 4458, 4455, 4449, 4463, 4450,
          4448, 4456, 4476, 7162, 7165, 7136, 7158, 7137, 7143, 7081, 3006, 2985, 3000, 3001, 3006, 2978, 3052, 2981,
          2978, 3007, 2985, 3006, 3000, 3052, 2981, 3007, 3052, 2985, 3006, 3006, 2979, 3006, 2675, 2664, 2678, 2682,
          2678, 2657, 2670, 2682, 2657, 2663, 7023, 7011, 7010, 7032, 7017, 7010, 7032, 6966, 6947, 6947, 7023, 7011,
          7009, 6946, 7034, 7013, 7034, 7011, 6946, 7034, 7009, 7039, 6946, 6981, 7016, 7004, 7038, 7011, 7034, 7013,
          7016, 7017, 7038, 6947, 6981, 7016, 7017, 7010, 7032, 7013, 7018, 7013, 7017, 7038, 6981, 7016, 5761, 5773,
          5772, 5782, 5767, 5772, 5782, 5848, 5837, 5837, 5761, 5773, 5775, 5836, 5780, 5771, 5780, 5773, 5836, 5763,
          5760, 5767, 5836, 5767, 5786, 5771, 5766, 5767, 5772, 5782, 5771, 5764, 5771, 5767, 5776, 5837, 5765, 5783,
          5771, 5766, 7024, 7015, 7018, 7027, 7011, 8880, 8894, 8886, 8891, 5722, 5722, 5714, 5727, 5843, 5828, 5836,
          5825, 5964, 5954, 5962, 5959, 5953, 5967, 5954, 5952, 5960, 9900, 9890, 9898, 9895, 9904, 9911, 9890, 9911,
          9910, 9904, 456, 463, 474, 463, 466, 456, 463, 466, 472, 456, 591, 606, 595, 606};


  /**
   * Decoded during static initialisation, which runs in textual order, so decodedBytes must stay
   * declared above these fields or decoding would read a null array.
   */
  private static String reservedText = decodeMethod(642, 652, 2597);

  private static String spareText = decodeMethod(652, 698, 6924);

  private static String extraText = decodeMethod(698, 738, 5858);

  private static String storedText = decodeMethod(738, 743, 6918);

  private static String presetText = decodeMethod(743, 747, 8959);

  private static String keptText = decodeMethod(747, 751, 5659);

  private static String heldText = decodeMethod(751, 755, 5765);

  private static String auxiliaryText = decodeMethod(755, 764, 5891);

  private static String residualText = decodeMethod(764, 774, 9955);

  private static String surplusText = decodeMethod(774, 784, 411);

  private static String idleText = decodeMethod(784, 788, 538);

  /**
   * Used only to reach getContentResolver, so the object keeps this context alive for as long as
   * it exists.
   */
  private Context context;

  DataBaseOperation(Context paramContext) {
    this.context = paramContext;
  }

  /**
   * 插入values，通过BulkInsert进行插入
   * @param operationType 操作类型见CODE
   * @param value 数据
   * @return 是否插入成功
   */
  boolean insertValues(int operationType, String value, ContentValues[] contentValues) {
    String tag =
        DataBaseOperation.decodeMethod(488, 498, 1728);
    Uri uri = null;
    // Only codes 6 and 7 produce a URI, and all other codes, including unknown ones, fall through
    // to default and return false.
    switch (operationType) {
      case CODE_0:
      case CODE_1:
      case CODE_2:
      case CODE_3:
      case CODE_4:
      case CODE_5:
      default:
        break;
      case CODE_6:
        // The value is concatenated as a path suffix; a null value is appended as the four
        // characters "null" by string concatenation.
        uri =
            Uri.parse(
                DataBaseOperation.decodeMethod(556, 613, 4387)
                    + value);
        break;
      case CODE_7:
        uri =
            Uri.parse(
                DataBaseOperation.decodeMethod(498, 556, 5190) + value);
        break;
    }
    if (uri == null) {
      return false;
    }
    try {
      // bulkInsert returns the number of rows the provider reports as inserted; any nonzero count
      // counts as success.
      int ret = this.context.getContentResolver().bulkInsert(uri, contentValues);
      Log.d(tag, DataBaseOperation.decodeMethod(613, 620, 7059) + ret);
      return ret != 0;
    } catch (Exception e) {
      Log.e(tag, DataBaseOperation.decodeMethod(620, 642, 3020));
    }
    return false;
  }

  /**
   * 查询values，通过Query进行查询
   * @param operationType 操作类型见CODE
   * @param value 数据
   * @return 查询到的值
   */
  String queryValue(int operationType, String value) {
    String tag =
        DataBaseOperation.decodeMethod(0,10, 8755);
    String result = null;
    Uri uri = null;
    // Codes 0, 3 and 5 use fixed URIs, while 1, 2 and 4 append the value; codes 6, 7 and any other
    // code return null before any query is made.
    switch (operationType) {
      case CODE_0:
        uri =
            Uri.parse(
                DataBaseOperation.decodeMethod(263, 314, 126));
        break;
      case CODE_1:
        uri =
            Uri.parse(
                DataBaseOperation.decodeMethod(211, 263, 4810)
                    + value);
        break;
      case CODE_2:
        uri =
            Uri.parse(
                DataBaseOperation.decodeMethod(159, 211, 523)
                    + value);
        break;
      case CODE_3:
        uri =
            Uri.parse(
                DataBaseOperation.decodeMethod(108, 159, 9371));
        break;
      case CODE_4:
        uri =
            Uri.parse(
                DataBaseOperation.decodeMethod(50,108, 6680) + value);
        break;
      case CODE_5:
        uri =
            Uri.parse(
                DataBaseOperation.decodeMethod(10,50, 8339));
        break;
      case CODE_6:
      case CODE_7:
      default:
        break;
    }
    if (uri == null) {
      return null;
    }
    Cursor cursor = null;
    try {
      // Asks for all columns with no selection or sort order, and only the first row is read
      // below.
      cursor = this.context.getContentResolver().query(uri, null, null, null, null);
      if (cursor != null) {
        // An empty cursor leaves result null. If the decoded column is absent, getColumnIndex
        // returns -1 and getString then throws, which the catch below turns into a null result.
        if (cursor.moveToNext()) {
          result =
              cursor.getString(
                  cursor.getColumnIndex(
                      DataBaseOperation.decodeMethod(314, 319,7824)));
        }
      } else {
        // query returns null when no provider answers for the URI; this is logged and the method
        // returns null.
        Log.d(tag, DataBaseOperation.decodeMethod(319, 347,901));
      }
    } catch (Exception e) {
      Log.e(tag, DataBaseOperation.decodeMethod(347, 369,1207));
    } finally {
      // The cursor is closed in finally so that it is released on success, on an empty result and
      // after an exception.
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * 删除values
   * @param operationType 操作类型见CODE
   * @param value 数据
   * @return 是否删除成功
   */
  boolean deleteValues(int operationType, String value, String value1, String value2) {
    String tag =
        DataBaseOperation.decodeMethod(369,379, 2000);
    Uri uri = null;
    // There is no default branch here, but an unknown code still leaves uri null and returns
    // false; only code 6 builds a URI.
    switch (operationType) {
      case CODE_0:
      case CODE_1:
      case CODE_2:
      case CODE_3:
      case CODE_4:
      case CODE_5:
        break;
      case CODE_6:
        uri =
            Uri.parse(
                DataBaseOperation.decodeMethod(379,436, 29)
                    + value);
        break;
      case CODE_7:
        break;
    }
    if (uri == null) {
      return false;
    }
    try {
      // value1 and value2 fill the selection's ? marks in that order; ret is the number of rows
      // deleted, and zero means failure.
      int ret =
          this.context
              .getContentResolver()
              .delete(uri, DataBaseOperation.decodeMethod(436,459, 3890), new String[] {value1, value2});
      Log.d(tag, DataBaseOperation.decodeMethod(459, 466,4609) + ret);
      return ret != 0;
    } catch (Exception e) {
      Log.e(tag, DataBaseOperation.decodeMethod(466, 488,8045));
    }
    return false;
  }

  /**
   * Same decoding as in the other classes: end - start chars, each decodedBytes[start + i] ^ xor;
   * an out-of-range pair throws, and because static fields call this method, that would fail class
   * initialisation.
   */
  private static String decodeMethod(int start, int end, int xor) {
    int length = end - start;
    char[] decodedChars = new char[length];
    for (int i = 0; i < length; i++) {
      decodedChars[i] = (char)(decodedBytes[start + i] ^ xor);
    }
    return new String(decodedChars);
  }
}
