/*
 * Builds the mp4init.mp4 body once, when the class loads, and puts a fixed response head in front
 * of it through RegAct, so toString yields the whole response. buildMp4 nests the boxes bottom-up
 * with box and fullBox. box checks each size and appends free boxes until no byte of the size has
 * its high bit set. buildMp4 then checks the finished file the same way before BODY decodes it as
 * US-ASCII.
 */
package com.dortelix.sdk.playback;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * The complete HTTP response for "mp4init.mp4", the pre-roll some renderers get before the real
 * item: a minimal MP4 (ftyp + moov with one empty video track). Every byte of the file is below
 * 0x80, so the response survives being sent as String.getBytes() in any ASCII-compatible charset;
 * where a box size would need a byte of 0x80 or more, "free" boxes pad it.
 */
public class Reg extends RegAct {

    private static final int TIMESCALE = 600;
    /** "zxx" (no linguistic content), ISO-639-2/T packed into 15 bits. */
    private static final int LANGUAGE = ('z' - 0x60) << 10 | ('x' - 0x60) << 5 | ('x' - 0x60);
    private static final int[] UNITY_MATRIX = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};

    /**
     * Every byte is below 0x80, so the US-ASCII decode maps each byte to one char, and
     * BODY.length() equals the byte count used for Content-Length.
     */
    private static final String BODY = new String(buildMp4(), Charset.forName("US-ASCII"));

    public Reg() {
        super("HTTP/1.1 200 OK\r\n"
                + "Content-Type: video/mp4\r\n"
                + "Content-Length: " + BODY.length() + "\r\n"
                + "contentFeatures.dlna.org: DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n"
                + "transferMode.dlna.org: Streaming\r\n"
                + "Connection: close\r\n");
    }

    /** Head followed by the MP4 bytes. */
    @Override
    public String toString() {
        return super.toString() + BODY;
    }

    private static byte[] buildMp4() {
        // Children are finished before their parent, so a parent's size already counts any padding
        // its children added.
        byte[] ftyp = box("ftyp", ascii("isom"), int32(0x200), ascii("isom"), ascii("iso2"), ascii("mp41"));

        byte[] mvhd = fullBox("mvhd", 0, 0,
                int32(0), int32(0), int32(TIMESCALE), int32(0),
                int32(0x00010000), int16(0x0100), new byte[10],
                matrix(), new byte[24], int32(2));
        byte[] tkhd = fullBox("tkhd", 0, 3,
                int32(0), int32(0), int32(1), int32(0), int32(0),
                new byte[8], int16(0), int16(0), int16(0), int16(0),
                matrix(), int32(320 << 16), int32(256 << 16));
        byte[] mdhd = fullBox("mdhd", 0, 0,
                int32(0), int32(0), int32(TIMESCALE), int32(0), int16(LANGUAGE), int16(0));
        byte[] hdlr = fullBox("hdlr", 0, 0,
                int32(0), ascii("vide"), new byte[12], ascii("VideoHandler\0"));
        byte[] vmhd = fullBox("vmhd", 0, 1, int16(0), new byte[6]);
        byte[] dinf = box("dinf", fullBox("dref", 0, 0, int32(1), fullBox("url ", 0, 1)));
        byte[] stbl = box("stbl",
                fullBox("stsd", 0, 0, int32(0)),
                fullBox("stts", 0, 0, int32(0)),
                fullBox("stsc", 0, 0, int32(0)),
                fullBox("stsz", 0, 0, int32(0), int32(0)),
                fullBox("stco", 0, 0, int32(0)));
        byte[] minf = box("minf", vmhd, dinf, stbl);
        byte[] mdia = box("mdia", mdhd, hdlr, minf);
        byte[] trak = box("trak", tkhd, mdia);
        byte[] moov = box("moov", mvhd, trak);

        byte[] file = concat(ftyp, moov);
        for (byte b : file) {
            // Java bytes are signed, so b < 0 is exactly a byte of 0x80 or more; this catches any
            // field, not only sizes.
            if (b < 0) {
                throw new IllegalStateException("mp4init has a byte above 0x7f");
            }
        }
        return file;
    }

    /** A box around the parts, padded with "free" boxes until its size has only bytes below 0x80. */
    private static byte[] box(String type, byte[]... parts) {
        byte[] content = concat(parts);
        // The 8 covers the 4-byte size and the 4-byte type written before the content.
        int size = 8 + content.length;
        ByteArrayOutputStream padding = new ByteArrayOutputStream();
        // For 144 (0x90) the loop adds a 112-byte free box and reaches 256. For 128 the gap of 128
        // is capped at 127, giving 255, which is still unsafe, so an 8-byte box makes 263 (0x107).
        while (!asciiSafe(size)) {
            int gap = nextSafe(size) - size;
            // A free box can be no shorter than its 8-byte header and no longer than 0x7f, since
            // its own size byte must stay below 0x80; for example, 253 needs 3 bytes but gets 8
            // and ends at 261.
            int free = Math.max(8, Math.min(0x7f, gap));
            padding.write(0);
            padding.write(0);
            padding.write(0);
            padding.write(free);
            padding.write('f');
            padding.write('r');
            padding.write('e');
            padding.write('e');
            for (int i = 8; i < free; i++) {
                padding.write(0);
            }
            size += free;
        }
        // The padding goes after the content, inside this box, so the size written first counts
        // it.
        return concat(int32(size), ascii(type), content, padding.toByteArray());
    }

    private static byte[] fullBox(String type, int version, int flags, byte[]... parts) {
        // A version byte, then the 24-bit flags big-endian; each cast keeps only the low 8 bits of
        // its shift.
        byte[] header = {(byte) version, (byte) (flags >> 16), (byte) (flags >> 8), (byte) flags};
        return box(type, concat(header, concat(parts)));
    }

    private static boolean asciiSafe(int value) {
        // Tests the top bit of all four bytes at once.
        return (value & 0x80808080) == 0;
    }

    private static int nextSafe(int value) {
        while (!asciiSafe(value)) {
            value++;
        }
        return value;
    }

    private static byte[] matrix() {
        byte[][] values = new byte[UNITY_MATRIX.length][];
        for (int i = 0; i < values.length; i++) {
            values[i] = int32(UNITY_MATRIX[i]);
        }
        return concat(values);
    }

    private static byte[] int32(int value) {
        // Big-endian, high byte first, as MP4 stores its integers.
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static byte[] int16(int value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    private static byte[] ascii(String text) {
        return text.getBytes(Charset.forName("US-ASCII"));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
