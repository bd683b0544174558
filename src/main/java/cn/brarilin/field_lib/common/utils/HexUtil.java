/*
 * Turns a byte array into lowercase hex text, two characters per byte with the high nibble first;
 * an empty array gives an empty string.
 */
package cn.brarilin.field_lib.common.utils;

/**
 * Hex text of bytes.
 */
public final class HexUtil {

    private static final char[] DIGITS_LOWER = "0123456789abcdef".toCharArray();

    private HexUtil() {
    }

    /**
     * Lowercase hex, two digits a byte.
     */
    public static String encodeHexStr(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0, j = 0; i < data.length; i++) {
            // Masking before the shift keeps a negative byte's sign bits out, so byte 0xAB gives
            // index 10 ('a'), then 11 ('b').
            out[j++] = DIGITS_LOWER[(data[i] & 0xF0) >>> 4];
            out[j++] = DIGITS_LOWER[data[i] & 0x0F];
        }
        return new String(out);
    }
}
