package cn.brarilin.field_lib.common.utils;

import java.util.Random;

/**
 * Random ids and indexes.
 */
public final class RandomUtil {

    private static final String NUMBERS_AND_LETTERS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final Random RANDOM = new Random();

    private RandomUtil() {
    }

    /**
     * A string of length random characters from [0-9a-zA-Z]; used for record, control and track ids.
     */
    public static String getRandomNumbersAndLetters(int length) {
        StringBuilder sb = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            sb.append(NUMBERS_AND_LETTERS.charAt(RANDOM.nextInt(NUMBERS_AND_LETTERS.length())));
        }
        return sb.toString();
    }

    /**
     * A uniform int in [0, max), or 0 when max is not positive.
     */
    public static int getRandom(int max) {
        return max <= 0 ? 0 : RANDOM.nextInt(max);
    }
}
