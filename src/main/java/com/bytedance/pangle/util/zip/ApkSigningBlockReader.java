/*
 * Locates the APK signing block through the ZIP end-of-central-directory record and reports a
 * digest of that block along with which signature-scheme pair it holds. readSignatureInfo calls
 * openSigningBlock, which finds the EOCD with ZipCentralDirectory, checks the central directory
 * bounds and the 24-byte footer, and reads the whole block into a little-endian buffer.
 * sliceBuffer then exposes only the ID-value pairs, and readSignatureInfo walks them until it
 * meets a v2 or v3 ID. Every message text is built at run time by decodeString from the shared
 * short table.
 */
package com.bytedance.pangle.util.zip;

import android.util.Pair;

import com.bytedance.pangle.util.HashUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ApkSigningBlockReader {
   /**
    * Shared source for all message texts: decodeString XORs a start-inclusive, end-exclusive range
    * of these values with a per-call key.
    */
   private static short[] encodedStrings = {2783, 2772, 2782, 2714, 2692, 2714, 2777, 2779, 2762, 2779, 2777, 2771, 2766, 2755, 2688, 2714, 1549, 1555, 1549, 3223, 3228, 3222, 3282, 3278, 3282, 3201, 3206, 3219, 3200, 3206, 3272, 3282, 6438, 6458, 6438, 6462, 5521, 5570, 5592, 5579, 5588, 5521, 5598, 5572, 5573, 5521, 5598, 5591, 5521, 5571, 5584, 5599, 5590, 5588, 5515, 5521, 5724, 5709, 5718, 5693, 5710, 5748, 5754, 5747, 5748, 5747, 5754, 5693, 5727, 5745, 5746, 5758, 5750, 5693, 5752, 5747, 5737, 5743, 5732, 5693, 5694, 9845, 9744, 8478, 8570, 6090, 6086, 6023, 6032, 6023, 6031, 6026, 6023, 6020, 6026, 6019, 6108, 6086, 676, 643, 670, 664, 651, 651, 644, 654, 644, 648, 643, 665, 717, 649, 652, 665, 652, 717, 665, 642, 717, 671, 648, 652, 649, 717, 670, 644, 663, 648, 717, 642, 651, 717, 684, 701, 678, 717, 702, 644, 650, 643, 644, 643, 650, 717, 687, 641, 642, 654, 646, 717, 648, 643, 665, 671, 660, 717, 718, 634, 612, 633, 613, 610, 632, 633, 557, 635, 575, 557, 555, 557, 635, 574, 557, 638, 612, 618, 611, 620, 633, 632, 639, 616, 547, 190, 133, 136, 153, 190, 137, 154, 154, 153, 142, 220, 158, 133, 136, 153, 220, 147, 142, 152, 153, 142, 220, 145, 137, 143, 136, 220, 158, 153, 220, 144, 149, 136, 136, 144, 153, 220, 153, 146, 152, 149, 157, 146, 2100, 2551, 2534, 2557, 2454, 2533, 2527, 2513, 2520, 2527, 2520, 2513, 2454, 2548, 2522, 2521, 2517, 2525, 2454, 2501, 2527, 2508, 2515, 2501, 2454, 2527, 2520, 2454, 2526, 2515, 2519, 2514, 2515, 2500, 2454, 2519, 2520, 2514, 2454, 2512, 2521, 2521, 2498, 2515, 2500, 2454, 2514, 2521, 2454, 2520, 2521, 2498, 2454, 2523, 2519, 2498, 2517, 2526, 2444, 2454, 9795, 9749, 9744, 9795, 4358, 4375, 4364, 4455, 4372, 4398, 4384, 4393, 4398, 4393, 4384, 4455, 4357, 4395, 4392, 4388, 4396, 4455, 4392, 4385, 4385, 4404, 4386, 4403, 4455, 4392, 4402, 4403, 4455, 4392, 4385, 4455, 4405, 4390, 4393, 4384, 4386, 4477, 4455, 8561, 8544, 8571, 8464, 8547, 8537, 8535, 8542, 8537, 8542, 8535, 8464, 8562, 8540, 8543, 8531, 8539, 8464, 8515, 8537, 8522, 8533, 8464, 8543, 8517, 8516, 8464, 8543, 8534, 8464, 8514, 8529, 8542, 8535, 8533, 8458, 8464, 6445, 6412, 6467, 6434, 6451, 6440, 6467, 6448, 6410, 6404, 6413, 6410, 6413, 6404, 6467, 6433, 6415, 6412, 6400, 6408, 6467, 6401, 6406, 6405, 6412, 6417, 6406, 6467, 6457, 6442, 6451, 6467, 6432, 6406, 6413, 6423, 6417, 6402, 6415, 6467, 6439, 6410, 6417, 6406, 6400, 6423, 6412, 6417, 6426, 85, 68, 95, 52, 96, 123, 123, 52, 103, 121, 117, 120, 120, 52, 114, 123, 102, 52, 85, 68, 95, 52, 71, 125, 115, 122, 125, 122, 115, 52, 86, 120, 123, 119, 127, 58, 52, 78, 93, 68, 52, 87, 113, 122, 96, 102, 117, 120, 52, 80, 125, 102, 113, 119, 96, 123, 102, 109, 52, 123, 114, 114, 103, 113, 96, 46, 52, 2760, 2779, 2754, 2738, 2769, 2807, 2812, 2790, 2784, 2803, 2814, 2738, 2774, 2811, 2784, 2807, 2801, 2790, 2813, 2784, 2795, 2738, 2811, 2785, 2738, 2812, 2813, 2790, 2738, 2811, 2815, 2815, 2807, 2806, 2811, 2803, 2790, 2807, 2814, 2795, 2738, 2804, 2813, 2814, 2814, 2813, 2789, 2807, 2806, 2738, 2800, 2795, 2738, 2775, 2812, 2806, 2738, 2813, 2804, 2738, 2769, 2807, 2812, 2790, 2784, 2803, 2814, 2738, 2774, 2811, 2784, 2807, 2801, 2790, 2813, 2784, 2795, 3330, 3345, 3336, 3448, 3355, 3389, 3382, 3372, 3370, 3385, 3380, 3448, 3356, 3377, 3370, 3389, 3387, 3372, 3383, 3370, 3361, 3448, 3383, 3390, 3390, 3371, 3389, 3372, 3448, 3383, 3373, 3372, 3448, 3383, 3390, 3448, 3370, 3385, 3382, 3391, 3389, 3426, 3448, 8741, 8747, 8785, 8770, 8795, 8747, 8782, 8805, 8815, 8747, 8804, 8813, 8747, 8776, 8814, 8805, 8831, 8825, 8810, 8807, 8747, 8783, 8802, 8825, 8814, 8808, 8831, 8804, 8825, 8818, 8747, 8804, 8813, 8813, 8824, 8814, 8831, 8753, 8747, 8345, 8330, 8339, 8437, 8439, 8419, 8322, 8339, 8328, 8419, 8365, 8364, 8375, 8419, 8368, 8374, 8371, 8371, 8364, 8369, 8375, 8358, 8359, 6841, 6808, 6787, 6871, 6806, 6809, 6871, 6838, 6823, 6844, 6871, 6801, 6814, 6811, 6802, 6861, 6871, 6829, 6846, 6823, 6871, 6834, 6809, 6803, 6871, 6808, 6801, 6871, 6836, 6802, 6809, 6787, 6789, 6806, 6811, 6871, 6835, 6814, 6789, 6802, 6804, 6787, 6808, 6789, 6798, 6871, 6789, 6802, 6804, 6808, 6789, 6803, 6871, 6809, 6808, 6787, 6871, 6801, 6808, 6786, 6809, 6803};

   /**
    * Returns a three-element array of digest, scheme label and error text; the digest is filled
    * only when a v2 or v3 pair is found, and any exception is caught and sets the error slot to an
    * empty string.
    */
   public static String[] readSignatureInfo(File file) {
      String digest = "";
      String signatureScheme = "";
      String error;

      try {
         ByteBuffer signingBlock = openSigningBlock(file);
         if (signingBlock.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException(decodeString(183, 226, 252));
         }

         // Skip the leading size field and the trailing size + magic (24 bytes)
         ByteBuffer pairs = sliceBuffer(signingBlock, signingBlock.capacity() - 24);
         // One-based index of the pair being parsed, used only in the error messages.
         int entryCount = 0;
         boolean found = false;

         while (pairs.hasRemaining()) {
            ++entryCount;
            // Each pair starts with an 8-byte little-endian length, so fewer than 8 remaining
            // bytes means the pair is truncated.
            if (pairs.remaining() < 8) {
               throw new Exception(decodeString(98, 157, 749) + entryCount);
            }

            long pairLength = pairs.getLong();
            String messageMiddle = decodeString(36, 56, 5553);
            String messageStart = decodeString(56, 81, 5661);
            // The length must cover at least the 4-byte ID and fit in an int, because it is added
            // to the buffer position below.
            if (pairLength < 4L || pairLength > 2147483647L) {
               throw new Exception(messageStart + entryCount + messageMiddle + pairLength);
            }

            int length = (int) pairLength;
            // Computed before the ID is read, so skipping lands past the whole pair: with the
            // length read at position 0, the position becomes 8, and a length of 12 gives 20
            // (4-byte ID plus 8 value bytes).
            int nextPosition = pairs.position() + length;
            if (length > pairs.remaining()) {
               throw new Exception(messageStart + entryCount + messageMiddle + length + decodeString(85, 98, 6118) + pairs.remaining());
            }

            // The 4-byte ID sits right after the length; the value bytes that follow are never
            // read here.
            int blockId = pairs.getInt();
            // Signature scheme v3 block ID
            if (blockId == -262969152) {
               signatureScheme = decodeString(81, 83, 9763);
               found = true;
               break;
            }

            // Signature scheme v2 block ID
            if (blockId == 1896449818) {
               signatureScheme = decodeString(83, 85, 8520);
               found = true;
               break;
            }

            ((Buffer) pairs).position(nextPosition);
         }

         if (found) {
            // The backing array is exactly the allocated block, so the hash covers the leading
            // size field, every pair and the footer.
            digest = HashUtils.hashBytes(signingBlock.array());
            error = "";
         } else {
            // No pair carried a v2 or v3 ID, so the digest stays empty.
            error = decodeString(157, 183, 525);
         }
      } catch (Exception e) {
         error = "";
      }

      return new String[]{digest, signatureScheme, error};
   }

   /**
    * Reads the signing block that must end right where the central directory starts, and returns
    * it with position 0: an 8-byte size, the pairs, then the 8-byte size again and the 16-byte
    * magic.
    */
   private static ByteBuffer openSigningBlock(File file) throws Exception {
      RandomAccessFile randomAccessFile = null;
      Pair<ByteBuffer, Long> eocd = null;

      try {
         randomAccessFile = new RandomAccessFile(file, decodeString(226, 227, 2118));
         // 22 bytes is the smallest possible EOCD record, so shorter files cannot be searched.
         if (randomAccessFile.length() >= 22L) {
            // The first try assumes an empty archive comment and reads only the last 22 bytes; the
            // wider search over up to 65535 comment bytes runs only when that fails.
            eocd = ZipCentralDirectory.findEocd(randomAccessFile, 0);
            if (eocd == null) {
               eocd = ZipCentralDirectory.findEocd(randomAccessFile, 65535);
            }
         }

         if (eocd == null) {
            throw new Exception(decodeString(664, 726, 6903));
         }

         ByteBuffer eocdBuffer = eocd.first;
         long eocdOffset = eocd.second;
         // The 20-byte ZIP64 locator, when present, sits directly before the EOCD.
         long locatorOffset = eocdOffset - 20L;
         boolean isZip64 = false;
         if (locatorOffset >= 0L) {
            randomAccessFile.seek(locatorOffset);
            // ZIP64 end of central directory locator signature
            if (randomAccessFile.readInt() == 1347094023) {
               isZip64 = true;
            }
         }

         if (isZip64) {
            throw new Exception(decodeString(641, 664, 8387));
         }

         ZipCentralDirectory.checkLittleEndian(eocdBuffer);
         // Bytes 16..19 of the EOCD hold the central directory's start offset as an unsigned
         // 32-bit value.
         long centralDirOffset = ZipCentralDirectory.readUnsignedInt(eocdBuffer, eocdBuffer.position() + 16);
         if (centralDirOffset > eocdOffset) {
            throw new Exception(decodeString(559, 602, 3416) + centralDirOffset + decodeString(602, 641, 8715) + eocdOffset);
         }

         ZipCentralDirectory.checkLittleEndian(eocdBuffer);
         // Bytes 12..15 hold the central directory size; start plus size must equal the EOCD
         // offset, so nothing may lie between them.
         if (ZipCentralDirectory.readUnsignedInt(eocdBuffer, eocdBuffer.position() + 12) + centralDirOffset != eocdOffset) {
            throw new Exception(decodeString(482, 559, 2706));
         }

         // 32 is the smallest block: an 8-byte leading size plus the 24-byte footer.
         if (centralDirOffset < 32L) {
            throw new Exception(decodeString(415, 482, 20) + centralDirOffset);
         }

         ByteBuffer footer = ByteBuffer.allocate(24);
         footer.order(ByteOrder.LITTLE_ENDIAN);
         // The footer is the 24 bytes just before the central directory: an 8-byte size followed
         // by the 16-byte magic checked next.
         randomAccessFile.seek(centralDirOffset - footer.capacity());
         randomAccessFile.readFully(footer.array(), footer.arrayOffset(), footer.capacity());
         // APK signing block magic
         if (footer.getLong(8) != 2334950737559900225L || footer.getLong(16) != 3617552046287187010L) {
            throw new Exception(decodeString(366, 415, 6499));
         }

         long blockSizeInFooter = footer.getLong(0);
         // The footer size excludes the leading 8-byte size field, so it is at least 24; the upper
         // bound keeps 8 plus the size within int range (2147483639 + 8 = 2147483647).
         if (blockSizeInFooter < footer.capacity() || blockSizeInFooter > 2147483639L) {
            throw new Exception(decodeString(329, 366, 8496) + blockSizeInFooter);
         }

         // For example, a footer size of 4096 gives a 4104-byte block starting 4104 bytes before
         // the central directory.
         int totalSize = (int) (8L + blockSizeInFooter);
         long blockOffset = centralDirOffset - totalSize;
         if (blockOffset < 0L) {
            throw new Exception(decodeString(290, 329, 4423) + blockOffset);
         }

         ByteBuffer block = ByteBuffer.allocate(totalSize);
         block.order(ByteOrder.LITTLE_ENDIAN);
         randomAccessFile.seek(blockOffset);
         randomAccessFile.readFully(block.array(), block.arrayOffset(), block.capacity());
         // The leading size must repeat the footer size, or the bytes read are not one consistent
         // block.
         long blockSizeInHeader = block.getLong(0);
         if (blockSizeInHeader != blockSizeInFooter) {
            throw new Exception(decodeString(227, 286, 2486) + blockSizeInHeader + decodeString(286, 290, 9827) + blockSizeInFooter);
         }

         return Pair.create(block, blockOffset).first;
      } finally {
         // Runs on success and on every thrown exception, so the file handle is released either
         // way.
         if (randomAccessFile != null) {
            randomAccessFile.close();
         }
      }
   }

   /**
    * Returns a view of bytes 8 up to end that shares content with buffer; position and limit are
    * restored afterwards. With a 4104-byte block and end = 4080, the view holds 4072 bytes of
    * pairs.
    */
   private static ByteBuffer sliceBuffer(ByteBuffer buffer, int end) {
      if (end < 8) {
         throw new IllegalArgumentException(decodeString(19, 32, 3314) + end + decodeString(32, 36, 6406));
      }

      int capacity = buffer.capacity();
      if (end > buffer.capacity()) {
         throw new IllegalArgumentException(decodeString(0, 16, 2746) + end + decodeString(16, 19, 1581) + capacity);
      }

      int limit = buffer.limit();
      int position = buffer.position();

      ByteBuffer slice;
      try {
         ((Buffer) buffer).position(0);
         ((Buffer) buffer).limit(end);
         ((Buffer) buffer).position(8);
         slice = buffer.slice();
         // slice() resets the byte order to big-endian, so the source order is copied to keep
         // little-endian reads.
         slice.order(buffer.order());
      } finally {
         ((Buffer) buffer).position(0);
         ((Buffer) buffer).limit(limit);
         ((Buffer) buffer).position(position);
      }

      return slice;
   }

   /**
    * Builds a string from encodedStrings[start..end) by XORing each value with key; end is
    * exclusive.
    */
   private static String decodeString(int start, int end, int key) {
      char[] chars = new char[end - start];

      for (int index = 0; index < end - start; ++index) {
         chars[index] = (char) (encodedStrings[start + index] ^ key);
      }

      return new String(chars);
   }
}
