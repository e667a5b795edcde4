/*
 * Reads the fixed headers of an ELF file to tell whether it is well formed. The constructor parses
 * the ELF header first, because its word size, byte order, offsets, counts and entry sizes drive
 * the rest. It then reads each program header and section header with one reused buffer and
 * resolves section names from the section-name string table. isValidElf uses a successful parse as
 * the test and closes the file right after. The input stream stays open on success until close,
 * and is closed by the constructor on failure.
 */
package com.bytedance.pangle.dexopt;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public final class ElfFile implements Closeable {
    /**
     * All decode calls on the outer class read fixed slices of this table.
     */
    private static short[] encodedStrings = {9117, 9114, 9106, 9111, 9118, 9119, 9179, 9103, 9108, 9179, 9097, 9118, 9114, 9119,
            9179, 9099, 9107, 9119, 9097, 9173, 4577, 4582, 4590, 4587, 4578, 4579, 4519, 4595, 4584, 4519, 4597, 4578,
            4582, 4579, 4519, 4596, 4591, 4579, 4597, 4521, 1606, 1601, 1609, 1612, 1605, 1604, 1536, 1620, 1615, 1536,
            1618, 1605, 1601, 1604, 1536, 1619, 1605, 1603, 1620, 1609, 1615, 1614, 1562, 1536, 8527, 8541, 8525, 8519,
            8519, 6913, 7027, 6980, 6994, 6997, 6913, 6979, 7000, 6997, 6980, 6994, 6913, 6984, 6991, 6994, 6996, 6983,
            6983, 6984, 6978, 6984, 6980, 6991, 6997, 6925, 6913, 6980, 7001, 6993, 6980, 6978, 6997, 6913, 6997, 6990,
            6913, 6995, 6980, 6976, 6981, 6913, 2941, 2879, 2852, 2857, 2872, 2862, 2941, 2879, 2856, 2857, 2941, 2866,
            2867, 2865, 2852, 2941, 4666, 4728, 4707, 4718, 4735, 4713, 4666, 4717, 4735, 4712, 4735, 4666, 4712, 4735,
            4731, 4734, 4660};
    /**
     * Set by the constructor before any program or section header is read, since its fields size
     * and place those reads.
     */
    private ElfHeader header = null;
    private ProgramHeader[] programHeaders = null;
    private SectionHeader[] sectionHeaders = null;
    /**
     * Filled only when the header names a section-name table; a repeated name keeps only the last
     * section with that name.
     */
    private final Map<String, SectionHeader> sectionsByName = new HashMap<>();
    /**
     * Kept open after construction and shared by every read; close releases it.
     */
    private final FileInputStream stream;

    /**
     * Parsed form of the ELF file header. ident holds the 16 identification bytes, and the other
     * fields follow in file order. Their width depends on the class byte ident[4] and their byte
     * order on the data byte ident[5].
     */
    static final class ElfHeader {
        private static short[] encodedStrings = {8240, 8243, 8246, 8306, 8247, 8254, 8244, 8306, 8241, 8254, 8243, 8225, 8225, 8296,
                8306, 29, 30, 27, 95, 26, 19, 25, 95, 27, 30, 11, 30, 95, 26, 17, 28, 16, 27, 22, 17, 24, 69, 95, 10234,
                10237, 10229, 10224, 10233, 10232, 10172, 10216, 10227, 10172, 10222, 10233, 10237, 10232, 10172, 10222,
                10233, 10223, 10216, 10172, 10220, 10237, 10222, 10216, 10172, 10227, 10234, 10172, 10233, 10228, 10232,
                10222, 10162, 7274, 7273, 7276, 7208, 7277, 7268, 7278, 7208, 7294, 7277, 7290, 7291, 7265, 7271, 7270,
                7218, 7208, 6428, 6439, 6444, 6449, 6457, 6444, 6442, 6461, 6444, 6445, 6505, 6444, 6437, 6447, 6505,
                6442, 6437, 6440, 6458, 6458, 6515, 6505, 2408, 2411, 2414, 2346, 2415, 2406, 2412, 2346, 2407, 2411,
                2413, 2403, 2409, 2352, 2346, 2351, 2418, 2346, 2351, 2418, 2346, 2351, 2418, 2346, 2351, 2418, 2340};
        public final byte[] ident = new byte[16];
        public final short type;
        public final short machine;
        public final int version;
        public final long entry;
        public final long phoff;
        public final long shoff;
        public final int flags;
        public final short ehsize;
        public final short phentsize;
        public final short phnum;
        public final short shentsize;
        public final short shnum;
        public final short shstrndx;

        /**
         * The extra byte argument is ignored; this just forwards to the private constructor.
         */
        ElfHeader(FileChannel fileChannel, byte b) throws IOException {
            this(fileChannel);
        }

        private ElfHeader(FileChannel fileChannel) throws IOException {
            // Always reads from offset 0, whatever the channel's current position is.
            fileChannel.position(0);
            fileChannel.read(ByteBuffer.wrap(this.ident));
            // The first four bytes must be the ELF magic 0x7F, 'E', 'L', 'F'; otherwise the
            // IOException message carries the four bytes read.
            if (this.ident[0] != Byte.MAX_VALUE || this.ident[1] != (byte) 69 || this.ident[2] != (byte) 76 || this.ident[3] != (byte) 70) {
                Object[] objArr = new Object[4];
                objArr[0] = Byte.valueOf(this.ident[0]);
                objArr[1] = Byte.valueOf(this.ident[1]);
                objArr[2] = Byte.valueOf(this.ident[2]);
                objArr[3] = Byte.valueOf(this.ident[3]);
                throw new IOException(String.format(decode(110, 137, 2314), objArr));
            } else if (this.ident[4] <= (byte) 0 || this.ident[4] > (byte) 2) {
                throw new IOException(new StringBuilder(decode(0, 15, 8274)).append(this.ident[4]).toString());
            } else if (this.ident[5] <= (byte) 0 || this.ident[5] > (byte) 2) {
                throw new IOException(new StringBuilder(decode(15, 38, 127)).append(this.ident[5]).toString());
            } else {
                // The bytes after the 16-byte ident total 36 for 32-bit and 48 for 64-bit, giving
                // full headers of 52 and 64 bytes.
                ByteBuffer buffer = ByteBuffer.allocate(this.ident[4] == (byte) 1 ? 36 : 48);
                buffer.order(this.ident[5] == (byte) 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                ElfFile.readFully(fileChannel, buffer, decode(38, 71, 10140));
                this.type = buffer.getShort();
                this.machine = buffer.getShort();
                this.version = buffer.getInt();
                // Only ELF version 1 is accepted.
                if (this.version <= 0 || this.version > 1) {
                    throw new IOException(new StringBuilder(decode(71, 88, 7176)).append(this.version).toString());
                }
                // Entry point and the two table offsets are 4-byte words in 32-bit files and
                // 8-byte words in 64-bit files; the 32-bit getInt values are sign-extended into
                // the long fields.
                switch (this.ident[4]) {
                    case (byte) 1:
                        this.entry = buffer.getInt();
                        this.phoff = buffer.getInt();
                        this.shoff = buffer.getInt();
                        break;
                    case (byte) 2:
                        this.entry = buffer.getLong();
                        this.phoff = buffer.getLong();
                        this.shoff = buffer.getLong();
                        break;
                    default:
                        throw new IOException(new StringBuilder(decode(88, 110, 6473)).append(this.ident[4]).toString());
                }
                // The remaining six fields have the same width in both classes.
                this.flags = buffer.getInt();
                this.ehsize = buffer.getShort();
                this.phentsize = buffer.getShort();
                this.phnum = buffer.getShort();
                this.shentsize = buffer.getShort();
                this.shnum = buffer.getShort();
                this.shstrndx = buffer.getShort();
            }
        }

        // Decodes an XOR-masked string from the table
        private static String decode(int start, int end, int key) {
            // Returns end - start chars, each a table entry XORed with key.
            char[] chars = new char[end - start];
            for (int index = 0; index < end - start; index++) {
                chars[index] = (char) (encodedStrings[start + index] ^ key);
            }
            return new String(chars);
        }
    }

    /**
     * One program header entry. In 64-bit files flags comes second, right after type, while in
     * 32-bit files it comes after memsz, so the two cases read in different orders.
     */
    static final class ProgramHeader {
        private static short[] encodedStrings = {865, 858, 849, 844, 836, 849, 855, 832, 849, 848, 788, 849, 856, 850, 788, 855, 856,
                853, 839, 839, 782, 788};
        public final int type;
        public final int flags;
        public final long offset;
        public final long vaddr;
        public final long paddr;
        public final long filesz;
        public final long memsz;
        public final long align;

        ProgramHeader(ByteBuffer byteBuffer, int fileClass, byte b) throws IOException {
            this(byteBuffer, fileClass);
        }

        /**
         * fileClass is the ELF class byte; any value other than 1 or 2 throws IOException.
         */
        private ProgramHeader(ByteBuffer byteBuffer, int fileClass) throws IOException {
            switch (fileClass) {
                case 1:
                    this.type = byteBuffer.getInt();
                    this.offset = byteBuffer.getInt();
                    this.vaddr = byteBuffer.getInt();
                    this.paddr = byteBuffer.getInt();
                    this.filesz = byteBuffer.getInt();
                    this.memsz = byteBuffer.getInt();
                    this.flags = byteBuffer.getInt();
                    this.align = byteBuffer.getInt();
                    return;
                case 2:
                    this.type = byteBuffer.getInt();
                    this.flags = byteBuffer.getInt();
                    this.offset = byteBuffer.getLong();
                    this.vaddr = byteBuffer.getLong();
                    this.paddr = byteBuffer.getLong();
                    this.filesz = byteBuffer.getLong();
                    this.memsz = byteBuffer.getLong();
                    this.align = byteBuffer.getLong();
                    return;
                default:
                    throw new IOException(new StringBuilder(decode(0, 22, 820)).append(fileClass).toString());
            }
        }

        // Decodes an XOR-masked string from the table
        private static String decode(int start, int end, int key) {
            // Returns end - start chars, each a table entry XORed with key.
            char[] chars = new char[end - start];
            for (int index = 0; index < end - start; index++) {
                chars[index] = (char) (encodedStrings[start + index] ^ key);
            }
            return new String(chars);
        }
    }

    /**
     * One section header entry. name starts null and is filled in by the ElfFile constructor from
     * the string table at nameOffset.
     */
    static final class SectionHeader {
        private static short[] encodedStrings = {1741, 1782, 1789, 1760, 1768, 1789, 1787, 1772, 1789, 1788, 1720, 1789, 1780, 1790,
                1720, 1787, 1780, 1785, 1771, 1771, 1698, 1720};
        public final int nameOffset;
        public final int type;
        public final long flags;
        public final long addr;
        public final long offset;
        public final long size;
        public final int link;
        public final int info;
        public final long addralign;
        public final long entsize;
        public String name;

        SectionHeader(ByteBuffer byteBuffer, int fileClass, byte b) throws IOException {
            this(byteBuffer, fileClass);
        }

        /**
         * In 32-bit files flags, addr, offset, size, addralign and entsize are 4 bytes each and in
         * 64-bit files 8 bytes, while nameOffset, type, link and info are always 4 bytes.
         */
        private SectionHeader(ByteBuffer byteBuffer, int fileClass) throws IOException {
            switch (fileClass) {
                case 1:
                    this.nameOffset = byteBuffer.getInt();
                    this.type = byteBuffer.getInt();
                    this.flags = byteBuffer.getInt();
                    this.addr = byteBuffer.getInt();
                    this.offset = byteBuffer.getInt();
                    this.size = byteBuffer.getInt();
                    this.link = byteBuffer.getInt();
                    this.info = byteBuffer.getInt();
                    this.addralign = byteBuffer.getInt();
                    this.entsize = byteBuffer.getInt();
                    break;
                case 2:
                    this.nameOffset = byteBuffer.getInt();
                    this.type = byteBuffer.getInt();
                    this.flags = byteBuffer.getLong();
                    this.addr = byteBuffer.getLong();
                    this.offset = byteBuffer.getLong();
                    this.size = byteBuffer.getLong();
                    this.link = byteBuffer.getInt();
                    this.info = byteBuffer.getInt();
                    this.addralign = byteBuffer.getLong();
                    this.entsize = byteBuffer.getLong();
                    break;
                default:
                    throw new IOException(new StringBuilder(decode(0, 22, 1688)).append(fileClass).toString());
            }
            this.name = null;
        }

        // Decodes an XOR-masked string from the table
        private static String decode(int start, int end, int key) {
            // Returns end - start chars, each a table entry XORed with key.
            char[] chars = new char[end - start];
            for (int index = 0; index < end - start; index++) {
                chars[index] = (char) (encodedStrings[start + index] ^ key);
            }
            return new String(chars);
        }
    }

    /**
     * Returns true when every header parses and false on any IOException; other throwables
     * propagate. The parsed file is closed before returning true.
     */
    public static boolean isValidElf(File file) {
        ElfFile elfFile;
        try {
            elfFile = new ElfFile(file);
        } catch (IOException e) {
            com.bytedance.pangle.util.IoUtils.closeQuietly(null);
            return false;
        } catch (Throwable th) {
            com.bytedance.pangle.util.IoUtils.closeQuietly(null);
            throw th;
        }
        com.bytedance.pangle.util.IoUtils.closeQuietly(elfFile);
        return true;
    }

    private ElfFile(File file) throws IOException {
        this.stream = new FileInputStream(file);
        try {
            FileChannel channel = this.stream.getChannel();
            this.header = new ElfHeader(channel);
            // One 128-byte buffer is reused for every header entry, with its limit set to the
            // entry size; an entry size above 128 makes limit throw IllegalArgumentException.
            ByteBuffer entryBuffer = ByteBuffer.allocate(128);
            ((Buffer) entryBuffer).limit(this.header.phentsize);
            // Entries are decoded in the byte order chosen by the header's data byte.
            entryBuffer.order(this.header.ident[5] == (byte) 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            channel.position(this.header.phoff);
            this.programHeaders = new ProgramHeader[this.header.phnum];
            int i = 0;
            while (i < this.programHeaders.length) {
                // Each readFully rewinds the buffer and must fill it to exactly phentsize bytes,
                // so consecutive calls walk the table entry by entry.
                readFully(channel, entryBuffer, decode(0, 20, 9211));
                this.programHeaders[i] = new ProgramHeader(entryBuffer, this.header.ident[4], (byte) (0));
                i++;
            }
            // The same buffer is reused for section headers, now limited to shentsize.
            channel.position(this.header.shoff);
            ((Buffer) entryBuffer).limit(this.header.shentsize);
            this.sectionHeaders = new SectionHeader[this.header.shnum];
            for (i = 0; i < this.sectionHeaders.length; i++) {
                readFully(channel, entryBuffer, decode(20, 40, 4487));
                this.sectionHeaders[i] = new SectionHeader(entryBuffer, this.header.ident[4], (byte) (0));
            }
            // Names are resolved only when the header points at a string-table section; with index
            // 0 every section name stays null and sectionsByName stays empty.
            if (this.header.shstrndx > 0) {
                SectionHeader nameSection = this.sectionHeaders[this.header.shstrndx];
                // The whole string table is read into one heap buffer whose size is the section
                // size cast to int.
                ByteBuffer nameTable = ByteBuffer.allocate((int) nameSection.size);
                this.stream.getChannel().position(nameSection.offset);
                readFully(this.stream.getChannel(), nameTable, new StringBuilder(decode(40, 64, 1568)).append(nameSection.name).toString());
                for (SectionHeader section : this.sectionHeaders) {
                    ((Buffer) nameTable).position(section.nameOffset);
                    section.name = readCString(nameTable);
                    this.sectionsByName.put(section.name, section);
                }
            }
        } catch (Throwable th) {
            // On any failure the stream is closed before the throwable is rethrown; on success it
            // stays open until close.
            com.bytedance.pangle.util.IoUtils.closeQuietly(this.stream);
            throw th;
        }
    }

    /**
     * Reads bytes from the current position up to a NUL or the end of the buffer, then leaves the
     * position just past that byte. For example, bytes 'a', 'b', 0 from position 0 stop at index
     * 2, move the position to 3 and give length 3 - 0 - 1 = 2, which is "ab".
     */
    private static String readCString(ByteBuffer byteBuffer) {
        byte[] array = byteBuffer.array();
        int position = byteBuffer.position();
        while (byteBuffer.hasRemaining() && array[byteBuffer.position()] != (byte) 0) {
            ((Buffer) byteBuffer).position(byteBuffer.position() + 1);
        }
        ((Buffer) byteBuffer).position(byteBuffer.position() + 1);
        return new String(array, position, (byteBuffer.position() - position) - 1, Charset.forName(decode(64, 69, 8462)));
    }

    /**
     * Rewinds, reads once and requires the read to fill the buffer up to its current limit,
     * otherwise it throws an IOException naming the item and both byte counts.
     */
    private static void readFully(FileChannel fileChannel, ByteBuffer byteBuffer, String what) throws IOException {
        ((Buffer) byteBuffer).rewind();
        int read = fileChannel.read(byteBuffer);
        // A single read call is checked, so a short read counts as failure even if more bytes
        // would follow.
        if (read != byteBuffer.limit()) {
            throw new IOException(what + decode(69, 110, 6945) + byteBuffer.limit() + decode(110, 126, 2909) + read + decode(126, 143, 4634));
        }
        ((Buffer) byteBuffer).flip();
    }

    @Override
    public final void close() throws IOException {
        // Closes the stream, then drops the parsed tables; header stays set.
        this.stream.close();
        this.sectionsByName.clear();
        this.programHeaders = null;
        this.sectionHeaders = null;
    }

    // Decodes an XOR-masked string from the table
    private static String decode(int start, int end, int key) {
        // Returns end - start chars, each a table entry XORed with key.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encodedStrings[start + index] ^ key);
        }
        return new String(chars);
    }
}
