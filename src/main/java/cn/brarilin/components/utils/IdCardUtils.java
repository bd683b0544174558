/*
 * Checks 15- and 18-digit identity numbers and converts the short form to the long one, plus loose
 * tests for phone numbers and e-mail addresses. checkIDCard tests length, digits and an embedded
 * birth date, and for 18 digits a weighted check character computed by getCheckFlag from the
 * static weights table. The public static methods refill that table themselves through
 * setWiBuffer, so they work without an instance.
 */
package cn.brarilin.components.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdCardUtils {
    private static byte[] weights = new byte[17];

    public IdCardUtils(){
        setWiBuffer();
    }

    /**
     * Weight i is 2^(17 - i) mod 11: i = 0 gives 131072 mod 11 = 7, and i = 16 gives 2.
     */
    private static void setWiBuffer() {
        for (int i = 0; i < weights.length; i++) {
            int w = (int) Math.pow(2.0, (weights.length - i));
            weights[i] = (byte) (w % 11);
        }
    }

    /**
     * Sums each of the first 17 digits times its weight and picks the character at position sum
     * mod 11 of CheckCode; a remainder of 2 gives X.
     */
    private static String getCheckFlag(String number) {
        int checkSum = 0;
        for (int i = 0; i < 17; i++) {
            checkSum += (Integer.parseInt(number.substring(i, i + 1)) * weights[i]);
        }
        int idx = checkSum % fMod;
        return CheckCode.substring(idx, idx + 1);
    }

    private static boolean checkLength(String idcard) {
        return (idcard.length() == oldIDLen || idcard.length() == newIDLen);
    }

    private static boolean checkNewID(String idcard) {
        return idcard.length() == newIDLen;
    }

    /**
     * The birth date starts after the 6-digit prefix. The long form holds 8 digits (yyyyMMdd). The
     * short form holds 6 digits (yyMMdd), which get 19 put in front.
     */
    private static String getIDDate(String idcard, boolean newid) {
        String result;
        if (newid) {
            result = idcard.substring(fPart, fPart + 8);
        } else {
            result = yearFlag + idcard.substring(fPart, fPart + fPart);
        }
        return result;
    }

    private static boolean checkDate(String date) {
        String strYear = date.substring(0, 4);
        String strMonth = date.substring(4, 4 + 2);
        String strDay = date.substring(4 + 2, 4 + 2 + 2);
        String datestr = strYear + "-" + strMonth + "-" + strDay;
        boolean result;
        // The parser is strict, so a date such as month 13 or day 32 is rejected.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        dateFormat.setLenient(false);
        try {
            result = dateFormat.parse(datestr) != null;
        } catch (ParseException e) {
            result = false;
        }
        return result;
    }

    /**
     * A valid 15-digit number becomes 18 digits: its first 6 digits, then 19, then its other 9
     * digits, then the check character computed over those 17 digits. Invalid or already long
     * input is returned as given.
     */
    public static String getNewIDCard(String oldIDCard) {
        setWiBuffer();
        String result = oldIDCard;
        if (checkIDCard(oldIDCard) && !checkNewID(oldIDCard)) {
            result = oldIDCard.substring(0, fPart);
            result += yearFlag;
            result += oldIDCard.substring(fPart, oldIDCard.length());
            result += getCheckFlag(result);
        }
        return result;
    }

    public static boolean checkIDCard(String idCardParam) {
        setWiBuffer();
        if (!checkLength(idCardParam)) {
            return false;
        }
        // Only digits (and the last character of the 18-digit form) reach getCheckFlag's parseInt.
        if (!idCardParam.matches("\\d{15}|\\d{17}.")) {
            return false;
        }
        boolean new18id = checkNewID(idCardParam);
        String date = getIDDate(idCardParam, new18id);
        if (!checkDate(date)) {
            return false;
        }
        // A 15-digit number carries no check character, so length, digits and date are all it
        // is checked on.
        if (new18id) {
            String lastbit = getCheckFlag(idCardParam);
            return lastbit.equals(idCardParam.substring(idCardParam.length() - 1, idCardParam.length()));
        }
        return true;
    }

    private static final int minCode = 150000;
    private static final int maxCode = 700000;
    private static final String yearFlag = "19";
    private static final byte fPart = 6;
    private static final byte fMod = 11;
    private static final String CheckCode = "10X98765432";
    private static final byte oldIDLen = 15;
    private static final byte newIDLen = 18;

    /**
     * 判断是否为手机号码
     *
     * @param strPhone 需要判断的号码
     * @return 是否为手机号码
     */
    public static boolean isCellPhone(String strPhone) {
        // Accepts exactly 11 or 12 digits and nothing else.
        Pattern pattern = Pattern.compile("^\\d?\\d{11}$");
        Matcher matcher = pattern.matcher(strPhone);
        return matcher.find();
    }

    /**
     * 判断是否为电子邮箱
     *
     * @param strEmail 需要判断的邮箱
     * @return 是否为电子邮箱
     */
    public static boolean isEmail(String strEmail) {
        if (!strEmail.contains("@"))
            return false;
        if (!strEmail.contains("."))
            return false;
        if (strEmail.startsWith("@") || strEmail.endsWith("@") ||
                strEmail.startsWith(".") || strEmail.endsWith("."))
            return false;
        return true;
    }
}
