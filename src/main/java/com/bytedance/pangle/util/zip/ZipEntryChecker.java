/*
 * Scans a ZIP's entries for names that start with a fixed prefix, notes which of three suffixes
 * occur among them, and hashes the CRCs of all prefixed entries. The digest is produced only when
 * all three suffixes are present, and the result array holds the digest, a tag and an error text.
 */
package com.bytedance.pangle.util.zip;

import android.text.TextUtils;

import com.bytedance.pangle.util.HashUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipEntryChecker {
   private static short[] encodedStrings = {9940, 9948, 9933, 9944, 9908, 9936, 9943, 9951, 9910, 572, 560, 575, 568, 567, 564, 546, 549, 607, 572, 567, 6768, 6669, 6680, 5475, 5407, 5406, 5388, 9184, 9214, 9187, 9215, 9208, 9186, 9187, 9143, 9185, 9126, 9143, 9188, 9214, 9200, 9209, 9206, 9187, 9186, 9189, 9202, 9145, 2636, 2603};

   public static String[] inspectZip(File file) {
      String defaultTag = "";
      ZipFile zipFile = null;
      String digest;
      String error;

      try {
         zipFile = new ZipFile(file);
         Enumeration<? extends ZipEntry> entries = zipFile.entries();
         // Holds the CRC of every prefixed entry, including entries matching none of the suffixes;
         // getCrc returns -1 when the CRC is unknown.
         List<Long> crcs = new ArrayList<>();
         boolean hasSecondSuffix = false;
         boolean hasThirdSuffix = false;
         boolean hasFirstSuffix = false;

         while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.getName().startsWith(decodeString(0, 9, 9881))) {
               // The checks are chained, so each entry counts toward at most one suffix, tested in
               // this order.
               if (entry.getName().endsWith(decodeString(9, 20, 625))) {
                  hasFirstSuffix = true;
               } else if (entry.getName().endsWith(decodeString(20, 23, 6750))) {
                  hasSecondSuffix = true;
               } else if (entry.getName().endsWith(decodeString(23, 27, 5453))) {
                  hasThirdSuffix = true;
               }

               crcs.add(entry.getCrc());
            }
         }

         // Concatenate the CRCs of the matching entries in descending order
         Collections.sort(crcs, Collections.reverseOrder());
         // Sorting first makes the string independent of entry order: CRCs 5 and 12 always become
         // "125".
         StringBuilder builder = new StringBuilder();
         for (Long crc : crcs) {
            builder.append(crc);
         }

         if (hasFirstSuffix && hasSecondSuffix && hasThirdSuffix) {
            digest = HashUtils.hashString(builder.toString());
            error = "";
         } else {
            error = decodeString(27, 48, 9111);
            digest = "";
         }
      } catch (Exception e) {
         // Any failure while opening or reading clears both digest and error.
         digest = "";
         error = "";
      } finally {
         ZipCentralDirectory.closeQuietly(zipFile);
      }

      // The second slot holds a fixed tag only when a digest was produced, otherwise the empty
      // default.
      return new String[]{digest, !TextUtils.isEmpty(digest) ? decodeString(48, 50, 2586) : defaultTag, error};
   }

   private static String decodeString(int start, int end, int key) {
      char[] chars = new char[end - start];

      for (int index = 0; index < end - start; ++index) {
         chars[index] = (char) (encodedStrings[start + index] ^ key);
      }

      return new String(chars);
   }
}
