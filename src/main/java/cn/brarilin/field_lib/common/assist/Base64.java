package cn.brarilin.field_lib.common.assist;

/**
 * Base64 with the API of android.util.Base64, to which it hands the work.
 */
public final class Base64 {

    /**
     * Standard alphabet, padded, lines wrapped.
     */
    public static final int DEFAULT = android.util.Base64.DEFAULT;

    private Base64() {
    }

    /**
     * The decoded bytes; an empty array for "". Throws IllegalArgumentException on bad input.
     */
    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}
