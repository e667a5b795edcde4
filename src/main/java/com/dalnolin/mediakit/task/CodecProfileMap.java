/*
 * Rewrites an MP4 with a cover picture added to its metadata. remux reads the picture, walks the
 * top-level boxes to find moov and the first mdat, rebuilds moov through withCover, shifts chunk
 * offsets when mdat sits after moov, then writes the bytes before moov, the new moov and the bytes
 * after it. box and ints assemble the new boxes in big-endian order.
 */
package com.dalnolin.mediakit.task;

import android.net.Uri;

import com.dalnolin.mediakit.encoder.BaseTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The "set cover" task: copies an MP4 file and embeds a cover picture in its metadata
 * (moov/udta/meta/ilst/covr). The profiles table maps the picture's file kind to the MP4 metadata
 * data-type code written with it.
 */
public class CodecProfileMap extends BaseTask {

    /**
     * Looked up with the cover file's lowercased extension; some codes are shared by two keys, and
     * a missing key makes remux fail.
     */
    public static Map<String, Integer> profiles = new HashMap<>();

    // XOR-encoded string constants
    private static short [] encodedChars = {5831,5830,5844,5770,1410,1411,1425,1478,1473,1094,1100,1103,1089,1108,4822,4817,4811,5711,5704,5714,5699,5697,5699,5716,1337,1315,1334,1332,32,58,45,6539,6549,6556,7330,7341,7344};private static String decodeString(int start, int end, int key) { char[] chars = new char[end-start];for (int i=0; i<end-start; i++) chars[i] = (char)(encodedChars[start+i] ^ key); return new String(chars);}
    
    static {
        
        profiles.put(decodeString(0, 4, 0x16b2), 1);
        profiles.put(decodeString(4, 9, 0x5f7), 2);
        profiles.put(decodeString(9, 14, 0x420), 23);
        profiles.put(decodeString(14, 17, 0x12bf), 21);
        profiles.put(decodeString(17, 24, 0x1626), 21);
        profiles.put(decodeString(24, 28, 0x553), 13);
        profiles.put(decodeString(28, 31, 0x4a), 13);
        profiles.put(decodeString(31, 34, 0x19fb), 14);
        profiles.put(decodeString(34, 37, 0x1cc0), 27);
    }

    private final Uri inputFile;
    private final Uri coverFile;

    public CodecProfileMap(Uri inputFile, Uri coverFile) {
        this.inputFile = inputFile;
        this.coverFile = coverFile;
    }

    /**
     * Packs four characters into one big-endian int, e.g. "moov" gives 0x6D6F6F76; only the first
     * four characters are read.
     */
    private static int fourcc(String s) {
        return s.charAt(0) << 24 | s.charAt(1) << 16 | s.charAt(2) << 8 | s.charAt(3);
    }

