/*
 * Locates the ZIP end-of-central-directory record and reads its fields for the signing block
 * reader, plus a helper that closes a ZipFile while ignoring errors. findEocd reads the file tail
 * into a little-endian buffer, findEocdOffset scans it backwards for the record, and the caller
 * gets a slice starting at the record together with its absolute file offset.
 */
package com.bytedance.pangle.util.zip;

import android.util.Pair;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipFile;

public final class ZipCentralDirectory {
   private static short[] encodedStrings = {5402, 5398, 5391, 5428, 5400, 5402, 5402, 5394, 5401, 5379, 5412, 5406, 5389, 5394, 5453, 5463, 7540, 7503, 7490, 7507, 7540, 7491, 7504, 7504, 7507, 7492, 7446, 7508, 7503, 7490, 7507, 7446, 7513, 7492, 7506, 7507, 7492, 7446, 7515, 7491, 7493, 7490, 7446, 7508, 7507, 7446, 7514, 7519, 7490, 7490, 7514, 7507, 7446, 7507, 7512, 7506, 7519, 7511, 7512};

   static Pair<ByteBuffer, Long> findEocd(RandomAccessFile file, int maxCommentSize) throws IOException {
      if (maxCommentSize < 0 || maxCommentSize > 65535) {
         throw new IllegalArgumentException(decodeString(0, 16, 5495) + maxCommentSize);
      }

      long fileLength = file.length();
      if (fileLength < 22L) {
         return null;
      }

      // Reads 22 bytes plus up to maxCommentSize more, capped by the file length: a 100-byte file
      // with a 65535 limit reads all 100 bytes, and a limit of 0 reads 22.
      ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(maxCommentSize, fileLength - 22L) + 22);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      long bufferOffset = fileLength - buffer.capacity();
      file.seek(bufferOffset);
      file.readFully(buffer.array(), buffer.arrayOffset(), buffer.capacity());
      int eocdOffset = findEocdOffset(buffer);
      if (eocdOffset == -1) {
         return null;
      }

      ((Buffer) buffer).position(eocdOffset);
      ByteBuffer eocd = buffer.slice();
      eocd.order(ByteOrder.LITTLE_ENDIAN);
      // The absolute offset is the start of the tail read plus the record's offset within that
      // tail.
      return Pair.create(eocd, bufferOffset + eocdOffset);
   }

   private static int findEocdOffset(ByteBuffer buffer) {
      checkLittleEndian(buffer);
      int capacity = buffer.capacity();
      if (capacity < 22) {
         return -1;
      }

      int lastPossibleOffset = capacity - 22;
      int maxCommentLength = Math.min(lastPossibleOffset, 65535);

      // Starts from the last 22 bytes (no comment) and steps back one byte at a time; the
      // comment-length field at offset 20 must equal the bytes after the record, so matching
      // signature bytes inside a comment are rejected.
      for (int commentLength = 0; commentLength <= maxCommentLength; commentLength++) {
         int offset = lastPossibleOffset - commentLength;
         // End of central directory signature, with a matching comment length
         if (buffer.getInt(offset) == 101010256 && (buffer.getShort(offset + 20) & 0xffff) == commentLength) {
            return offset;
         }
      }

      return -1;
   }

   static void checkLittleEndian(ByteBuffer buffer) {
      if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
         throw new IllegalArgumentException(decodeString(16, 59, 7478));
      }
   }

   static long readUnsignedInt(ByteBuffer buffer, int offset) {
      // The mask yields the unsigned value, so -1 becomes 4294967295.
      return buffer.getInt(offset) & 0xffffffffL;
   }

   /**
    * Null is ignored, and any Throwable thrown by close is swallowed.
    */
   public static void closeQuietly(ZipFile file) {
      if (file == null) {
         return;
      }

      try {
         file.close();
      } catch (Throwable e) {
      }
   }

   private static String decodeString(int start, int end, int key) {
      char[] chars = new char[end - start];

      for (int index = 0; index < end - start; ++index) {
         chars[index] = (char) (encodedStrings[start + index] ^ key);
      }

      return new String(chars);
   }
}
