/*
 * Encodes bytes to standard Base64 text with "=" padding and decodes such text back to bytes or a
 * UTF-8 string. A 128-entry table, filled once in the static block, maps each alphabet character
 * to its 6-bit value for decoding.
 */
package com.dortelix.sdk.playback;

import java.io.UnsupportedEncodingException;

public final class Scanner {
    private final static char[] BASE64_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Characters outside the alphabet, including "=", keep the value 0.
     */
    private static int[] DECODE_TABLE = new int[128];

    static {
        for (int i=0; i<Scanner.BASE64_CHARS.length; i++)
            Scanner.DECODE_TABLE[Scanner.BASE64_CHARS[i]] = i;
    }

   
    public static String encode(byte[] byteArray) {
        int length = byteArray.length;
        // Output rounds up to whole 4-character groups: 5 bytes give (5+2)/3*4 = 8 characters.
        char[] buf = new char[((length + 2) / 3) * 4];
        int inputIndex = 0;
        int outputIndex = 0;
        while (inputIndex < length) {
            byte value0 = byteArray[inputIndex++];
            byte value1 = 0;
            if (inputIndex < length) {
                value1 = byteArray[inputIndex++];
            }
            byte value2 = 0;
            if (inputIndex < length) {
                value2 = byteArray[inputIndex++];
            }

            // Each 3-byte group becomes four 6-bit indices, with missing trailing bytes taken as
            // zero. Masking with 0xff before a right shift stops a negative byte's sign bits from
            // leaking into the next index.
            buf[outputIndex++] = BASE64_CHARS[(value0 >> 2) & 0x3f];
            buf[outputIndex++] = BASE64_CHARS[((value0 << 4) | ((value1 & 0xff) >> 4)) & 0x3f];
            buf[outputIndex++] = BASE64_CHARS[((value1 << 2) | ((value2 & 0xff) >> 6)) & 0x3f];
            buf[outputIndex++] = BASE64_CHARS[value2 & 0x3f];
        }
        // Case 1 falls through to case 2. One leftover byte overwrites the last two characters
        // with "=", and two leftover bytes overwrite only the last one.
        switch (length % 3) {
        case 1:
            buf[--outputIndex] = '=';
        case 2:
            buf[--outputIndex] = '=';
        }
        return new String(buf);
    }

    public static byte[] decode(final String intext) {

        int amountEquals = (intext.endsWith("==") ? 2 : (intext.endsWith("=") ? 1 : 0));
        // Eight characters ending in one "=" give 8*3/4 - 1 = 5 bytes.
        byte[] dec = new byte[(intext.length() * 3 / 4) - amountEquals];

        for (int i=0, index=0; i<intext.length(); i+=4) {
            int d = ( Scanner.DECODE_TABLE[intext.charAt(i)] << 2 ) |
            ( Scanner.DECODE_TABLE[intext.charAt(i+1)] >> 4);
            dec[index++] = (byte)(d & 0xff);
            // Stopping once the array is full keeps padding characters in the last group from
            // being written as bytes.
            if(index>=dec.length)
                break;
            d = ( Scanner.DECODE_TABLE[intext.charAt(i+1)] << 4 ) |
            ( Scanner.DECODE_TABLE[intext.charAt(i+2)] >> 2);
            dec[index++] = (byte)(d & 0xff);
            if(index>=dec.length)
                break;
            d = ( Scanner.DECODE_TABLE[intext.charAt(i+2)] << 6 ) |
            ( Scanner.DECODE_TABLE[intext.charAt(i+3)] >> 0);
            dec[index++] = (byte)(d & 0xff);

        }

        return dec;
    }

    public static String decodeToString(final String intext) {
        try
        {
            return new String(decode(intext), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Falls back to the platform default charset if UTF-8 is reported as unsupported.
            return new String(decode(intext));
        }
    }
}