    /** Writes the input with the cover to outputPath; offsets into mdat follow a moov that grows. */
    public void remux() throws IOException {
        File cover = new File(coverFile.getPath());
        String name = cover.getName();
        // The extension is what follows the last dot; with no dot, lastIndexOf gives -1 and the
        // whole name is used.
        Integer type = profiles.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        if (type == null) throw new IOException("unsupported cover kind: " + name);
        byte[] picture = new byte[(int) cover.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(cover))) {
            in.readFully(picture);
        }
        try (RandomAccessFile src = new RandomAccessFile(inputFile.getPath(), "r");
             FileChannel out = new FileOutputStream(outputPath).getChannel()) {
            long moovAt = -1, moovSize = 0, mdatAt = -1;
            for (long pos = 0; pos < src.length(); ) {
                src.seek(pos);
                // Each box starts with a 32-bit size and a type; size 1 means a 64-bit size
                // follows, and size 0 means the box runs to the end of the file.
                long size = src.readInt() & 0xffffffffL;
                int box = src.readInt();
                if (size == 1) size = src.readLong();
                else if (size == 0) size = src.length() - pos;
                if (box == fourcc("moov")) {
                    moovAt = pos;
                    moovSize = size;
                } else if (box == fourcc("mdat") && mdatAt < 0) {
                    mdatAt = pos;
                }
                pos += size;
            }
            if (moovAt < 0) throw new IOException("no moov box");
            byte[] moov = new byte[(int) moovSize];
            src.seek(moovAt);
            src.readFully(moov);
            byte[] newMoov = withCover(moov, picture, type);
            // When mdat follows moov, a larger moov pushes every chunk back by the growth, e.g. a
            // moov going from 5000 to 5400 bytes adds 400 to each offset. Starting at 8 skips
            // moov's own header.
            if (mdatAt > moovAt) shiftChunkOffsets(newMoov, 8, newMoov.length, newMoov.length - moov.length);
            FileChannel in = src.getChannel();
            in.transferTo(0, moovAt, out);
            out.write(ByteBuffer.wrap(newMoov));
            in.transferTo(moovAt + moovSize, src.length() - moovAt - moovSize, out);
        }
    }

    /**
     * The size field counts the 8-byte header plus all parts, e.g. parts of 4 and 10 bytes give
     * 22.
     */
    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int size = 8;
        for (byte[] p : parts) size += p.length;
        out.writeInt(size);
        out.writeInt(fourcc(type));
        for (byte[] p : parts) out.write(p);
        return bytes.toByteArray();
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    /** moov with its udta (kept or new) holding only the new meta box among its meta boxes. */
    private static byte[] withCover(byte[] moov, byte[] picture, int type) throws IOException {
        // hdlr fields: version and flags 0, a zero, the handler type, three reserved words, then
        // one zero byte as an empty name.
        byte[] hdlr = box("hdlr", ints(0, 0, fourcc("mdir"), fourcc("appl"), 0, 0), new byte[1]);
        // The data box starts with the type code from profiles and a zero word, followed by the
        // picture bytes.
        byte[] data = box("data", ints(type, 0), picture);
        // meta is a full box, so the leading zero int is its version and flags, ahead of hdlr and
        // ilst.
        byte[] meta = box("meta", ints(0), hdlr, box("ilst", box("covr", data)));
        ByteArrayOutputStream children = new ByteArrayOutputStream();
        byte[] udta = null;
        // Walks moov's direct children after its 8-byte header, reading only 32-bit sizes.
        for (int pos = 8; pos < moov.length; ) {
            int size = ByteBuffer.wrap(moov, pos, 8).getInt();
            int t = ByteBuffer.wrap(moov, pos + 4, 4).getInt();
            // Inside udta every child except meta boxes is kept and the new meta appended, so
            // earlier metadata is replaced.
            if (t == fourcc("udta")) {
                ByteArrayOutputStream kept = new ByteArrayOutputStream();
                for (int p = pos + 8; p < pos + size; ) {
                    int s = ByteBuffer.wrap(moov, p, 8).getInt();
                    if (ByteBuffer.wrap(moov, p + 4, 4).getInt() != fourcc("meta")) kept.write(moov, p, s);
                    p += s;
                }
                udta = box("udta", kept.toByteArray(), meta);
            } else {
                // Other children are copied unchanged; udta ends up as the last child of the new
                // moov.
                children.write(moov, pos, size);
            }
            pos += size;
        }
        // Without a udta, one holding just the new meta is added.
        return box("moov", children.toByteArray(), udta != null ? udta : box("udta", meta));
    }

    /** Adds delta to every stco/co64 entry under [from, to) of the moov bytes. */
    private static void shiftChunkOffsets(byte[] b, int from, int to, long delta) {
        // Recurses through trak, mdia, minf and stbl to reach stco and co64. Their entry count
        // sits at pos + 12, after the header and version word, and entries begin at pos + 16: 4
        // bytes each for stco, 8 for co64, so a stco at 100 with 3 entries is updated at 116, 120
        // and 124.
        ByteBuffer buf = ByteBuffer.wrap(b);
        for (int pos = from; pos < to; ) {
            int size = buf.getInt(pos);
            int t = buf.getInt(pos + 4);
            if (t == fourcc("trak") || t == fourcc("mdia") || t == fourcc("minf") || t == fourcc("stbl")) {
                shiftChunkOffsets(b, pos + 8, pos + size, delta);
            } else if (t == fourcc("stco")) {
                for (int i = 0, n = buf.getInt(pos + 12); i < n; i++) {
                    buf.putInt(pos + 16 + 4 * i, (int) (buf.getInt(pos + 16 + 4 * i) + delta));
                }
            } else if (t == fourcc("co64")) {
                for (int i = 0, n = buf.getInt(pos + 12); i < n; i++) {
                    buf.putLong(pos + 16 + 8 * i, buf.getLong(pos + 16 + 8 * i) + delta);
                }
            }
            pos += size;
        }
    }
}
