package cn.brarilin.field_lib.common.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digests, used for cache keys.
 */
public final class SHA1Util {

    private SHA1Util() {
    }

    /**
     * The 20-byte SHA-1 digest of the text's UTF-8 bytes.
     */
    public static byte[] sha1(String text) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            // every Java platform provides SHA-1
            throw new IllegalStateException(e);
        }
    }
}
